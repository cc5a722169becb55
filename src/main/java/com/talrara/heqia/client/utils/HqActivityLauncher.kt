/*
 * Opens the app's screens through static helpers, each building an explicit Intent for one
 * activity class and starting it from the given context. The two helpers that take an Activity
 * send the result back to that Activity's onActivityResult under the given request code.
 */
package com.talrara.heqia.client.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.talrara.heqia.client.HqAboutActivity
import com.talrara.heqia.client.HqEEApplicationEx
import com.talrara.heqia.client.HqEnterpriseInfoActivity
import com.talrara.heqia.client.HqLoginActivity
import com.talrara.heqia.client.HqMyInfoActivity
import com.talrara.heqia.client.HqSelectProductActivity
import com.talrara.heqia.client.HqSettingActivity

public class HqActivityLauncher {
    companion object{
        /**
         * Opens no screen and only broadcasts the heqia_logout action, so just receivers
         * registered for that action react. The !! throws a NullPointerException if the
         * application instance is still null.
         */
        public fun FinishAllActivities() {
            HqEEApplicationEx.instance!!.sendBroadcast(Intent("heqia_logout"))
        }

        public fun ShowAboutActivity(context: Context){
            var intent = Intent(context, HqAboutActivity::class.java)
            context.startActivity(intent)
        }

        public fun ShowLoginActivityForResult(context: Activity, requestCode:Int, options: Bundle? = null){
            var intent: Intent = Intent(context, HqLoginActivity::class.java)
            // SINGLE_TOP reuses the login screen when it is already on top of the task, rather
            // than stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivityForResult(intent,requestCode, options)
        }

        public fun ShowMyInfoActivity(context: Context){
            var intent:Intent = Intent(context,HqMyInfoActivity::class.java)

            context.startActivity(intent)
        }

        public fun ShowProductInfoActivity(context: Context){
            var intent:Intent = Intent(context,HqEnterpriseInfoActivity::class.java)

            context.startActivity(intent)
        }

        public fun ShowSelectEnterpriseActivity(context: Activity, requestCode: Int, schoolcode: String = ""){
            var intent: Intent = Intent(context,HqSelectProductActivity::class.java)
            // The extra is put even with the default argument, so the started screen always finds
            // a code key.
            intent.putExtra("code",schoolcode)

            context.startActivityForResult(intent,requestCode)
        }

        public fun ShowSettingActivity(context: Context){
            var intent: Intent = Intent(context,HqSettingActivity::class.java)
            context.startActivity(intent)
        }
    }
}
