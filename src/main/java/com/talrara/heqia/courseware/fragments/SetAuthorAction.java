/*
 * Writes a course ware's author nickname into the bound row's cw_author view and returns the
 * holder from setText. When the author is still null it does nothing and returns null.
 */
package com.talrara.heqia.courseware.fragments;

import com.talrara.heqia.base.HqUserBase;
import com.talrara.heqia.courseware.R;
import com.talrara.heqia.courseware.classes.HqCourseWare;
import com.chad.library.adapter.base.BaseViewHolder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SetAuthorAction extends Lambda<BaseViewHolder> implements Function0<BaseViewHolder> {
	final HqCourseWare cw;
	final BaseViewHolder viewhoder;

	SetAuthorAction(HqCourseWare hqCourseWare, BaseViewHolder viewhoder) {
		super(0);
		this.cw = hqCourseWare;
		this.viewhoder = viewhoder;
	}

	@Override
	public final BaseViewHolder invoke() {
		// A null author is the case where the adapter defers this action to the item's
		// author-changed callback.
		if (this.cw.getAuthor() != null) {
			BaseViewHolder holder = this.viewhoder;
			int authorViewId = R.id.cw_author;
			HqUserBase author = this.cw.getAuthor();
			// The author is read a second time after the check, and this guards against that
			// second read returning null.
			if (author == null) {
				Intrinsics.throwNpe();
			}
			return holder.setText(authorViewId, author.getNickName());
		}
		return null;
	}

}
