/*
 * Registers three picture-quality list preferences and one send item on the lists inherited from
 * HqBaseOptions. Each preference offers three choices stored as "1", "2" or "3" and defaults to
 * "2". Init only appends, so calling it twice adds duplicate entries.
 */
package com.talrara.classroom.options;

import com.talrara.classroom.R;
import com.talrara.heqia.base.HqBaseOptions;
import com.talrara.heqia.base.HqOptionItem;
import com.talrara.heqia.base.HqSendItem;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HqClassRoomOptions extends HqBaseOptions {
    /**
     * These keys match the ones set in Init, so readers can look up the stored choice by constant.
     */
    public static final String PREFERENCE_KEY_PIC_QUALITY_LIVET = "pref_picture_quality_livet";
    public static final String PREFERENCE_KEY_PIC_QUALITY_O2OT = "pref_picture_quality_o2ot";
    public static final String PREFERENCE_KEY_PIC_QUALITY_O2OS = "pref_picture_quality_o2os";
    public static final HqClassRoomOptions.Companion Companion = new HqClassRoomOptions.Companion((DefaultConstructorMarker) null);

    @Override
    public void Init() {
        HqOptionItem livet = new HqOptionItem("melnoto.livet");
        livet.setTitle("照片清晰度");
        livet.setSubTitle("");
        livet.setKey("pref_picture_quality_livet");
        // The default "2" is the middle of the three stored values.
        livet.setDefValue("2");
        livet.setPrefClass("android.preference.ListPreference");
        // Each entry maps a display label to the value that the preference stores.
        livet.getItems().put("高", "1");
        livet.getItems().put("中", "2");
        livet.getItems().put("低", "3");
        this.getFOptionItems().add(livet);
        HqOptionItem o2ot = new HqOptionItem("melnoto.o2ot");
        o2ot.setTitle("照片清晰度");
        o2ot.setSubTitle("");
        o2ot.setKey("pref_picture_quality_o2ot");
        o2ot.setDefValue("2");
        o2ot.setPrefClass("android.preference.ListPreference");
        o2ot.getItems().put("高", "1");
        o2ot.getItems().put("中", "2");
        o2ot.getItems().put("低", "3");
        this.getFOptionItems().add(o2ot);
        HqOptionItem o2os = new HqOptionItem("melnoto.o2os");
        o2os.setTitle("照片清晰度");
        o2os.setSubTitle("");
        o2os.setKey("pref_picture_quality_o2os");
        o2os.setDefValue("2");
        o2os.setPrefClass("android.preference.ListPreference");
        o2os.getItems().put("高", "1");
        o2os.getItems().put("中", "2");
        o2os.getItems().put("低", "3");
        this.getFOptionItems().add(o2os);
        // The send item reuses the identifier of the second option item.
        HqSendItem sendCoach = new HqSendItem("melnoto.o2ot");
        sendCoach.setTitle("一对一");
        sendCoach.setMediaId(20);
        sendCoach.setIconRes(R.mipmap.tutor);
        sendCoach.setAction("heqia.create.instancecoach");
        sendCoach.setTypeName("一对一");
        // The extension marks the files this send item produces or handles.
        sendCoach.setFileExt(".coachinfo");
        sendCoach.setTypeName("一对一课程");
        this.getFSendItems().add(sendCoach);
    }

    /**
     * The companion has no members apart from its constructors.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
