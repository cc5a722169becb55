package com.talrara.heqia.chat.consts

class HqChatConsts {
    companion object {
        /**
         * Ids of the media chooser's own items.
         */
        const val MEDIA_CAMERA = 1
        const val MEDIA_PICTURE = 2
        const val MEDIA_FILE = 3
        const val MEDIA_VIDEOCALL = 4

        /**
         * Custom items take CUSTOM_MEDIA_BEGIN_ID + their mediaId. The ids double as request codes,
         * so the range stays clear of the chooser's own codes (100-102).
         */
        const val CUSTOM_MEDIA_BEGIN_ID = 1000
        const val CUSTOM_MEDIA_END_ID = 1999
    }
}
