/*
 * Completion callback carrying a success flag and the operation's key.
 */
package com.melnoto.qhnote.Interface;

public interface IQhNetFileHandlerEvent
{
    public void OnExecuteCompleted(boolean IsSuccess, String key);
}
