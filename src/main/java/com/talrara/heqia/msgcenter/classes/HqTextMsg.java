/*
 * Text message kind whose toString returns its content, or the word null when content is null.
 */
package com.talrara.heqia.msgcenter.classes;

import org.xutils.db.annotation.Table;

@Table(
   name = "chatmessages"
)
public final class HqTextMsg extends HqAbsMsg {
   @Override
   public String toString() {
      return String.valueOf(this.getContent());
   }
}
