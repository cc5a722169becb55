/*
 * Persisted push notification record on its own pushmessages table, separate from chat messages.
 * Each string column starts empty and its setter rejects null. The parsed parameters object sits
 * beside the raw params column without a column of its own, and nothing in this class keeps the
 * two in step, so code that changes one must update the other.
 */
package com.talrara.heqia.msgcenter.classes;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(
   name = "pushmessages"
)
public final class HqPushMsg implements Serializable {
   @Column(
      name = "Id",
      isId = true
   )
   private int id;
   /**
    * Has no column annotation, so only the params string maps to the table. Java serialization of
    * this class still writes this object, which requires HqPushMsgParam to be Serializable.
    */
   private HqPushMsgParam paramsObj;
   @Column(
      name = "stanzaId"
   )
   private String stanzaId = "";
   @Column(
      name = "pushId"
   )
   private String pushId = "";
   @Column(
      name = "protocol"
   )
   private String protocol = "";
   @Column(
      name = "subject"
   )
   private String subject = "";
   @Column(
      name = "title"
   )
   private String title = "";
   @Column(
      name = "content"
   )
   private String content = "";
   @Column(
      name = "params"
   )
   private String params = "";
   /**
    * Time is kept as text here, unlike the millisecond long used by chat messages, so comparing
    * the two needs parsing first.
    */
   @Column(
      name = "time"
   )
   private String time = "";
   @Column(
      name = "toId"
   )
   private String toId = "";

   public final String getContent() {
      return this.content;
   }

   public final int getId() {
      return this.id;
   }

   public final String getParams() {
      return this.params;
   }

   public final HqPushMsgParam getParamsObj() {
      return this.paramsObj;
   }

   public final String getProtocol() {
      return this.protocol;
   }

   public final String getPushId() {
      return this.pushId;
   }

   public final String getStanzaId() {
      return this.stanzaId;
   }

   public final String getSubject() {
      return this.subject;
   }

   public final String getTime() {
      return this.time;
   }

   public final String getTitle() {
      return this.title;
   }

   public final String getToId() {
      return this.toId;
   }

   public final void setContent(String content) {
      Intrinsics.checkParameterIsNotNull(content, "<set-?>");
      this.content = content;
   }

   public final void setId(int id) {
      this.id = id;
   }

   public final void setParams(String params) {
      Intrinsics.checkParameterIsNotNull(params, "<set-?>");
      this.params = params;
   }

   /**
    * Accepts null, unlike the string setters, so getParamsObj may return null.
    */
   public final void setParamsObj(HqPushMsgParam paramsObj) {
      this.paramsObj = paramsObj;
   }

   public final void setProtocol(String protocol) {
      Intrinsics.checkParameterIsNotNull(protocol, "<set-?>");
      this.protocol = protocol;
   }

   public final void setPushId(String pushId) {
      Intrinsics.checkParameterIsNotNull(pushId, "<set-?>");
      this.pushId = pushId;
   }

   public final void setStanzaId(String stanzaId) {
      Intrinsics.checkParameterIsNotNull(stanzaId, "<set-?>");
      this.stanzaId = stanzaId;
   }

   public final void setSubject(String subject) {
      Intrinsics.checkParameterIsNotNull(subject, "<set-?>");
      this.subject = subject;
   }

   public final void setTime(String time) {
      Intrinsics.checkParameterIsNotNull(time, "<set-?>");
      this.time = time;
   }

   public final void setTitle(String title) {
      Intrinsics.checkParameterIsNotNull(title, "<set-?>");
      this.title = title;
   }

   public final void setToId(String toId) {
      Intrinsics.checkParameterIsNotNull(toId, "<set-?>");
      this.toId = toId;
   }
}
