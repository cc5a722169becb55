/*
 * Holds one item_notepage row's four views; NotePageAdapter stores it as the row's tag.
 */
package com.melnoto.qhnote;

import android.widget.FrameLayout;
import android.widget.ImageView;

public class NotePageViewHolder {
    public FrameLayout PnlContainer;
    public ImageView IvMarker;
    public ImageView IvSelect;
    public ImageView IvAdd;
}
