/*
 * Binds HqCourseWare items into item_courseware rows, filling the name, author, creation time,
 * file size, icon and an optional selection mark. The author is written through SetAuthorAction,
 * either at once or later through the item's author-changed callback. A row tag holding the bound
 * item keeps a late callback from writing into a row that now shows another item. setSelectable
 * and setSelected only change fields that convert reads, so rows show the change when they are
 * next bound.
 */
package com.talrara.heqia.courseware.fragments;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.ImageView;

import com.talrara.heqia.courseware.R;
import com.talrara.heqia.courseware.classes.HqCourseWare;
import com.talrara.heqia.courseware.classes.HqPublishedCourseWare;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zenritec.ZodiacUtils;

import org.xutils.image.ImageOptions;
import org.xutils.x;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class HqCourseWareAdapter extends BaseQuickAdapter<HqCourseWare, BaseViewHolder> {
	private Context FContext;
	private boolean FSelectable;
	private HqCourseWare FSelected;

	public HqCourseWareAdapter(Context context) {
		super(R.layout.item_courseware);
		Intrinsics.checkParameterIsNotNull(context, "FContext");
		this.FContext = context;
	}

	/**
	 * Empties the backing data list directly and sends no change notification, so the caller must
	 * refresh the view itself.
	 */
	public final void Clear() {
		this.mData.clear();
	}

	@Override
	protected void convert(BaseViewHolder viewhoder, HqCourseWare hqCourseWare) {
		Intrinsics.checkParameterIsNotNull(viewhoder, "viewhoder");
		Intrinsics.checkParameterIsNotNull(hqCourseWare, "cw");
		// Built for every bind; it captures this item and holder so it can be run now or from the
		// callback below.
		Function0<BaseViewHolder> setAuthor = (Function0) new SetAuthorAction(hqCourseWare, viewhoder);
		viewhoder.setText(R.id.cw_name, hqCourseWare.getName());
		// The item stored under this tag is what the deferred author callback compares against,
		// since rows are reused for other items.
		viewhoder.itemView.setTag(R.id.cw_name, hqCourseWare);
		if (hqCourseWare.getAuthor() != null) {
			setAuthor.invoke();
		} else {
			// Author not loaded yet: the item calls this back once it changes, and the row's
			// author text is filled then if the row still shows this item.
			final BaseViewHolder boundHolder = viewhoder;
			final HqCourseWare boundItem = hqCourseWare;
			final Function0<BaseViewHolder> boundSetAuthor = setAuthor;
			hqCourseWare.setOnAuthorChanged((Function0) new AuthorChangedAction(new Function0<BaseViewHolder>() {
				@Override
				public BaseViewHolder invoke() {
					return boundHolder.itemView.getTag(R.id.cw_name) == boundItem ? boundSetAuthor.invoke() : null;
				}
			}));
		}
		// Published items show their absolute add time in the shared date format, while other
		// items show a time relative to now.
		if (hqCourseWare instanceof HqPublishedCourseWare) {
			// the shared default date format
			viewhoder.setText(R.id.cw_createtime, ZodiacUtils.Companion.formatTimeString(((HqPublishedCourseWare) hqCourseWare).getAddTime(), ZodiacUtils.getDateFormat()));
		} else {
			viewhoder.setText(R.id.cw_createtime, ZodiacUtils.Companion.formatRelativeTime(hqCourseWare.getTime()));
		}
		viewhoder.setText(R.id.cw_size, Formatter.formatFileSize(this.FContext, hqCourseWare.getSize()));
		// An empty icon path skips the image load.
		if (!(hqCourseWare.getIcon().length() == 0)) {
			x.image().bind((ImageView) viewhoder.getView(R.id.cw_image), hqCourseWare.getIcon(), ImageOptions.DEFAULT);
		}
		// The mark's visibility follows FSelectable on every bind, so turning selection off hides
		// it on rebound rows.
		viewhoder.setVisible(R.id.iv_selected, this.FSelectable);
		if (this.FSelectable) {
			// Selection is matched by save file path, not by object identity. With nothing
			// selected the left side is null, and areEqual treats null and null as equal, so an
			// item whose path is null would then show as selected.
			if (Intrinsics.areEqual(this.FSelected != null ? this.FSelected.getSaveFilePath() : null, hqCourseWare.getSaveFilePath())) {
				viewhoder.setImageResource(R.id.iv_selected, R.mipmap.check01);
			} else {
				viewhoder.setImageResource(R.id.iv_selected, R.mipmap.check00);
			}
		}
	}

	public final void setSelectable(boolean z) {
		this.FSelectable = z;
	}

	public final void setSelected(HqCourseWare hqCourseWare) {
		Intrinsics.checkParameterIsNotNull(hqCourseWare, "item");
		this.FSelected = hqCourseWare;
	}
}
