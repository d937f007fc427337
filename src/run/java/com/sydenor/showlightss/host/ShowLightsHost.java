/*
 * Drives a ShowLights run from start to finish under Robolectric: run() builds the MeshStandIn
 * lights, opens the app, performs each -Dactions step, then prints what the screen and the lights
 * show. open() and close() create and destroy the activity and MeshService together and keep them
 * in the activity and service fields, which tap(), the back action and print() read, so an "open"
 * after "close" works on fresh instances. pass() advances the main looper and real time in 100 ms
 * steps, and 500 ms of it follow every action. print() ends the run with a text report, the app's
 * log and a PNG of the window.
 */
package com.sydenor.showlightss.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterex.mesh.MeshService;
import com.calterex.mesh.MeshStandIn;
import com.sydenor.showlightss.AppMain;
import com.sydenor.showlightss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs ShowLights as Android would, under Robolectric, with the stand-in lights of stubs/. It does
 * the host's part only: launches the app, answers the permission and Bluetooth requests, binds the
 * mesh service, lets time pass and taps what -Dactions names; then prints the screen and the lights.
 * <p>
 * -Dactions: comma-separated, in order: a view id to tap (red_btn, iv_sl_title, ...), "back",
 * "close", "open", or a number of milliseconds to let pass. -Dpermission=deny refuses the location
 * permission; -Dbluetooth=off starts with Bluetooth off (the enable request is then answered OK).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ShowLightsHost
{
    /**
     * View id names, looked up at run time, whose selected and enabled state print() reports in
     * this order.
     */
    private static final String[] BUTTONS = { "red_btn", "green_btn", "blue_btn", "white_btn", "steady_btn",
            "sparkle_btn", "glimmer_btn", "fade_btn", "candle_btn", "fireworks_btn", "sulge_btn", "show_btn",
            "time2_btn", "time4_btn", "time6_btn", "time8_btn", "timeoff_btn", "on_off_btn" };
    /**
     * Mipmap names that lightImage() compares against; each letter is one colour, which mask()
     * turns into a bit.
     */
    private static final String[] LIGHT_IMAGES = { "r", "g", "b", "w", "rg", "rb", "rw", "gb", "gw", "bw", "rgb",
            "rgw", "rbw", "gbw", "rgbw" };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every open(), so after close and open the actions reach the new activity.
     */
    private ActivityController<AppMain> activity;
    private ServiceController<MeshService> service;

    @Test
    public void run() throws Exception
    {
        // Any -Dbluetooth value but "off", or none at all, starts with the adapter on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(System.getProperty("bluetooth")));
        // As on Android: unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The lights use this pass phrase; packets under another key are not taken, as
        // MeshServiceTest checks.
        MeshStandIn lights = new MeshStandIn("686868");
        // -Dlights sets how many, 3 by default; the third argument is the device ID, so light 2 is
        // named LA1-1002 at address 00:1A:7D:00:00:02.
        for (int i = 1; i <= Integer.getInteger("lights", 3); i++)
            lights.addLight(String.format("LA1-%04X", 0x1000 + i), String.format("00:1A:7D:00:00:%02X", i), i);
        lights.start();

        open();
        // With no -Dactions the split gives one empty item, which is skipped, so the run only
        // opens and prints.
        String actions = System.getProperty("actions", "");
        for (String action : actions.split(","))
        {
            action = action.trim();
            if (action.isEmpty())
                continue;
            System.out.println("> " + action);
            // Only all-digit items are times: "1500" lets 1.5 s pass, while "-5" or "1.5" goes to
            // tap() as a view name.
            if (action.matches("\\d+"))
                pass(Long.parseLong(action));
            else if (action.equals("back"))
            {
                // Sends a full back press, down then up, and then reports whether the app moved
                // its task to the back or began finishing.
                activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                System.out.println("  task moved to back: " + shadowOf(activity.get()).isTaskMovedToBack()
                        + ", finishing: " + activity.get().isFinishing());
            }
            else if (action.equals("close"))
                close();
            else if (action.equals("open"))
                open();
            else
                tap(action);
            // Each action is followed by 500 ms, and the last one by 1500 ms in all before
            // print().
            pass(500);
        }
        pass(1000);
        print(lights);
    }

    /** Launches AppMain and does what the user and Android do until it runs. */
    private void open() throws InterruptedException
    {
        // The service is created first and its binder registered for the MeshService component, so
        // the activity's bindService during setup() gets this instance.
        service = Robolectric.buildService(MeshService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class),
                service.get().onBind(new Intent(app, MeshService.class)));
        // setup() runs create, start and resume and makes the window visible; idle() then runs
        // what those steps posted.
        activity = Robolectric.buildActivity(AppMain.class).setup();
        idle();

        // Only the last permission request is answered, and only when there is one.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity.get()).getLastRequestedPermission();
        if (asked != null)
        {
            boolean deny = "deny".equals(System.getProperty("permission"));
            System.out.println("location permission asked: " + (deny ? "denied" : "granted"));
            // A granted answer also grants the permission, so later checkSelfPermission calls
            // agree; the result array holds one answer.
            if (!deny)
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] { deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED });
            idle();
        }
        // Only an enable request is answered: the adapter is turned on before RESULT_OK reaches
        // onActivityResult.
        ShadowActivity.IntentForResult request = shadowOf(activity.get()).getNextStartedActivityForResult();
        if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()))
        {
            System.out.println("Bluetooth enable asked: OK");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
            idle();
        }
        // Six seconds pass before the first action, in 100 ms steps.
        pass(6000);
    }

    private void close()
    {
        // Runs the activity's teardown in lifecycle order, then destroys the service; a later
        // open() builds both anew.
        activity.pause().stop().destroy();
        service.destroy();
        idle();
    }

    private void tap(String idName)
    {
        // An id name the resources lack, or a view the current layout lacks, ends the run with
        // IllegalArgumentException.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = activity.get().findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("No view " + idName);
        if (view.isEnabled())
            view.performClick();
        else
            System.out.println("  (" + idName + " is disabled: nothing happens)");
    }

    /** Lets the time pass, in real time too, for the app's ticker thread. */
    private void pass(long ms) throws InterruptedException
    {
        // Steps of 100 ms, rounding up: pass(150) does two steps, 200 ms in all, each one sleeping
        // and then advancing the main looper clock.
        for (long done = 0; done < ms; done += 100)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void idle()
    {
        // Runs every task that is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(MeshStandIn lights) throws Exception
    {
        AppMain main = activity.get();
        System.out.println("=== screen");
        System.out.println("device count: " + ((TextView) main.findViewById(R.id.deviceNumber)).getText());
        System.out.println("splash: " + (main.findViewById(R.id.ivStart_bg).getVisibility() == View.VISIBLE ? "shown" : "gone"));
        for (String name : BUTTONS)
        {
            View button = main.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            System.out.printf("%-14s %-10s %s%n", name, button.isSelected() ? "selected" : "-", button.isEnabled() ? "enabled" : "disabled");
        }
        ImageView light = main.findViewById(R.id.iv_light);
        // An alpha under 1 is reported as dimmed.
        System.out.println("light image: " + lightImage(light.getDrawable()) + (light.getAlpha() < 1f ? " (dimmed)" : ""));
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        // Reads the activity's own preferences; -1 means no lastID was stored.
        System.out.println("stored network: lastID " + main.getPreferences(0).getInt("lastID", -1));
        System.out.println("=== app log (ticker lines left out, repeats counted)");
        // Insertion order keeps the first time each message was logged; a message logged three
        // times prints once with (x3).
        Map<String, Integer> log = new LinkedHashMap<String, Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMain"))
            if (!item.msg.contains("thread"))
                log.put(item.msg, log.containsKey(item.msg) ? log.get(item.msg) + 1 : 1);
        for (Map.Entry<String, Integer> line : log.entrySet())
            System.out.println("  " + line.getKey() + (line.getValue() > 1 ? "   (x" + line.getValue() + ")" : ""));
        System.out.println("=== stand-in lights");
        for (MeshStandIn.Light each : lights.getLights())
            System.out.println(each);

        View root = main.getWindow().getDecorView();
        // At least 1 by 1, since the decor view may measure 0 and createBitmap rejects a zero
        // size.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File(System.getProperty("screenshot", "target/showlights.png"));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** Names the mipmap that the light image shows: its colours. */
    private String lightImage(Drawable drawable)
    {
        // Anything other than a bitmap drawable is taken to be the layout's own image.
        if (!(drawable instanceof BitmapDrawable))
            return "layout default (white)";
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        for (String name : LIGHT_IMAGES)
        {
            // Each mipmap is decoded and compared pixel for pixel with sameAs; the first match
            // wins, otherwise the result is "unknown".
            Bitmap image = BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier(name, "mipmap", app.getPackageName()));
            if (image.sameAs(shown))
                return name + " (" + MeshStandIn.colourNames(mask(name)) + ")";
        }
        return "unknown";
    }

    private static int mask(String name)
    {
        // One bit per colour letter, r 1, g 2, b 4 and w 8, so "gbw" is 14.
        return (name.contains("r") ? 1 : 0) | (name.contains("g") ? 2 : 0) | (name.contains("b") ? 4 : 0) | (name.contains("w") ? 8 : 0);
    }
}
