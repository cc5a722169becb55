/*
 * Public view references for one note row: panels, select and audio images, name and page text,
 * and add and sync icons. All fields start null.
 */
package com.melnoto.qhnote;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NoteMetaViewHolder {
    public LinearLayout PnlSplit;
    public FrameLayout PnlContainer;
    public ImageView ImgSelect;
    public ImageView ImgAudioFlag;
    public ImageView ImgAudioSelect;
    public LinearLayout PnlInfo;
    public TextView TxtName;
    public TextView TxtPage;
    public ImageView IvAdd;
    public ImageView IvSync;
}
