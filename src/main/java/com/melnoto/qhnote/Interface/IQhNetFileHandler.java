/*
 * Contract for saving a local file to a network path, reporting through IQhNetFileHandlerEvent.
 */
package com.melnoto.qhnote.Interface;

public interface IQhNetFileHandler {
    /***
     * 保存备份到指定目录
     */
    void SaveToNetDisk(String keyName, String filePath,
                               String path, IQhNetFileHandlerEvent listener);
}
