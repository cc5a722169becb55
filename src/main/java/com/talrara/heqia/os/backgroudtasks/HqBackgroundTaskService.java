/*
 * Polls a per-app HTTP endpoint on a shared scheduled pool and turns the events in each JSON reply
 * into broadcasts. Bound clients add or remove tasks keyed by app ID and switch polling on or off
 * through the shared FIsStarted flag. Scheduled runs send nothing while the flag is false, so
 * Start must be called before any request goes out. Each run fills the URL placeholders and issues
 * a GET through xUtils. A reply whose Result is true yields one broadcast per object in its
 * AppEvents array.
 */
package com.talrara.heqia.os.backgroudtasks;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.talrara.heqia.HqActions;
import com.talrara.heqia.base.HqBackgroundTask;
import com.talrara.heqia.base.IHqBackgroundTaskCore;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public final class HqBackgroundTaskService extends Service {
   /**
    * Start and Stop write this flag on binder threads, and pool threads read it. Because it is
    * volatile, the next scheduled run sees a change without locking. It starts false.
    */
   volatile boolean FIsStarted;
   /**
    * Maps each app ID to its scheduled future. Access goes through AddTask and RemoveTask, which
    * are synchronized on the same stub object.
    */
   final LinkedHashMap<String, ScheduledFuture<?>> FRuningTasks = new LinkedHashMap<>();
   /**
    * The pool is shared by all tasks. Each run only builds a URL and starts the request, so it
    * holds a thread only briefly.
    */
   final ScheduledExecutorService FThreads = Executors.newScheduledThreadPool(20);
   private final IHqBackgroundTaskCore.Stub FTaskCore = (new IHqBackgroundTaskCore.Stub() {
      public synchronized void AddTask(final HqBackgroundTask task) {
         Intrinsics.checkParameterIsNotNull(task, "task");
         // A duplicate app ID is ignored, so adding it again with a new URL or token keeps the old
         // schedule. Call RemoveTask first to replace it.
         if (!HqBackgroundTaskService.this.FRuningTasks.containsKey(task.getAppID())) {
            final ScheduledExecutorService service = HqBackgroundTaskService.this.FThreads;
            if (service == null) {
               Intrinsics.throwNpe();
            }

            // The first run comes one minute after adding, then every 20 minutes counted from the
            // end of the previous run. A slow run therefore delays later runs instead of
            // overlapping them.
            ScheduledFuture<?> future = service.scheduleWithFixedDelay((Runnable)(new Runnable() {
               public final void run() {
                  // Runs keep firing while the service is stopped; they just skip the request.
                  if (HqBackgroundTaskService.this.FIsStarted) {
                     HqBackgroundTaskService owner = HqBackgroundTaskService.this;
                     String appId = task.getAppID();
                     String url = task.getUrl();
                     // Fill the {user} and {token} placeholders of the task URL
                     String userName = Uri.encode(task.getUserName());
                     Intrinsics.checkExpressionValueIsNotNull(userName, "Uri.encode(task.UserName)");
                     // Values are URI-encoded before substitution, and every occurrence is
                     // replaced. For example, "?u={user}" with user name "a b" becomes "?u=a%20b".
                     String userUrl = StringsKt.replace(url, "{user}", userName, false);
                     String token = Uri.encode(task.getUserToken());
                     Intrinsics.checkExpressionValueIsNotNull(token, "Uri.encode(task.UserToken)");
                     owner.RunHttpRequest(appId, StringsKt.replace(userUrl, "{token}", token, false));
                  }

               }
            }), (long)1, (long)20, TimeUnit.MINUTES);
            HqBackgroundTaskService.this.FRuningTasks.put(task.getAppID(), future);
            StringBuilder message = new StringBuilder();
            message.append("Add app task, appid=");
            message.append(task.getAppID());
            message.append(", url=");
            message.append(task.getUrl());
            // The whole service logs under the tag "exception", so filter on that tag to follow
            // task activity.
            Log.e("exception", message.toString());
         }

      }

      public synchronized void RemoveTask(String appid) {
         Intrinsics.checkParameterIsNotNull(appid, "appid");
         StringBuilder message = new StringBuilder();
         message.append("Remove app task, appid=");
         message.append(appid);
         Log.e("exception", message.toString());
         ScheduledFuture<?> future;
         // An unknown app ID is only logged; nothing else changes.
         if (HqBackgroundTaskService.this.FRuningTasks.containsKey(appid)) {
            future = (ScheduledFuture<?>)HqBackgroundTaskService.this.FRuningTasks.get(appid);
            if (future == null) {
               Intrinsics.throwNpe();
            }

            // cancel(false) stops future runs but lets a run already in progress finish, so one
            // last request can still go out after removal.
            future.cancel(false);
            HqBackgroundTaskService.this.FRuningTasks.remove(appid);
         }

      }

      // Start and Stop only flip the flag. They neither create nor cancel any schedule.
      public void Start() {
         HqBackgroundTaskService.this.FIsStarted = true;
      }

      public void Stop() {
         HqBackgroundTaskService.this.FIsStarted = false;
      }
   });

   /**
    * Sends the four values as string extras under the BROADCAST_RECEIVED_APP_EVENT action.
    */
   private final void SendEventBroadcast(String sender, String content, String args, String badge) {
      Intent intent = new Intent(HqActions.Companion.getBROADCAST_RECEIVED_APP_EVENT());
      intent.putExtra("appid", sender);
      intent.putExtra("event", content);
      intent.putExtra("args", args);
      intent.putExtra("badge", badge);
      this.sendBroadcast(intent);
   }

   /**
    * Returns as soon as the GET is handed to xUtils. Failed or cancelled requests produce no
    * broadcast and no log.
    */
   final void RunHttpRequest(final String appid, String url) {
      StringBuilder message = new StringBuilder();
      message.append("run background task appid=");
      message.append(appid);
      Log.e("exception", message.toString());
      RequestParams params = new RequestParams(url);
      Callback.CommonCallback<String> callback = (new Callback.CommonCallback<String>() {
         public void onCancelled(Callback.CancelledException cex) {
         }

         public void onError(Throwable ex, boolean isOnCallback) {
         }

         public void onFinished() {
         }

         public void onSuccess(String result) {
            if (result != null) {
               try {
                  JSONObject response = new JSONObject(result);
                  // A missing or false Result field ends processing with no broadcasts.
                  if (!response.optBoolean("Result")) {
                     return;
                  }

                  JSONArray events = response.optJSONArray("AppEvents");
                  if (events == null) {
                     return;
                  }

                  // Walks indices 0 to length-1; an empty array gives last = -1 and skips the
                  // loop. Entries that are not objects are skipped, so [{"Content":"x"}, 5] sends
                  // one broadcast.
                  int index = 0;
                  int last = events.length() - 1;
                  if (0 <= last) {
                     while(true) {
                        JSONObject obj = events.optJSONObject(index);
                        if (obj != null) {
                           HqBackgroundTaskService owner = HqBackgroundTaskService.this;
                           String sender = appid;
                           // optString gives an empty string for an absent field, so the broadcast
                           // still goes out with empty extras.
                           String content = obj.optString("Content");
                           Intrinsics.checkExpressionValueIsNotNull(content, "obj.optString(\"Content\")");
                           String args = obj.optString("Args");
                           Intrinsics.checkExpressionValueIsNotNull(args, "obj.optString(\"Args\")");
                           String badge = obj.optString("Badge");
                           Intrinsics.checkExpressionValueIsNotNull(badge, "obj.optString(\"Badge\")");
                           owner.SendEventBroadcast(sender, content, args, badge);
                        }

                        if (index == last) {
                           break;
                        }

                        ++index;
                     }
                  }
               } catch (Exception e) {
                  StringBuilder error = new StringBuilder();
                  error.append("result=");
                  error.append(result);
                  error.append(", error=");
                  error.append(e);
                  Log.e("exception", error.toString());
               }

            }
         }
      });
      x.http().get(params, callback);
   }

   public void onDestroy() {
      // shutdownNow interrupts running polls and drops pending ones. The task map is left as it
      // is.
      this.FThreads.shutdownNow();
      super.onDestroy();
   }

   /**
    * Every bind gets the same stub, so all clients share one task map and one started flag.
    */
   public IBinder onBind(Intent intent) {
      return (IBinder)this.FTaskCore;
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      Log.e("exception", "onStartCommand, background task service started.");
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Once the pool is shut down it refuses new schedules, so later AddTask calls fail even if the
    * service keeps running.
    */
   public boolean stopService(Intent name) {
      ScheduledExecutorService service = this.FThreads;
      if (service != null) {
         service.shutdownNow();
      }

      return super.stopService(name);
   }
}
