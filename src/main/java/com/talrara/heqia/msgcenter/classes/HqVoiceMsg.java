/*
 * Voice message kind on the shared table, labelled by a fixed toString.
 */
package com.talrara.heqia.msgcenter.classes;

import org.xutils.db.annotation.Table;

@Table(
   name = "chatmessages"
)
public final class HqVoiceMsg extends HqFileMsg {
   @Override
   public String toString() {
      return "语音";
   }
}
