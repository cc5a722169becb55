/*
 * Task states, stored on the task's info and saved along with it.
 */
package com.melnoto.qhnote.download;

public enum QhTaskStatus {
    Idle,Running,Paused,Stopped,Done,Canceled,Error
}
