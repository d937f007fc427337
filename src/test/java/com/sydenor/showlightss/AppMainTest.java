/*
 * Robolectric tests run AppMain through its real lifecycle against a simulated mesh of two LA1
 * lights, checking the permission and Bluetooth gates, scanning, status polling, the buttons and
 * shutdown. setUp starts the mesh with its pass phrase and lights, and launch builds a MeshService
 * whose binder answers the activity's bindService before creating the activity. Time moves only
 * through pass, which advances the main looper clock, so every delayed task in the app waits for
 * it. tearDown closes whatever is still bound, stops the mesh and drains queued delayed work so
 * that none of it runs into the next test.
 */
package com.sydenor.showlightss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterex.mesh.MeshService;
import com.calterex.mesh.MeshStandIn;
import com.sydenor.showlightss.data.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** What AppMain does, run as the host runs it, against stand-in lights. */
@RunWith(RobolectricTestRunner.class)
public class AppMainTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private MeshStandIn mesh;
    private MeshStandIn.Light light1;
    private MeshStandIn.Light light2;
    private ServiceController<MeshService> service;
    private ActivityController<AppMain> controller;
    private AppMain main;

    @Before
    public void setUp()
    {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // When unbinding, the shadow will not call onServiceDisconnected, so the app sees only the
        // unbind itself.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // "686868" is the mesh's pass phrase; the first run must store it in the network config,
        // as checked at 414.
        mesh = new MeshStandIn("686868");
        light1 = mesh.addLight("LA1-1001", "00:1A:7D:00:00:01", 1);
        light2 = mesh.addLight("LA1-1002", "00:1A:7D:00:00:02", 2);
        mesh.start();
    }

    @After
    public void tearDown()
    {
        // Closing only a live activity that is still bound avoids destroying it a second time or
        // unbinding a service the test never let it bind.
        if (main != null && !main.isDestroyed() && !shadowOf(app).getBoundServiceConnections().isEmpty())
            close();
        mesh.stop();
        // Sixty seconds of looper time lets the app's pending delayed callbacks run against the
        // stopped mesh instead of leaking into the next test.
        pass(60000);
    }

    /** Launches the app with its service ready to bind, the location permission granted or not yet. */
    private void launch(boolean granted)
    {
        service = Robolectric.buildService(MeshService.class).create();
        // Registering the binder from onBind means the activity's bindService to MeshService
        // connects to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class),
                service.get().onBind(new Intent(app, MeshService.class)));
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(AppMain.class).setup();
        main = controller.get();
        // Idling runs the tasks the activity posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches with the permission granted and waits until the lights' status is shown. */
    private void open()
    {
        launch(true);
        pass(1500);
    }

    private void close()
    {
        controller.pause().stop().destroy();
        service.destroy();
    }

    private static void pass(long ms)
    {
        // Only the main looper's clock moves; threads in real time are unaffected, which is why
        // the ticker test also sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id)
    {
        return main.findViewById(id);
    }

    private void tap(int id)
    {
        view(id).performClick();
        pass(100);
    }

    private String count()
    {
        return ((TextView) view(R.id.deviceNumber)).getText().toString();
    }

    private boolean showsImage(int mipmap)
    {
        // Compares pixels of the shown drawable with the decoded mipmap, so the test holds even
        // though the drawable objects differ.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.iv_light)).getDrawable()).getBitmap();
        return shown.sameAs(BitmapFactory.decodeResource(app.getResources(), mipmap));
    }

    private static int commandsOfKind(MeshStandIn.Light light, int kind)
    {
        int count = 0;
        // A command's kind is the low four bits of its byte at index 4; every recorded command
        // must be at least 5 bytes long.
        for (byte[] command : light.commands)
            if ((command[4] & 0x0f) == kind)
                count++;
        return count;
    }

    @Test
    public void startAsksForLocationThenBindsAndSlidesTheSplashAway()
    {
        launch(false);
        // Every control must exist even while the permission request is still open.
        for (int id : new int[] { R.id.deviceNumber, R.id.iv_sl_title, R.id.ivStart_bg, R.id.iv_light, R.id.red_btn,
                R.id.green_btn, R.id.blue_btn, R.id.white_btn, R.id.steady_btn, R.id.sparkle_btn, R.id.glimmer_btn,
                R.id.fade_btn, R.id.candle_btn, R.id.fireworks_btn, R.id.sulge_btn, R.id.show_btn, R.id.on_off_btn,
                R.id.time2_btn, R.id.time4_btn, R.id.time6_btn, R.id.time8_btn, R.id.timeoff_btn })
            assertNotNull(view(id));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result callback is called directly because no permission dialog appears under
        // Robolectric; only a grant leads to the single binding.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The splash is still visible 2900 ms after the grant and gone 2200 ms later.
        pass(2900);
        assertEquals(View.VISIBLE, view(R.id.ivStart_bg).getVisibility());
        pass(2200);
        assertEquals(View.GONE, view(R.id.ivStart_bg).getVisibility());
    }

    @Test
    public void deniedPermissionIsToldAndNothingStarts()
    {
        launch(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Tapping the title after a denial must not fail even though nothing is bound.
        tap(R.id.iv_sl_title);
        // With unbind set to throw, the destroy below passes only if the app skips unbinding a
        // service it never bound.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does for a service never bound
        controller.pause().stop().destroy();
    }

    @Test
    public void bluetoothOffIsSwitchedOnThenTheServiceIsBound()
    {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch(true);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The Bluetooth enable request uses request code 1313, and the service is not bound while
        // Bluetooth is off.
        assertEquals(1313, request.requestCode);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Feeding RESULT_OK back with the adapter now on must lead to the binding and both lights
        // connected within 1500 ms.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        pass(1500);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(2, mesh.connectionCount());
    }

    @Test
    public void firstRunStoresTheNetworkAndALaterRunRestoresIt()
    {
        open();
        // The id of the stored network comes from the activity's private preferences; -1 marks the
        // case where none was written.
        int lastId = main.getPreferences(0).getInt("lastID", -1);
        ConfigManager config = new ConfigManager(app);
        config.selectNetwork(lastId);
        assertEquals("686868", config.getNetwork().getPassPhrase());
        assertEquals(5, config.getNetwork().getGroupCount());
        Cursor groups = config.getReadableDatabase().rawQuery("SELECT name FROM device_group WHERE network_id = ? ORDER BY group_id",
                new String[] { String.valueOf(lastId) });
        StringBuilder names = new StringBuilder();
        while (groups.moveToNext())
            names.append(groups.getString(0)).append(';');
        groups.close();
        // The five groups are the whole-network group followed by four numbered groups, in group
        // id order.
        assertEquals("All lights;Group 1;Group 2;Group 3;Group 4;", names.toString());

        config.getNetwork().setTtl(9);
        config.saveNetwork(config.getNetwork(), false);
        // Saving TTL 9 and then giving the service a wrong pass phrase means the second run passes
        // only if it restores both from the stored network.
        service.get().setNetworkPassPhrase("not the network's");
        close();
        light1.colours = 2;
        // Colour value 2 for both lights makes green selected on the second run, which can happen
        // only if the lights answered.
        light2.colours = 2;

        open();
        assertEquals(9, service.get().getTTL());
        assertTrue(view(R.id.green_btn).isSelected()); // the lights answered under the restored pass phrase
    }

    @Test
    public void scanCountsAndJoinsOnlyLa1Lights()
    {
        MeshStandIn.Light blank = mesh.addLight("LA1-0000", "00:1A:7D:00:00:03", 3);
        MeshStandIn.Light other = mesh.addLight("LA1-3A07", "00:1A:7D:00:00:04", 4);
        // Only LA1-1001 and LA1-1002 may be joined; LA1-0000 and LA1-3A07 carry the prefix yet are
        // skipped, as is the XY name.
        MeshStandIn.Light stranger = mesh.addLight("XY-1005", "00:1A:7D:00:00:05", 5);
        launch(true);
        for (MeshStandIn.Light light : mesh.getLights())
        {
            mesh.advertise(light);
            // Advertising every light twice checks that a repeated name is not counted twice.
            mesh.advertise(light);
        }
        assertEquals("2", count()); // each LA1 light's name once, before any answer is counted
        pass(1500);
        assertEquals(2, mesh.connectionCount());
        for (MeshStandIn.Light skipped : new MeshStandIn.Light[] { blank, other, stranger })
            assertTrue(shadowOf(skipped.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void connectedBridgeGetsTheStatusQueryAndTheScreenFollowsTheLights()
    {
        // Colour bits are red 1, green 2, blue 4 and white 8, so 5 is red and blue: those buttons
        // are selected, green is not, and the image is rb.
        light1.colours = 5;
        light1.effect = 4;
        light1.timer = 6;
        light2.colours = 5;
        launch(true);
        mesh.advertise(light1);
        mesh.advertise(light2);
        // 400 ms is enough for the first status queries; the count is taken from light1's kind 0x2
        // commands.
        pass(400);
        int queries = commandsOfKind(light1, 0x2);
        assertTrue(queries > 0);
        pass(200);
        assertEquals(2 * queries, commandsOfKind(light1, 0x2)); // again 500 ms later
        assertTrue(view(R.id.red_btn).isSelected());
        assertFalse(view(R.id.green_btn).isSelected());
        assertTrue(view(R.id.blue_btn).isSelected());
        assertTrue(view(R.id.fade_btn).isSelected());
        assertTrue(view(R.id.time6_btn).isSelected());
        assertTrue(view(R.id.on_off_btn).isSelected());
        assertTrue(showsImage(R.mipmap.rb));
        // Answers from both lights raise the count to at least 2.
        assertTrue(Integer.parseInt(count()) >= 2); // each "1" answer is counted
    }

    @Test
    public void colourButtonsSetTheLightsColours()
    {
        open();
        // With white as the only colour on, a tap on white cannot turn off the last colour, so the
        // colours value stays at 8.
        tap(R.id.white_btn); // the only colour on: it stays
        assertEquals(8, light1.colours);
        tap(R.id.red_btn);
        tap(R.id.white_btn);
        tap(R.id.green_btn);
        // Trace from 8: red on gives 9, white off gives 1, green on gives 3.
        assertEquals(3, light1.colours);
        assertEquals(3, light2.colours);
        assertTrue(view(R.id.red_btn).isSelected());
        assertFalse(view(R.id.white_btn).isSelected());
        assertTrue(showsImage(R.mipmap.rg));
        tap(R.id.blue_btn);
        tap(R.id.white_btn);
        // From 3, blue on gives 7 and white on gives 15, the rgbw image.
        assertEquals(15, light1.colours);
        assertTrue(showsImage(R.mipmap.rgbw));
    }

    @Test
    public void effectButtonsSetTheLightsEffect()
    {
        open();
        tap(R.id.sparkle_btn);
        tap(R.id.candle_btn);
        // Candle sets effect 5 on both lights and leaves only its own button selected.
        assertEquals(5, light1.effect);
        assertEquals(5, light2.effect);
        assertTrue(view(R.id.candle_btn).isSelected());
        assertFalse(view(R.id.sparkle_btn).isSelected());
        assertFalse(view(R.id.steady_btn).isSelected());
    }

    @Test
    public void timerButtonsSetTheLightsTimer()
    {
        open();
        tap(R.id.time8_btn);
        // The 8-hour timer button sets timer 8 on light2 and selects only itself.
        assertEquals(8, light2.timer);
        assertTrue(view(R.id.time8_btn).isSelected());
        assertFalse(view(R.id.timeoff_btn).isSelected());
        tap(R.id.timeoff_btn);
        assertEquals(0, light1.timer);
    }

    @Test
    public void powerButtonSwitchesTheLightsAndTheControls()
    {
        open();
        tap(R.id.on_off_btn);
        assertFalse(light1.isOn());
        assertFalse(light2.isOn());
        assertFalse(view(R.id.on_off_btn).isSelected());
        assertTrue(view(R.id.on_off_btn).isEnabled());
        assertFalse(view(R.id.red_btn).isEnabled());
        // While off, every other control is disabled but the power button stays enabled so it can
        // switch back on.
        assertFalse(view(R.id.timeoff_btn).isEnabled());
        tap(R.id.on_off_btn);
        assertTrue(light1.isOn());
        // Switching back on restores the previous effect.
        assertEquals(1, light1.effect); // the effect it had
        assertTrue(view(R.id.red_btn).isEnabled());
    }

    @Test
    public void tickerQueriesTheLightsEachRoundAndCountsTheAnswers() throws InterruptedException
    {
        open();
        // Eighty rounds of 100 ms, in real time and looper time alike, give the ticker thread 8
        // seconds.
        for (int i = 0; i < 80; i++)
        {
            Thread.sleep(100); // the ticker thread runs in real time
            pass(100);
        }
        // The ticker's kind 0xe queries must have gone out at least twice, and the count shows
        // both lights.
        assertTrue(commandsOfKind(light1, 0xe) >= 2);
        assertEquals("2", count());
    }

    @Test
    public void titleTapDisconnectsAndScanningFindsTheLightsAgain()
    {
        open();
        tap(R.id.iv_sl_title);
        // The title tap drops both connections, and scanning rejoins both within 1500 ms.
        assertEquals(0, mesh.connectionCount());
        pass(1500);
        assertEquals(2, mesh.connectionCount());
    }

    @Test
    public void backKeyKeepsTheAppAndDestroyLetsGo()
    {
        open();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back moves the task behind others without finishing, so both connections stay up.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
        assertEquals(2, mesh.connectionCount());

        controller.pause().stop().destroy();
        assertEquals(0, mesh.connectionCount());
        // Destroying drops both connections and unbinds exactly once; no toast is shown along the
        // way.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.destroy();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
