/*
 * Shows a removable list of file attachments, one row per attachment with its name, an icon picked
 * from the file extension, and a delete button. Both add paths skip any attachment already
 * present, using HqAttachment.equals, so the list holds no duplicates. Each row's delete click
 * removes the row at its current position, and rows are redrawn so every divider except the last
 * stays visible.
 */
package com.talrara.apps.homework.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talrara.apps.homework.R;
import com.talrara.apps.homework.classes.HqAttachment;
import com.melnoto.fileutils.QhFileUtils;

import java.util.List;

public final class HqAttachmentAdapter extends BaseQuickAdapter<HqAttachment, BaseViewHolder> {
    private final Context context;

    public HqAttachmentAdapter(Context context) {
        super(R.layout.item_attachment);
        this.context = context;
    }

    /**
     * Each item is skipped if an equal one, by name, ID and file path, is already held. Items go
     * straight into the data list, so no change notification is sent from here.
     */
    public final void addAll(List<HqAttachment> list) {
        for (HqAttachment att : list)
            if (!getData().contains(att))
                getData().add(att);
    }

    @Override
    public void addData(HqAttachment hqAttachment) {
        // The same duplicate check applies, so only a new attachment reaches super.addData.
        if (!getData().contains(hqAttachment)) {
            super.addData(hqAttachment);
        }
    }

    @Override
    protected void convert(final BaseViewHolder viewHolder, HqAttachment hqAttachment) {
        viewHolder.setText(R.id.tv_name, hqAttachment.getName());
        String extensionName = QhFileUtils.getExtensionName(hqAttachment.getName());
        int fileIconResId = QhFileUtils.getFileIconResId(context, extensionName);
        viewHolder.setImageResource(R.id.iv_icon, fileIconResId);
        ((ImageView) viewHolder.getView(R.id.iv_del)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remove(viewHolder.getAdapterPosition());
                notifyDataSetChanged();
            }
        });
        // setGone shows the divider when the condition is true. With 3 rows, positions 0 and 1
        // keep it and position 2, the last, hides it.
        viewHolder.setGone(R.id.split, viewHolder.getAdapterPosition() < getData().size() - 1);
    }

    public final Context getContext() {
        return context;
    }
}
