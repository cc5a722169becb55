/*
 * Keeps one process-wide cache of loaded note files, keyed by each file's meta GUID, together with
 * a category list, for a single user id at a time. getInstance returns the shared instance and
 * builds a new, empty one whenever a different user id is requested. Dispose releases every cached
 * file and drops the map, while DisposeNoteFiles releases the files but keeps the category list.
 */
package com.melnoto.qhnote.Core;

import com.melnoto.qhnote.Bean.QhNoteFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QhNoteCacheManager {
    private String FUId = "";
    private Map<String,QhNoteFile> FMapNote = new HashMap<String,QhNoteFile>();
    private List<String> FListCategory = new ArrayList<String>();
    private static QhNoteCacheManager instance;

    private QhNoteCacheManager(String aUId)
    {
        this.FUId = aUId;
        this.FMapNote = new HashMap<String,QhNoteFile>();
    }

    public static QhNoteCacheManager getInstance(String aUId)
    {
        // A user switch replaces the instance without disposing the old one: getInstance("a"),
        // then "b", then "a" again yields a fresh empty cache each time.
        if(instance==null || !instance.FUId.equals(aUId))
        {
            instance = new QhNoteCacheManager(aUId);
        }
        return instance;
    }

    public void Dispose(){
        // Each file is disposed before the map is dropped; afterwards the two lookups return null
        // or 0 through their guards.
        for(QhNoteFile noteFile : this.FMapNote.values())
        {
            noteFile.Dispose();
        }
        this.FMapNote = null;
        this.FListCategory = null;
        this.FUId = "";
    }

    public void DisposeNoteFiles(){
        for(QhNoteFile noteFile : this.FMapNote.values())
        {
            noteFile.Dispose();
        }
        this.FMapNote = new HashMap<String,QhNoteFile>();
    }

    public QhNoteFile GetCacheNoteFile(String aGUID)
    {
        return (this.FMapNote!=null) ? this.FMapNote.get(aGUID) : null;
    }

    public int GetCacheNoteFileCount(){
        return (this.FMapNote!=null) ? this.FMapNote.size() : 0;
    }

    public void RemoveNoteFile(String aGUID){
        if(this.FMapNote.containsKey(aGUID))
            this.FMapNote.remove(aGUID);
    }


    /**
     * 设置缓存
     * @param newFile
     */
    public void SetCacheNoteFile(QhNoteFile newFile)
    {
        // Null is ignored; a file whose GUID is already present replaces the earlier entry.
        if(newFile!=null)
            this.FMapNote.put(newFile.GetMeta().getGUID(), newFile);
    }

    public List<String> getListCategory() {
        return FListCategory;
    }

    public void setListCategory(List<String> aListCategory) {
        this.FListCategory = aListCategory;
    }

    public String getUId() {
        return FUId;
    }

}
