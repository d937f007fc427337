package com.sydenor.showlightss.ui.activity.base;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.calterex.mesh.DataModelApi;

/**
 * Base of the app's screens: sets the layout, then lets the screen find its views and start its
 * components. It is the click listener that the screen gives its buttons.
 */
public abstract class AppBaseActivity extends Activity implements View.OnClickListener
{
    /** The request code of the Bluetooth enable request, answered in onActivityResult. */
    protected static final int REQUEST_ENABLE_BLUETOOTH = 1313;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must exist before initViews finds its views, and the views
        // before initComponents uses them.
        setContentView(getLayoutId());
        initViews();
        initComponents();
    }

    protected abstract int getLayoutId();

    public abstract void initViews();

    protected abstract void initComponents();

    /**
     * Does nothing by default; a screen that hands itself to its buttons overrides this.
     */
    @Override
    public void onClick(View v)
    {
    }

    protected void log(String message)
    {
        Log.d(getClass().getSimpleName(), message);
    }

    protected void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void requestEnableBluetooth()
    {
        // The answer comes to onActivityResult under REQUEST_ENABLE_BLUETOOTH.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    /** Decodes an image resource, scaled down to fit within the given size. */
    protected Bitmap decodeBitmap(Resources resources, int resId, int maxWidth, int maxHeight)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        // The smaller ratio keeps the aspect ratio, capped at 1 so no image is enlarged. Example:
        // 800x400 into 200x200 gives 0.25, so 200x100.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale >= 1f)
            return bitmap;
        // Math.max(1, ...) keeps a very thin image from rounding to 0, which createScaledBitmap
        // rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Sends a command to all lights after the given delay. */
    protected void sendDelayed(final byte[] packet, int delayMs)
    {
        // Handler() binds to the calling thread's looper, so call this from a thread that has one,
        // such as the main thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DataModelApi.sendData(0, packet, false);
            }
        }, delayMs);
    }
}
