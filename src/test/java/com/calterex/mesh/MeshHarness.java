package com.calterex.mesh;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A bound MeshService, a client handler that keeps its messages, and two stand-in lights. */
@RunWith(RobolectricTestRunner.class)
public abstract class MeshHarness
{
    protected MeshService service;
    protected MeshStandIn mesh;
    protected MeshStandIn.Light light1;
    protected MeshStandIn.Light light2;
    protected final List<Message> messages = new ArrayList<Message>();
    /**
     * Runs on the main looper, so messages arrive only when a test idles or passes time there.
     */
    protected final Handler client = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Copied because the looper recycles the message after handleMessage returns; a kept
            // reference would later show other contents.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    @Before
    public void startService()
    {
        // Bluetooth is on before the service starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(MeshService.class);
        // Every message the service sends goes to client.
        service.setHandler(client);
        mesh = new MeshStandIn("686868");
        light1 = mesh.addLight("LA1-0001", "00:1A:7D:00:00:01", 1);
        light2 = mesh.addLight("LA1-0002", "00:1A:7D:00:00:02", 2);
    }

    @After
    public void stopService()
    {
        // Back to the defaults, 3 retries, 1000 ms, TTL 50 and controller 0x8000, so one test's
        // changes do not reach the next.
        service.setRetryCount(3);
        service.setResendInterval(1000);
        service.setTTL(50);
        service.setControllerAddress(0x8000);
        service.onDestroy();
        pass(60000); // lets every request still pending end
    }

    /** Connects the service to light1 as bridge, under the stand-in's pass phrase. */
    protected void connect()
    {
        service.setNetworkPassPhrase("686868");
        service.connectBridge(light1.device);
        assertNotNull(await(MeshService.MESSAGE_LE_CONNECTED));
        // Cleared so answer and await see only what comes after the connection.
        messages.clear();
    }

    protected static void pass(long ms)
    {
        // Moves the main looper's clock only; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Returns the first message of that kind that has arrived by now, or null. */
    protected Message await(int what)
    {
        // Runs what is due first, so just-posted messages count. The earliest match wins, so clear
        // messages to look past an older one.
        shadowOf(Looper.getMainLooper()).idle();
        for (Message msg : messages)
            if (msg.what == what)
                return msg;
        return null;
    }

    /** The fields of the first message of that kind, failing where none arrived. */
    protected Bundle answer(int what)
    {
        Message msg = await(what);
        assertNotNull("no message " + what + " in " + messages, msg);
        return msg.getData();
    }
}
