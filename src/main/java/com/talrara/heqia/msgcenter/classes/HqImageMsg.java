/*
 * Image message kind on the shared chat table that adds an in-memory pixel size.
 */
package com.talrara.heqia.msgcenter.classes;

import android.util.Size;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.db.annotation.Table;

@Table(
   name = "chatmessages"
)
public final class HqImageMsg extends HqFileMsg {
   /**
    * Transient, so Java serialization skips it and a deserialized message holds null here until a
    * getter call.
    */
   private transient Size ImageSize;

   public HqImageMsg() {
      this.ImageSize = new Size(0, 0);
   }

   public final Size getImageSize() {
      // Rebuilds the 0 by 0 default when deserialization left the field null.
      if (this.ImageSize == null) {
         this.ImageSize = new Size(0, 0);
      }
      return this.ImageSize;
   }

   public final void setImageSize(Size imageSize) {
      Intrinsics.checkParameterIsNotNull(imageSize, "<set-?>");
      this.ImageSize = imageSize;
   }

   @Override
   public String toString() {
      return "图片";
   }
}
