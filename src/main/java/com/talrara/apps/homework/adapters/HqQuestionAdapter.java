/*
 * Binds questions to rows with the question text, a text-derived background colour and a status
 * panel. Its add and clear methods change mData directly, without notifying the view.
 */
package com.talrara.apps.homework.adapters;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talrara.apps.homework.R;
import com.talrara.apps.homework.classes.HqQuestion;
import com.talrara.apps.homework.utils.HqHomeworkColorUtils;

import java.util.List;

public final class HqQuestionAdapter extends BaseQuickAdapter<HqQuestion, BaseViewHolder> {
	public HqQuestionAdapter() {
		super(R.layout.item_question);
	}

	public final void AddAll(List<HqQuestion> list) {
		mData.addAll(list);
	}

	public final void Clear() {
		mData.clear();
	}

	@Override
	protected void convert(BaseViewHolder holder, HqQuestion question) {

		holder.setText(R.id.tv_name, question.getContent());
		holder.setBackgroundColor(R.id.iv_thumb,
				HqHomeworkColorUtils.Companion.getRandomColor(question.getContent()));
		// A status of 0, the field's default, hides the panel. Any other value shows it.
		if (question.getStatus() == 0) {
			holder.setVisible(R.id.pnl_status, false);
		} else {
			holder.setVisible(R.id.pnl_status, true);

		}
	}
}
