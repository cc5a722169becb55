/*
 * Serializable pair of app id and name nested in push parameters; both start as empty strings and
 * their setters reject null.
 */
package com.talrara.heqia.msgcenter.classes;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class HqPushMsgParamArgs implements Serializable {
   private String appId = "";
   private String appName = "";

   public final String getAppId() {
      return this.appId;
   }

   public final String getAppName() {
      return this.appName;
   }

   public final void setAppId(String appId) {
      Intrinsics.checkParameterIsNotNull(appId, "<set-?>");
      this.appId = appId;
   }

   public final void setAppName(String appName) {
      Intrinsics.checkParameterIsNotNull(appName, "<set-?>");
      this.appName = appName;
   }
}
