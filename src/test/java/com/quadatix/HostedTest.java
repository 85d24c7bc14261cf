package com.quadatix;

import com.quadatix.gatasdk.wrapper_tools;

import example.Device;
import example.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.VerificationServer;

/** The SDK initialised in a host app against the server stand-in, with the device set up. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected VerificationServer server;
    protected HostActivity host;
    protected wrapper_tools sdk;

    @Before
    public void startHost() throws Exception {
        server = new VerificationServer(0);
        server.start();
        // The device is set up before the host activity is built, and the server is started first
        // because initSdk is handed its URL.
        Device.setUp();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.initSdk(server.baseUrl());
        sdk = host.sdk;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the next result and returns it as "Event: message". */
    protected String nextResult(int before) {
        Device.waitFor(() -> host.results.size() > before);
        // Rechecks after waiting, so the caller gets null instead of an index error when no new
        // result arrived.
        return host.results.size() > before ? host.results.get(before) : null;
    }
}
