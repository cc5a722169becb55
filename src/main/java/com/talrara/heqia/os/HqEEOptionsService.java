package com.talrara.heqia.os;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.talrara.heqia.base.IHqEEOptionsProvider;

import e.f.b.f_2;

public final class HqEEOptionsService extends Service {
   /**
    * Lets bound clients read this app's default SharedPreferences over Binder. Calls arrive on
    * binder threads.
    */
   private final IHqEEOptionsProvider.Stub OptionsProvider = (new IHqEEOptionsProvider.Stub() {
      @Override
      public String GetSharedPreferenceValue(String key, String defaultValue) {
         f_2.b(key, "key");
         f_2.b(defaultValue, "defaultValue");
         Context context = (Context)HqEEOptionsService.this;
         // Returns defaultValue when the key is absent. A non-string value stored under the key
         // makes getString throw ClassCastException.
         String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
         f_2.a(value, "value");
         return value;
      }
   });

   public IBinder onBind(Intent args) {
      IBinder binder = this.OptionsProvider.asBinder();
      f_2.a(binder, "OptionsProvider.asBinder()");
      return binder;
   }
}
