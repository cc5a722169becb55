/*
 * Sets up the course-ware send option by filling in one HqSendItem and adding it to the list
 * inherited from HqBaseOptions. That item carries the .cw file extension, media id 1, a selector
 * action and the course-ware icon.
 */
package com.talrara.heqia.courseware.options;

import com.talrara.heqia.base.HqBaseOptions;
import com.talrara.heqia.base.HqSendItem;
import com.talrara.heqia.courseware.R;

public final class HqCwOptions extends HqBaseOptions {
	@Override
	public void Init() {
		HqSendItem hqSendItem = new HqSendItem("melnoto.tutor");
		hqSendItem.setTitle("课件");
		hqSendItem.setFileExt(".cw");
		hqSendItem.setMediaId(1);
		hqSendItem.setAction("heqia.weclass.selector");
		hqSendItem.setIconRes(R.mipmap.courseware);
		hqSendItem.setTypeName("课件");
		getFSendItems().add(hqSendItem);
	}
}
