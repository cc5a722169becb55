package com.talrara.heqia.chat.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The layer laid over an image message while it is sent; the adapter sizes it to the image and
 * hides it for received messages.
 */
class HqChatProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr)
