/*
 * Keeps XMPP connections alive by pinging the server every five minutes from an AlarmManager
 * broadcast. A static creation listener gives each new connection its own instance in a weak map,
 * and each instance carries only an enabled flag. onCreate registers a shared receiver and
 * schedules the repeating alarm. On each alarm the receiver takes a snapshot of the tracked
 * connections and, for those still enabled, starts the ping on a separate thread. onCreate must
 * run before onDestroy, because onDestroy unregisters the receiver and cancels the alarm using the
 * static context, alarm manager and pending intent that onCreate stores.
 */
package com.talrara.heqia.msgcenter.qhtalk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.util.Async;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * A Ping Manager for QhTalk customized Server
    @see PingManager
 */
public class MyServerPingWithAlarmManager extends Manager {

    private static final Logger LOGGER = Logger.getLogger(MyServerPingWithAlarmManager.class.getName());

    private static final String PING_ALARM_ACTION = "com.qhtalk.ping.alarm.ACTION";

    /**
     * Repeat interval in milliseconds: 5 × 60 × 1000 = 300000; the L keeps the product a long.
     */
    private static final long INTERVAL_FIVE_MINUTES = 5 * 60 * 1000L;

    static {

        // Re-init the manager on new connections.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                // Called for its side effect of registering the connection in INSTANCES, so that
                // the alarm receiver will ping it.
                getInstanceFor(connection);
            }
        });
    }

    /**
     * Map of instances.
     */
    private static final Map<XMPPConnection, MyServerPingWithAlarmManager> INSTANCES = new WeakHashMap<XMPPConnection, MyServerPingWithAlarmManager>();

    /**
     * Whether the alarm-triggered server ping is enabled for this connection.
     */
    private boolean mEnabled = true;

    /**
     * The Alarm Manager to use for scheduling ping requests.
     */
    private static AlarmManager sAlarmManager;

    private static PendingIntent sPendingIntent;

    /**
     * The context used to register the alarm receiver.
     */
    private static Context sContext;

    /**
     * One receiver serves all connections; it is registered once in onCreate and removed in
     * onDestroy.
     */
    private static final BroadcastReceiver ALARM_BROADCAST_RECEIVER = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOGGER.fine("Ping Alarm broadcast received");

            try{
                final Set<XMPPConnection> connections;
                // The copy is made under the class lock, the same monitor used by the static
                // synchronized getInstanceFor, so no insertion runs during the copy. The copy also
                // holds strong references, so weak entries cannot vanish mid-loop.
                synchronized (MyServerPingWithAlarmManager.class) {
                    connections = new HashSet<XMPPConnection>(INSTANCES.keySet());
                }
                for (XMPPConnection connection : connections) {
                    // Each connection here came from the map, so this call returns its existing
                    // instance rather than creating a new one.
                    if (getInstanceFor( connection).isEnabled()) {
                        LOGGER.fine("Calling pingServerIfNecessary for connection " + connection.getConnectionCounter());

                        final PingManager pingManager = PingManager.getInstanceFor( connection);

                        Runnable runnable = new Runnable(){

                            @Override
                            public void run() {
                                try {
                                    pingManager.pingMyServer(false);
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // Async.go runs the ping on its own thread, so onReceive, which runs on
                        // the main thread, returns without waiting on the network.
                        Async.go(runnable, "PingServerIfNecessary (" + connection.getConnectionCounter() + ")");
                    } else {
                        LOGGER.fine("NOT calling pingServerIfNecessary (disabled) on connection " + connection.getConnectionCounter());
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Synchronized on the class so that two threads asking for the same connection cannot each
     * create and store a separate instance.
     */
    public static synchronized MyServerPingWithAlarmManager getInstanceFor(XMPPConnection connection) {
        MyServerPingWithAlarmManager myPingManager = INSTANCES.get(connection);

        if (myPingManager == null) {
            myPingManager = new MyServerPingWithAlarmManager(connection);
            INSTANCES.put(connection, myPingManager);
        }

        return myPingManager;
    }

    private MyServerPingWithAlarmManager(XMPPConnection connection) {
        super(connection);
    }

    public static void onCreate(Context context) {

        sContext = context;

        // Register receiver
        context.registerReceiver(ALARM_BROADCAST_RECEIVER, new IntentFilter(PING_ALARM_ACTION));

        sAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses request code 0 and an intent matching the registered filter, so the alarm's
        // broadcast reaches ALARM_BROADCAST_RECEIVER.
        sPendingIntent = PendingIntent.getBroadcast(context,
                0 /* ignored */, new Intent(PING_ALARM_ACTION), 0);
        // RTC_WAKEUP wakes the device. A trigger time of 1000 ms after the epoch is already past,
        // so the first alarm fires at once and then repeats every five minutes.
        sAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 1000, INTERVAL_FIVE_MINUTES, sPendingIntent);
    }

    public static void onDestroy() {

        // Throws NullPointerException if onCreate was never called, since sContext is still null;
        // a second call throws because the receiver is no longer registered.
        sContext.unregisterReceiver(ALARM_BROADCAST_RECEIVER);

        sAlarmManager.cancel(sPendingIntent);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Enables or disables the alarm-triggered ping. When disabled, no automatic pings
     * will be sent to the server.
     *
     * @param enabled if true the keep alive mechanism is enabled
     */
    public void setEnabled(boolean enabled) {
        // The alarm receiver reads this flag on each tick; a disabled connection stays in the map
        // and is skipped, not removed.
        this.mEnabled = enabled;
    }
}
