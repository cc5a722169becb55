/*
 * File message kind on the shared table; toString gives a fixed label.
 */
package com.talrara.heqia.msgcenter.classes;

import org.xutils.db.annotation.Table;

@Table(
   name = "chatmessages"
)
public class HqFileMsg extends HqAbsMsg {
   @Override
   public String toString() {
      return "文件";
   }
}
