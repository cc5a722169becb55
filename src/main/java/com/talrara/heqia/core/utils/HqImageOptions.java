/*
 * Builds and caches the xUtils ImageOptions used for app icons and user head images. Each
 * Companion getter builds its options on first call, stores them in the matching F-prefixed static
 * field, and returns that same object on every later call. The outer static methods forward to the
 * single Companion instance, so callers get the same cached objects through either route.
 */
package com.talrara.heqia.core.utils;

import android.widget.ImageView;

import com.talrara.heqia.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.xutils.image.ImageOptions;

public final class HqImageOptions {
    /**
     * The one Companion instance through which all the static forwarders below reach the cached
     * options.
     */
    public static final HqImageOptions.Companion Companion = new HqImageOptions.Companion(null);
    /**
     * Each forwarder calls the Companion getter of the same name, so the first call here or there
     * builds the cached object.
     */
    public static ImageOptions getAppIconLargeImageOptions() { return Companion.getAppIconLargeImageOptions(); }
    public static ImageOptions getAppIconSmallImageOptions() { return Companion.getAppIconSmallImageOptions(); }
    public static ImageOptions getHeadIconOptions() { return Companion.getHeadIconOptions(); }
    public static ImageOptions getRoundIconOptions() { return Companion.getRoundIconOptions(); }
    public static ImageOptions getSmallHeadIconOptions() { return Companion.getSmallHeadIconOptions(); }
    // Written by the public setters only; the getters always return the lazily built F* options.
    private static ImageOptions  AppIconLargeImageOptions =null,AppIconSmallImageOptions = null;
    private static ImageOptions  RoundIconOptions = null;
    private static ImageOptions  HeadIconOptions = null;
    private static ImageOptions  SmallHeadIconOptions = null;
    /**
     * Null until the first call to the matching Companion getter, then kept for the life of the
     * process.
     */
    private static ImageOptions  FAppIconLargeImageOptions = null, FAppIconSmallImageOptions = null;
    private static ImageOptions  FRoundIconOptions = null;
    private static ImageOptions  FHeadIconOptions = null;
    private static ImageOptions  FSmallHeadIconOptions = null;

    public static final class Companion {

        /**
         * Corners are rounded with radius 15, the image is stretched to fill the view, and a
         * centred placeholder shows while loading and on failure.
         */
        public final ImageOptions getAppIconLargeImageOptions() {
            // The null check makes construction happen once; later calls return the cached
            // instance unchanged.
            if(getFAppIconLargeImageOptions()==null) {
                setFAppIconLargeImageOptions( new ImageOptions.Builder().setFadeIn(true)
                        .setRadius(15).setUseMemCache(true).setLoadingDrawableId(R.mipmap.placeholder).
                                setFailureDrawableId(R.mipmap.placeholder).setImageScaleType(ImageView.ScaleType.FIT_XY)
                        .setPlaceholderScaleType(ImageView.ScaleType.CENTER_INSIDE).build());
            }
            return getFAppIconLargeImageOptions();
        }

        public final void setAppIconLargeImageOptions(ImageOptions imageOptions) {
            AppIconLargeImageOptions = imageOptions;
        }

        /**
         * Built with the same settings as the large icon options but stored separately, so the two
         * getters return different objects.
         */
        public final ImageOptions getAppIconSmallImageOptions() {
            if(getFAppIconSmallImageOptions()==null) {

                setFAppIconSmallImageOptions(new ImageOptions.Builder().setFadeIn(true)
                        .setRadius(15).setUseMemCache(true).setLoadingDrawableId(R.mipmap.placeholder).
                                setFailureDrawableId(R.mipmap.placeholder).setImageScaleType(ImageView.ScaleType.FIT_XY)
                        .setPlaceholderScaleType(ImageView.ScaleType.CENTER_INSIDE).build());
            }
            return getFAppIconSmallImageOptions();
        }

        public final void setAppIconSmallImageOptions(ImageOptions imageOptions) {
            AppIconSmallImageOptions = imageOptions;
        }

        /**
         * Clips images to a circle and shows the head drawable while loading and on failure,
         * fitting the image centred inside the view.
         */
        public final ImageOptions getHeadIconOptions() {
            if(getFHeadIconOptions()==null) {

                setFHeadIconOptions( new ImageOptions.Builder().setFadeIn(true)
                        .setCircular(true).setUseMemCache(true).setLoadingDrawableId(R.drawable.head).
                                setFailureDrawableId(R.drawable.head).

                                setImageScaleType(ImageView.ScaleType.FIT_CENTER).setPlaceholderScaleType(ImageView.ScaleType.FIT_XY).

                                build());
            }
            return getFHeadIconOptions();
        }

        public final void setHeadIconOptions(ImageOptions imageOptions) {
            HeadIconOptions = imageOptions;
        }

        /**
         * Unlike the other options this sets no fade-in or scale type and explicitly keeps GIF
         * images rather than ignoring them.
         */
        public final ImageOptions getRoundIconOptions() {
            if(getFRoundIconOptions()==null) {

                setFRoundIconOptions(new ImageOptions.Builder().setLoadingDrawableId(R.drawable.head).setFailureDrawableId(R.drawable.head)
                        .setUseMemCache(true).setCircular(true).setIgnoreGif(false).build());
            }
            return getFRoundIconOptions();
        }
        public final void setRoundIconOptions(ImageOptions imageOptions) {
            RoundIconOptions = imageOptions;
        }

        /**
         * Uses the same fade-in, circle clip, scale types and head placeholder as
         * getHeadIconOptions, but caches its own separate instance.
         */
        public final ImageOptions getSmallHeadIconOptions() {
            if(getFSmallHeadIconOptions()==null) {

                setFSmallHeadIconOptions( new ImageOptions.Builder().setFadeIn(true)
                        .setUseMemCache(true).setLoadingDrawableId(R.drawable.head).
                                setFailureDrawableId(R.drawable.head).

                                setImageScaleType(ImageView.ScaleType.FIT_CENTER).setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
                        .setCircular(true).
                                build());
            }
            return getFSmallHeadIconOptions();
        }

        public final void setSmallHeadIconOptions(ImageOptions imageOptions) {
            SmallHeadIconOptions = imageOptions;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private ImageOptions getFAppIconLargeImageOptions() {
            return FAppIconLargeImageOptions;
        }

        private void setFAppIconLargeImageOptions(ImageOptions Value) {
            FAppIconLargeImageOptions = Value;
        }

        private ImageOptions getFAppIconSmallImageOptions() {
            return FAppIconSmallImageOptions;
        }

        private void setFAppIconSmallImageOptions(ImageOptions Value) {
            FAppIconSmallImageOptions = Value;
        }

        private ImageOptions getFRoundIconOptions() {
            return FRoundIconOptions;
        }

        private void setFRoundIconOptions(ImageOptions Value) {
            FRoundIconOptions = Value;
        }

        private ImageOptions getFHeadIconOptions() {
            return FHeadIconOptions;
        }

        private void setFHeadIconOptions(ImageOptions Value) {
            FHeadIconOptions = Value;
        }

        private ImageOptions getFSmallHeadIconOptions() {
            return FSmallHeadIconOptions;
        }

        private void setFSmallHeadIconOptions(ImageOptions Value) {
            FSmallHeadIconOptions = Value;
        }

    }
}
