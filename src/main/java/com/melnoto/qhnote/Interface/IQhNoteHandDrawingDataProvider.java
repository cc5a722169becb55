/*
 * Subtype of IQhNoteDataProvider that adds no methods of its own.
 */
package com.melnoto.qhnote.Interface;

public interface IQhNoteHandDrawingDataProvider extends IQhNoteDataProvider
{

}
