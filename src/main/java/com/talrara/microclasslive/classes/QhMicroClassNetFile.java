/*
 * Plain data holder for a file's ID, name, status and image list, with no behaviour of its own.
 */
package com.talrara.microclasslive.classes;

import com.melnoto.qhnote.Bean.QhObject;

public class QhMicroClassNetFile extends QhObject {
    public String ID;
    public String[] ImageList;
    public String Name;
    public String Status;
}
