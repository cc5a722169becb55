package com.talrara.heqia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import com.talrara.heqia.client.HqEEApplicationEx;
import com.talrara.heqia.client.HqMainActivity;
import com.talrara.heqia.client.utils.HqEEOptions;
import com.talrara.heqia.core.enterprises.HqEnterprise;
import com.talrara.heqia.core.enterprises.HqEnterpriseMgr;
import com.talrara.heqia.os.HqPlatformCore;
import kotlin.Unit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import stubserver.StubServer;

/**
 * Runs the program as Android would inside Robolectric: starts the launcher, follows the activities it starts
 * (each started by the activity on top), hands results back when one finishes. Used by the tests and by the start command.
 */
public class AppDriver implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the program started that no activity of its own handles (the dialer, a system file picker …). */
    public final List<Intent> outside = new ArrayList<>();
    private final Map<Activity, Activity> startedBy = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, Intent> requestIntents = new HashMap<>();
    private long lastStep = System.nanoTime();
    private Activity poller;
    private final List<Object[]> results = new ArrayList<>();
    private static Application optionsOf;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Activities covered by one started over them: paused and stopped until they are on top again, as on a device. */
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    public AppDriver() {
        // the device has memory to spare, as a phone has (Robolectric reports none by default)
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1L << 30;
        memory.totalMem = 2L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // FileProvider keeps the roots it read first in a static cache; each test has new storage folders
        try {
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the options are read from this test's application, as a process reads its own (Robolectric gives each test new preferences)
        // unbinding does not call onServiceDisconnected, as on a device (Robolectric's default does)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        if (optionsOf != app) HqEEOptions.Companion.setInstanceVar(null);
        optionsOf = app;
        // xUtils keeps the first application it was given (x.Ext.init sets it once), a process has only its own
        try {
            java.lang.reflect.Field xapp = org.xutils.x.Ext.class.getDeclaredField("app");
            xapp.setAccessible(true);
            xapp.set(null, app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the program from its launcher intent. */
    public AppDriver launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        push(launch, null, -1);
        return this;
    }

    /**
     * Keeps the enterprise as the picker does and the user as a login does, has an administrator approve this
     * device on the stub, then starts the program, which logs in by itself.
     */
    public AppDriver launchAs(String user, String pass) {
        return launchAs(user, pass, true);
    }

    /** As launchAs(user, pass), on a device that an administrator has approved or not. */
    public AppDriver launchAs(String user, String pass, boolean approved) {
        StubServer server = Stub.start();
        Object[] ent = {null};
        HqEnterpriseMgr.getInstance().LoadEnterprise(Stub.ENTERPRISE, (e, err) -> {
            ent[0] = e;
            return Unit.INSTANCE;
        });
        if (!waitFor(5000, () -> ent[0] != null)) throw new AssertionError("enterprise not loaded");
        try {
            HqEnterpriseMgr.getInstance().AddEnterprise((HqEnterprise) ent[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        HqEEOptions options = HqEEOptions.getInstance();
        options.setCurrentEnterpriseCode(Stub.ENTERPRISE);
        options.setUser(user);
        options.setPass(pass);
        if (approved) server.approveDevice(user, ((HqEEApplicationEx) app).getImei());
        return launch();
    }

    /** Waits until the platform has logged in and loaded the user's apps. */
    public boolean waitForLogin(long ms) {
        if (!waitFor(ms, () -> HqPlatformCore.getInstance() != null && HqPlatformCore.getInstance().getCurrUser() != null
            && top() instanceof HqMainActivity)) return false;
        settle();
        return true;
    }

    /** Waits until the web answers on their way have arrived, as a user lets a screen finish loading. */
    public boolean settle() {
        return waitFor(20000, () -> !busy());
    }

    /** Ends every activity, as leaving the program does, so that the next test starts anew. */
    @Override
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            ended(() -> {
                if (stopped.remove(c.get())) c.destroy();
                else if (!c.get().isDestroyed()) c.pause().stop().destroy();
            });
        }
        stack.clear();
        for (ServiceController<? extends Service> c : services.values()) ended(c::destroy);
        services.clear();
        // web answers already on their way arrive before the process ends, not in a later test
        long deadline = System.nanoTime() + 5_000_000_000L;
        do {
            ended(() -> shadowOf(Looper.getMainLooper()).idle());
        } while (busy() && System.nanoTime() < deadline && pause());
        // the process ends with the test: its platform and the handlers registered on it go too
        if (HqPlatformCore.getInstance() != null) HqPlatformCore.getInstance().Destroy();
        // and so does its net disk core, with the folders it has read
        com.talrara.heqia.netdisk.HqNetDiskCore.Companion.setInstanceVar(null);
        // and so does its voice, whose started flags and app are static
        forget(fm.android.conference.webrtc.QhVoiceManager.class, "conferenceStarted", false);
        forget(fm.android.conference.webrtc.QhVoiceManager.class, "localMediaStarted", false);
        forget(fm.android.conference.webrtc.App.class, "app", null);
    }

    private static void forget(Class<?> cls, String field, Object value) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether xUtils' web or task threads still run something. */
    private static boolean busy() {
        try {
            java.lang.reflect.Field http = org.xutils.http.HttpTask.class.getDeclaredField("HTTP_EXECUTOR");
            java.lang.reflect.Field tasks = Class.forName("org.xutils.common.task.TaskProxy").getDeclaredField("sDefaultExecutor");
            for (java.lang.reflect.Field f : new java.lang.reflect.Field[] {http, tasks}) {
                f.setAccessible(true);
                java.util.concurrent.ThreadPoolExecutor pool = ((org.xutils.common.task.PriorityExecutor) f.get(null)).getThreadPoolExecutor();
                if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean pause() {
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** A step of the process's end: a late answer that then meets a screen already gone is not the test's (a process that ends runs nothing more). */
    private static void ended(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            System.err.println("after the test: " + e);
        }
    }

    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (cls.isInstance(a) && !a.isFinishing()) return (T) a;
        }
        return null;
    }

    private void push(Intent intent, Activity source, int requestCode) {
        push(intent, source, requestCode, true);
    }

    private void push(Intent intent, Activity source, int requestCode, boolean settleBelow) {
        Intent asked = intent;
        try {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
                if (ri == null) {
                    outside.add(intent);
                    return;
                }
                cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                intent = new Intent(intent).setComponent(cn);
            }
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            Activity below = top();
            if (below != null && settleBelow) shadowOf(Looper.getMainLooper()).idle();
            // an activity still being set up (it started this one from onCreate) is covered once it is set up, below
            ActivityController<? extends Activity> under = below == null || !settleBelow || stopped.contains(below) ? null : controller(below);
            if (under != null) under.pause();
            // the activity gets its own copy, as Android hands it a parcelled one (it may change it, as a result)
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent));
            stack.add(c);
            poller = c.get();
            if (source != null) {
                startedBy.put(c.get(), source);
                requestCodes.put(c.get(), requestCode);
                requestIntents.put(c.get(), asked);
            }
            c.create().start().postCreate(null).resume();
            // the services it started are created before what it posted runs, as on a device
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) startService(s);
            // what it started in onCreate (a splash) comes up before the looper runs on, as on a device, where it shows at
            // once: the host can take seconds to lay a first screen out, and the work queued meanwhile may be a status it awaits
            ArrayDeque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(c.get()).getNextStartedActivityForResult()) != null) started.push(next);
            while ((next = started.poll()) != null) push(next.intent, c.get(), next.requestCode, false);
            // what onCreate posted (a bound service connecting) runs before the first frame, as on a device
            shadowOf(Looper.getMainLooper()).idle();
            c.visible();
            if (!stopped.contains(c.get())) c.topActivityResumed(true);
            if (top() != c.get() && !c.get().isFinishing() && stopped.add(c.get())) c.pause().stop();
            if (under != null && !below.isFinishing()) {
                under.stop();
                stopped.add(below);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One step: runs the main looper, starts what was started, hands back results of finished activities. */
    public void step() {
        long now = System.nanoTime();
        // started services are created and handed their start commands, as Android does, before later posts run
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) startService(service);
        // the program's clock follows real time, so that delayed posts run as they would on a device
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - lastStep)));
        lastStep = now;
        ShadowActivity.IntentForResult next;
        while ((service = shadowOf(app).getNextStartedService()) != null) startService(service);
        // Robolectric hands the started activities back newest first
        ArrayDeque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
        // Robolectric keeps one list for all activities, so that starts by a finished activity (a restart) are followed too
        while (poller != null && (next = shadowOf(poller).getNextStartedActivityForResult()) != null)
            started.push(next);
        while ((next = started.poll()) != null) push(next.intent, top(), next.requestCode);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) continue;
            stack.remove(i);
            if (stopped.remove(a)) c.destroy();
            else c.pause().stop().destroy();
            Activity src = startedBy.remove(a);
            Integer code = requestCodes.remove(a);
            Intent asked = requestIntents.remove(a);
            if (src != null && code != null && code >= 0 && !src.isFinishing()) {
                ShadowActivity sa2 = shadowOf(a);
                results.add(new Object[] {src, code, sa2.getResultCode(), sa2.getResultIntent(), asked});
            }
        }
        // as Android does, an activity gets its results when it is on top again, all those waiting at once
        Activity on = top();
        ActivityController<? extends Activity> back = on != null && stopped.remove(on) ? controller(on) : null;
        if (back != null) back.restart();
        List<Object[]> due = new ArrayList<>();
        results.removeIf(r -> (r[0] == on && due.add(r)) || ((Activity) r[0]).isDestroyed());
        // to the fragment that asked, when one did, as Android does
        for (Object[] r : due) shadowOf((Activity) r[0]).receiveResult((Intent) r[4], (Integer) r[2], (Intent) r[3]);
        if (back != null) back.resume().topActivityResumed(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        return null;
    }

    private void startService(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        if (ri == null || boundForReal(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name))) return;
        try {
            String name = ri.serviceInfo.name;
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Robolectric lists a bind as a start too; a service bound for real (robolectric.bindRealServices) is not made twice. */
    private static boolean boundForReal(ComponentName cn) {
        try {
            Object shadow = shadowOf(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            java.lang.reflect.Field f = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            f.setAccessible(true);
            Object real = f.get(shadow);
            java.lang.reflect.Field records = real.getClass().getDeclaredField("records");
            records.setAccessible(true);
            synchronized (real) {
                return ((Map<?, ?>) records.get(real)).containsKey(cn);
            }
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Steps until the condition holds or the time runs out; real time passes so that worker threads can answer. */
    public boolean waitFor(long ms, BooleanSupplier until) {
        long deadline = System.nanoTime() + ms * 1_000_000L;
        while (System.nanoTime() < deadline) {
            step();
            if (until.getAsBoolean()) return true;
            if (!pause()) return false;
        }
        step();
        return until.getAsBoolean();
    }

    public boolean waitForText(long ms, String text) {
        return waitFor(ms, () -> texts().stream().anyMatch(t -> t.contains(text)));
    }

    public boolean waitForActivity(long ms, Class<? extends Activity> cls) {
        return waitFor(ms, () -> top() != null && cls.isInstance(top()));
    }

    /** The visible texts of the top activity's window. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity a = top();
        if (a != null) collect(a.getWindow().getDecorView(), out);
        return out;
    }

    /** Clicks the visible view whose text is the given one, or the row or clickable view that holds it, as a tap does. */
    public void click(String text) {
        // a user taps what has shown
        waitFor(20000, () -> top() != null && findText(top().getWindow().getDecorView(), text) != null);
        View v = findText(top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view with text " + text + " in " + texts());
        View t = v;
        while (!t.hasOnClickListeners() && t.getParent() instanceof View && !(t.getParent() instanceof AdapterView)) t = (View) t.getParent();
        // a row that handles its own clicks gets the tap; otherwise the list does
        if (!t.hasOnClickListeners() && t.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) t.getParent();
            int at = list.getPositionForView(t);
            list.performItemClick(t, at, list.getItemIdAtPosition(at));
        } else {
            if (!t.hasOnClickListeners()) t = v;
            if (!t.isEnabled()) throw new AssertionError(text + " is not enabled");
            t.performClick();
        }
        step();
    }

    /** Waits until the screen shows all these texts. */
    public void see(String... texts) {
        if (!waitFor(20000, () -> texts().containsAll(java.util.Arrays.asList(texts))))
            throw new AssertionError(java.util.Arrays.toString(texts) + " not in " + texts());
    }

    /** The visible view under v that shows this text. */
    public static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
