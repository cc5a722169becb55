package com.talrara.heqia.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: starts the stub servers of stubs/ on this machine, points the program at them
 * and runs it in Robolectric from its own start (StartRoutine). Arguments: [png file] [wait text].
 */
public class StartMain {
    public static void main(String[] args) throws Exception {
        System.setProperty("start.out", args.length > 0 ? args[0] : System.getProperty("start.out", "target/start/screen.png"));
        if (args.length > 1) System.setProperty("start.waitText", args[1]);
        Object server = null;
        try {
            Class<?> stub = Class.forName("stubserver.StubServer");
            server = stub.getMethod("start", int.class).invoke(null, 0);
            String base = (String) stub.getMethod("baseUrl").invoke(server);
            System.setProperty("heqia.platform.url", base);
            System.setProperty("heqia.inkrec.url", base + "/inkRec.ashx");
            System.out.println("stub server: " + base);
        } catch (ClassNotFoundException e) {
            System.out.println("no stub server in the build");
        }
        // Robolectric's native graphics library exists for Linux x86_64 only
        if ("amd64".equals(System.getProperty("os.arch")) || "x86_64".equals(System.getProperty("os.arch")))
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("javax.net.ssl.trustStore", "stubs/server/chat.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Result r = JUnitCore.runClasses(StartRoutine.class);
        for (Failure f : r.getFailures()) System.out.println("failure: " + f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
