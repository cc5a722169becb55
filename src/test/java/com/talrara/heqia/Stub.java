package com.talrara.heqia;

import stubserver.StubServer;

/** The stub servers of stubs/, started once per test sandbox; the program is pointed at them by its setting. */
public final class Stub {
    public static final String ENTERPRISE = "880001SCHOOL0001";
    private static StubServer server;

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("heqia.platform.url", server.baseUrl());
        System.setProperty("heqia.inkrec.url", server.baseUrl() + "/inkRec.ashx");
        return server;
    }

    public static String url() {
        return start().baseUrl();
    }
}
