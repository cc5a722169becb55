/*
 * Finds web addresses in a TextView's current text and turns them into links that report to one
 * OnClickListener, not to a browser. autoLink must run after the text is set, because it reads
 * that text and rewrites it. Taps on a link reach the listener through the link span's onClick.
 * Other taps reach it through the movement method, so both classes use the same listener.
 */
package com.melnoto.drawingutils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Turns the web addresses in a TextView into links whose clicks go to a listener instead of a
 * browser. The text's other spans (emoji images) are kept.
 */
public class LinkUtils {
    public interface OnClickListener {
        /**
         * The text was tapped outside any link.
         */
        void onClicked();

        /**
         * Receives the URL that Linkify stored for the tapped span. This string can differ from
         * the visible text when Linkify has added a scheme.
         */
        void onLinkClicked(String url);
    }

    public static void autoLink(TextView textView, final OnClickListener listener) {
        CharSequence text = textView.getText();
        // Reusing the view's own Spannable lets Linkify add its spans next to the ones already
        // there. Any other CharSequence is copied into a new SpannableString first.
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        // When no web address is found, the movement method is removed and the method returns
        // early, so no onClicked is reported for this text.
        if (!Linkify.addLinks(spannable, Linkify.WEB_URLS)) {
            textView.setMovementMethod(null);
            return;
        }
        // Each Linkify span is removed before its replacement is set over the same range, so a tap
        // never reaches the default URLSpan as well as the listener.
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            // EXCLUSIVE_EXCLUSIVE stops text inserted at either edge of the link from joining the
            // link.
            spannable.setSpan(new SensibleUrlSpan(span.getURL(), listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Setting the text again makes the view show the rewritten spans, which is needed when a
        // copy was made above.
        textView.setText(spannable);
        textView.setMovementMethod(new SensibleLinkMovementMethod(listener));
    }

    /**
     * A null listener makes a click on this span do nothing.
     */
    static class SensibleUrlSpan extends ClickableSpan {
        private final String FUrl;
        private final OnClickListener FListener;

        SensibleUrlSpan(String url, OnClickListener listener) {
            this.FUrl = url;
            this.FListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (FListener != null) {
                FListener.onLinkClicked(FUrl);
            }
        }
    }

    /**
     * A tap that lifts outside every link reports onClicked; taps on links go to the span.
     */
    static class SensibleLinkMovementMethod extends LinkMovementMethod {
        private final OnClickListener FListener;

        SensibleLinkMovementMethod(OnClickListener listener) {
            this.FListener = listener;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only the finger lift is checked, and only once the text has a layout. The touch
            // point is moved from view coordinates into layout coordinates by taking off the
            // padding and adding the scroll, then mapped to a line and a character offset.
            if (event.getAction() == MotionEvent.ACTION_UP && widget.getLayout() != null) {
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                int line = widget.getLayout().getLineForVertical(y);
                int off = widget.getLayout().getOffsetForHorizontal(line, x);
                // No ClickableSpan at that offset means the tap missed every link. The event still
                // goes on to the superclass, which runs a link's onClick when the tap hit one.
                if (buffer.getSpans(off, off, ClickableSpan.class).length == 0 && FListener != null) {
                    FListener.onClicked();
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
