/*
 * Holds the decoded parameters of a push message, including a nested args object and a JSON item
 * list. The org.json JSONArray is not Serializable, so the class writes and reads that list itself
 * as JSON text after the default fields. For that reason writeObject and readObject must keep the
 * same order.
 */
package com.talrara.heqia.msgcenter.classes;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public final class HqPushMsgParam implements Serializable {
   private String action;
   private String args;
   private HqPushMsgParamArgs argsObj;
   private String click;
   private JSONArray items;
   private String time;
   private String tmpl;
   private boolean isShow;

   public final String getAction() {
      return this.action;
   }

   public final String getArgs() {
      return this.args;
   }

   public final HqPushMsgParamArgs getArgsObj() {
      return this.argsObj;
   }

   public final String getClick() {
      return this.click;
   }

   public final JSONArray getItems() {
      return this.items;
   }

   public final String getTime() {
      return this.time;
   }

   public final String getTmpl() {
      return this.tmpl;
   }

   public final boolean isShow() {
      return this.isShow;
   }

   public final void setAction(String action) {
      this.action = action;
   }

   public final void setArgs(String args) {
      this.args = args;
   }

   public final void setArgsObj(HqPushMsgParamArgs argsObj) {
      this.argsObj = argsObj;
   }

   public final void setClick(String click) {
      this.click = click;
   }

   public final void setItems(JSONArray items) {
      this.items = items;
   }

   public final void setShow(boolean isShow) {
      this.isShow = isShow;
   }

   public final void setTime(String time) {
      this.time = time;
   }

   public final void setTmpl(String tmpl) {
      this.tmpl = tmpl;
   }

   /**
    * Clears items for the default write so the stream never sees the JSONArray. The finally block
    * restores it even if writing fails, leaving the object unchanged for the caller.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      JSONArray saved = this.items;
      this.items = null;
      try {
         out.defaultWriteObject();
      } finally {
         this.items = saved;
      }
      // Writes the list as one extra string, or null when there is none; readObject reads it back
      // right after the default fields.
      out.writeObject(saved == null ? null : saved.toString());
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      String text;
      try {
         text = (String) in.readObject();
      } catch (OptionalDataException e) {
         // With eof set, the stream has no further object for this instance, so the list is
         // treated as absent. Any other primitive data there means the layout does not match, and
         // the exception is rethrown.
         if (!e.eof) {
            throw e;
         }
         text = null;
      }
      try {
         this.items = text == null ? null : new JSONArray(text);
      } catch (JSONException e) {
         // Text that is not a valid JSON array is reported as InvalidObjectException, the standard
         // serialization error type.
         throw new InvalidObjectException(e.getMessage());
      }
   }
}
