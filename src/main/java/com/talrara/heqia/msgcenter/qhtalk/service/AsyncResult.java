/*
 * Callback pair for background work: processFinish receives the final output, and onProgressUpdate
 * receives each progress value.
 */
package com.talrara.heqia.msgcenter.qhtalk.service;

public interface AsyncResult {
    void processFinish(Object output);
    void onProgressUpdate(Integer progress);
}
