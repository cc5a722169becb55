/*
 * Binds homework items to a grid layout: name text, a name-derived background colour on the
 * thumbnail, a remote or default thumbnail image, and a status panel. Items are added and cleared
 * directly on the data list, with no change notification.
 */
package com.talrara.apps.homework.adapters;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talrara.apps.homework.R;
import com.talrara.apps.homework.classes.HqHomeWork;
import com.talrara.apps.homework.utils.HqHomeworkColorUtils;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public final class HqHomeworkAdapter extends BaseQuickAdapter<HqHomeWork, BaseViewHolder> {

	public HqHomeworkAdapter() {
		super(R.layout.item_homework_grid);
	}

	/**
	 * Appends with no duplicate check.
	 */
	public final void AddAll(ArrayList<HqHomeWork> listwork) {

		getData().addAll(listwork);
	}

	public final void Clear() {
		getData().clear();
	}

	@Override
	protected void convert(BaseViewHolder viewHolder, HqHomeWork homeWork) {
		viewHolder.setText(R.id.tv_name, homeWork.getName());
		viewHolder.setBackgroundColor(R.id.iv_thumb,
				HqHomeworkColorUtils.Companion.getRandomColor(homeWork.getName()));
		String thumb = homeWork.getThumb();
		// A null or empty thumb falls back to the bundled homework image. Any other value is
		// loaded by the xUtils image loader with default options.
		if (thumb == null || thumb.length() == 0) {
			viewHolder.setImageResource(R.id.iv_thumb, R.mipmap.homework);
		} else {
			x.image().bind((ImageView) viewHolder.getView(R.id.iv_thumb), homeWork.getThumb(),
					ImageOptions.DEFAULT);

		}

		// Only WorkStatus 1 shows the status panel. The default of -1 and every other value hide
		// it, leaving its space in the layout.
		switch (homeWork.getWorkStatus()) {
			case 1 :
				viewHolder.setVisible(R.id.pnl_status, true);
				break;
			default :
				viewHolder.setVisible(R.id.pnl_status, false);
				break;
		}
	}

}
