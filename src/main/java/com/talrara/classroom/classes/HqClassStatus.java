/*
 * Gson maps the JSON strings "0", "1" and "2" to Ready, InProcess and Done.
 */
package com.talrara.classroom.classes;

import com.google.gson.annotations.SerializedName;

public enum HqClassStatus
{
  @SerializedName("0") Ready,
  @SerializedName("1") InProcess,
  @SerializedName("2") Done;
  
  private HqClassStatus() {}
}
