/*
 * Keeps two xUtils ImageOptions shared across the app in static fields: one for head icons and one
 * for chat images. Each getter builds its default on first use, when the field is null, and
 * returns that same instance afterwards. The public setters replace an instance for every later
 * caller, and setting null makes the next get rebuild the default.
 */
package com.talrara.heqia.chat.utils;

import android.widget.ImageView;

import com.talrara.heqia.chat.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.xutils.image.ImageOptions;

public final class HqChatImageOptions {

    public static final Companion Companion = new Companion(null);
    /**
     * Static forwards to the companion for Java callers.
     */
    public static ImageOptions getHeadIconOptions() { return Companion.getHeadIconOptions(); }
    public static ImageOptions getChatImageOptions() { return Companion.getChatImageOptions(); }

    private static ImageOptions ChatImageOptions;
    private static ImageOptions FChatImageOptions;
    private static ImageOptions HeadIconOptions;

    private static ImageOptions FHeadIconOptions;

    public static final class Companion {
        private Companion() {
        }

        ;

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final ImageOptions getFChatImageOptions() {
            return FChatImageOptions;
        }

        private final ImageOptions getFHeadIconOptions() {

            return FHeadIconOptions;

        }

        private final void setFChatImageOptions(ImageOptions p) {
            HqChatImageOptions.FChatImageOptions = p;
        }

        private final void setFHeadIconOptions(ImageOptions p) {
            HqChatImageOptions.FHeadIconOptions = p;
        }

        public final ImageOptions getHeadIconOptions() {

            // Head icons get radius 180 and a placeholder drawable shown both while loading and on
            // failure. Images fit centered, and placeholders stretch to fill the view.
            if (Companion.getFHeadIconOptions() == null)
                Companion.setFHeadIconOptions(new ImageOptions.Builder()
                        .setFadeIn(true)
                        .setRadius(180)
                        .setUseMemCache(true)
                        .setLoadingDrawableId(R.drawable.ic_chat_account_box_24dp)
                        .setFailureDrawableId(R.drawable.ic_chat_account_box_24dp)
                        .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                        .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
                        .build());

            return Companion.getFHeadIconOptions();
        }

        public final ImageOptions getChatImageOptions() {

            // Chat images use radius 0, so corners stay square, and set no loading or failure
            // drawable. The rest matches the head icon style.
            if (Companion.getFChatImageOptions() == null)
                Companion.setFChatImageOptions(new ImageOptions.Builder()
                        .setFadeIn(true)
                        .setRadius(0)
                        .setUseMemCache(true)
                        .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                        .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
                        .build());

            return Companion.getFChatImageOptions();
        }


        /**
         * Replaces the chat image style for all later getChatImageOptions calls; passing null
         * restores the default on the next call.
         */
        public final void setChatImageOptions(ImageOptions p) {
            HqChatImageOptions.FChatImageOptions = p;
        }


        /**
         * Same as the chat image setter, but for the head icon style.
         */
        public final void setHeadIconOptions(ImageOptions p) {
            HqChatImageOptions.FHeadIconOptions = p;
        }

    }
}
