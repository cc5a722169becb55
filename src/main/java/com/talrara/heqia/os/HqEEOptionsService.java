/*
 * Lets bound clients read string settings, by key and with a fallback, from this app's default
 * shared preferences through an IHqEEOptionsProvider binder.
 */
package com.talrara.heqia.os;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.talrara.heqia.base.IHqEEOptionsProvider;

import kotlin.jvm.internal.Intrinsics;

public final class HqEEOptionsService extends Service {
   private final IHqEEOptionsProvider.Stub OptionsProvider = (new IHqEEOptionsProvider.Stub() {
      @Override
      public String GetSharedPreferenceValue(String key, String defaultValue) {
         Intrinsics.checkParameterIsNotNull(key, "key");
         Intrinsics.checkParameterIsNotNull(defaultValue, "defaultValue");
         Context context = (Context)HqEEOptionsService.this;
         String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
         Intrinsics.checkExpressionValueIsNotNull(value, "value");
         return value;
      }
   });

   /**
    * Every bind hands out the binder of the same single stub. The Intent is not inspected.
    */
   public IBinder onBind(Intent args) {
      IBinder binder = this.OptionsProvider.asBinder();
      Intrinsics.checkExpressionValueIsNotNull(binder, "OptionsProvider.asBinder()");
      return binder;
   }
}
