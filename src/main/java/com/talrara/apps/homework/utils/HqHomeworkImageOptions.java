/*
 * Keeps one shared xUtils ImageOptions for user images and builds it lazily on the first request.
 * The built options are circular, faded in, memory-cached and fit-centered for both the image and
 * its placeholder. The static getter forwards to the companion, which reads and writes the static
 * FUserImageOptions field through its private accessors.
 */
package com.talrara.apps.homework.utils;

import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.xutils.image.ImageOptions;

public final class HqHomeworkImageOptions {
    public static final Companion Companion = new Companion(null);
    private static ImageOptions UserImageOptions;
    private static ImageOptions FUserImageOptions;

    public static ImageOptions getUserImageOptions() {
        return Companion.getUserImageOptions();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final ImageOptions getFUserImageOptions() {
            return HqHomeworkImageOptions.FUserImageOptions;
        }

        private final void setFUserImageOptions(ImageOptions imageOptions) {
            HqHomeworkImageOptions.FUserImageOptions = imageOptions;
        }

        /**
         * Builds the defaults only while the field is null. Any non-null value stored earlier
         * through setUserImageOptions is returned unchanged. After setUserImageOptions(null), the
         * next call builds the defaults again.
         */
        public final ImageOptions getUserImageOptions() {
            if (getFUserImageOptions() == null) {
                setFUserImageOptions(new ImageOptions.Builder()
                        .setFadeIn(true)
                        .setCircular(true)
                        .setUseMemCache(true)
                        .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                        .setPlaceholderScaleType(ImageView.ScaleType.FIT_CENTER).build());
            }
            return getFUserImageOptions();
        }

        public final void setUserImageOptions(ImageOptions imageOptions) {
            setFUserImageOptions(imageOptions);
        }
    }
}
