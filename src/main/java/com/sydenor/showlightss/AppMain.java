/*
 * Drives a Bluetooth mesh lighting screen, turning colour, effect, timer and power buttons into
 * 10-byte packets sent with DataModelApi.sendData. Startup checks the location permission, enables
 * Bluetooth and binds the mesh service, whose connection restores or creates the stored network
 * and starts scanning and auto-connect. Scan results and service messages pass through
 * scanCallback and MessageHandler, which count devices and give each 10-byte block reply to
 * handleStatus. On its first call, handleStatus maps the status onto the buttons and starts a
 * once-a-second ticker that periodically clears the found list and sends a status query.
 */
package com.sydenor.showlightss;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.MeshService;
import com.sydenor.showlightss.util.Codec;
import com.sydenor.showlightss.util.PermissionHelper;
import com.sydenor.showlightss.data.ConfigManager;
import com.sydenor.showlightss.data.DeviceGroup;
import com.sydenor.showlightss.data.NetworkConfig;
import com.sydenor.showlightss.ui.activity.base.AppBaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AppMain extends AppBaseActivity
{
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the title-image click and
     * onDestroy test it for null before use.
     */
    private MeshService meshService = null;
    /**
     * Set by initNetwork on a connection and cleared when a disconnect reports zero connections,
     * so the passphrase setup runs again after every bridge has dropped.
     */
    private boolean bridgeReady = false;
    /**
     * Distinct advertised names that passed the scan filter; its size is shown as the device count
     * until the ticker finds no devices and clears it.
     */
    private List<String> scannedNames = new ArrayList<>();
    private ConfigManager configManager;
    private Button redBtn, greenBtn,blueBtn,whiteBtn,steadyBtn,sparkleBtn,fireworksBtn,
            fadeBtn,glimmerBtn,candleBtn,showBtn,onOffBtn,time2Btn,time4Btn,sulgeBtn,
            time6Btn,time8Btn,timeOffBtn;
    private TextView deviceCountText;
    // addresses of connected bridges
    private HashSet<String> connectedAddresses = new HashSet<>();
    /**
     * The four colour flags are the bits of the mask applyColor sends: red 1, green 2, blue 4,
     * white 8. onClick toggles them and handleStatus sets them from a status reply.
     */
    public boolean redOn = false;
    public boolean greenOn = false;
    public boolean blueOn = false;
    public boolean whiteOn = false;
    private int defaultLimit=65536;
    /**
     * Rolling value kept between 0 and 9 by advanceSequence, written as one decimal digit in front
     * of a command digit to build packet byte 4.
     */
    private int sequence = 0;

    /**
     * Last power state chosen or reported; onClick reads it to decide whether the on/off button
     * sends the off packet or the on packet.
     */
    private boolean powerOn = true;
    /**
     * The three mode flags are written by applyColor, applyEffect, applyTimer and the ticker, and
     * read only by the packet-not-sent log line.
     */
    private boolean colorMode = true;
    private boolean timerMode = true;
    private boolean effectMode = true;
    /**
     * Volatile because the ticker thread reads it in its loop while onDestroy writes it from the
     * activity.
     */
    private volatile boolean tickRunning = true;
    /**
     * Result of the latest bindService call; onDestroy unbinds only when this is true.
     */
    private boolean serviceBound = false;

    /**
     * Set to 1 through 8 by the effect buttons just before applyEffect copies it to packet index
     * 5; handleStatus reads the same numbering from status byte 3.
     */
    byte effectCode;
    /**
     * Set to 0, 2, 4, 6 or 8 by the timer buttons just before applyTimer puts it at packet index
     * 6; handleStatus reads the same values from status byte 5.
     */
    byte timerCode;
    ImageView titleImage; // logo
    ImageView startBgImage;// 打开蓝牙动画图片；
    /**
     * Scratch result of Codec.hexToBytes; only element 0 is used, as the sequence byte at packet
     * index 4.
     */
    byte[] encodedCode;
    byte[] commandPacket;
    /**
     * Ids are stored as decimal strings, so the handler converts the message's int id with "" +
     * deviceId before each contains check; the ticker empties the list at the end of each
     * countdown.
     */
    List<String> foundDeviceIds; // ids of discovered devices
    List<String> deviceList; // list of discovered devices
    BluetoothAdapter bluetoothAdapter;
    private ImageView lightImage;// 灯光图片；

    /**
     * Looks up every control and routes all colour, effect, timer and on/off buttons to this
     * activity's onClick; only the title image gets a listener of its own. The two discovery lists
     * are also created here, and foundDeviceIds is read later by the message handler, the ticker
     * and handleStatus.
     */
    @Override
    public void initViews()
    {
        deviceCountText = findViewById(R.id.deviceNumber);  // 获取设备数量 TextView
        titleImage = findViewById(R.id.iv_sl_title);  // 获取标题 logo ImageView
        startBgImage = findViewById(R.id.ivStart_bg);  // 获取背景蓝牙 logo ImageView

        //断开蓝牙连接；
        titleImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the logo drops the bridge link; if the service then reports zero
                // connections, the disconnect case in MessageHandler restarts scanning.
                if (meshService != null)
                {
                    meshService.disconnectBridge();
                }
            }
        });

        redBtn = findViewById(R.id.red_btn); // red button
        greenBtn = findViewById(R.id.green_btn); //green button
        blueBtn = findViewById(R.id.blue_btn); // blue button
        whiteBtn = findViewById(R.id.white_btn); // white button
        lightImage = findViewById(R.id.iv_light);
        steadyBtn = findViewById(R.id.steady_btn);
        sparkleBtn = findViewById(R.id.sparkle_btn);
        glimmerBtn = findViewById(R.id.glimmer_btn);
        fadeBtn = findViewById(R.id.fade_btn);
        candleBtn = findViewById(R.id.candle_btn);
        fireworksBtn = findViewById(R.id.fireworks_btn);
        sulgeBtn = findViewById(R.id.sulge_btn);
        showBtn = findViewById(R.id.show_btn);
        onOffBtn = findViewById(R.id.on_off_btn);
        time2Btn = findViewById(R.id.time2_btn);
        time4Btn = findViewById(R.id.time4_btn);
        time6Btn = findViewById(R.id.time6_btn);
        time8Btn = findViewById(R.id.time8_btn);
        timeOffBtn = findViewById(R.id.timeoff_btn);

        redBtn.setOnClickListener(this);
        greenBtn.setOnClickListener(this);
        blueBtn.setOnClickListener(this);
        whiteBtn.setOnClickListener(this);
        steadyBtn.setOnClickListener(this);
        sparkleBtn.setOnClickListener(this);
        glimmerBtn.setOnClickListener(this);
        fadeBtn.setOnClickListener(this);
        candleBtn.setOnClickListener(this);
        fireworksBtn.setOnClickListener(this);
        sulgeBtn.setOnClickListener(this);
        showBtn.setOnClickListener(this);
        time2Btn.setOnClickListener(this);
        time4Btn.setOnClickListener(this);
        time6Btn.setOnClickListener(this);
        time8Btn.setOnClickListener(this);
        timeOffBtn.setOnClickListener(this);
        onOffBtn.setOnClickListener(this);
        foundDeviceIds = new ArrayList<>();
        deviceList = new ArrayList<>();

    }

    /**
     * Switches all 17 controls except the on/off button, so power can still be turned back on
     * while the rest are locked.
     */
    private void setButtonsEnabled(boolean enabled)
    {
        if(enabled) {
            redBtn.setEnabled(true);
            greenBtn.setEnabled(true);
            blueBtn.setEnabled(true);
            whiteBtn.setEnabled(true);
            steadyBtn.setEnabled(true);
            sparkleBtn.setEnabled(true);
            glimmerBtn.setEnabled(true);
            fadeBtn.setEnabled(true);
            candleBtn.setEnabled(true);
            fireworksBtn.setEnabled(true);
            sulgeBtn.setEnabled(true);
            showBtn.setEnabled(true);
            time2Btn.setEnabled(true);
            time4Btn.setEnabled(true);
            time6Btn.setEnabled(true);
            time8Btn.setEnabled(true);
            timeOffBtn.setEnabled(true);
        }
        else
        {
            redBtn.setEnabled(false);
            greenBtn.setEnabled(false);
            blueBtn.setEnabled(false);
            whiteBtn.setEnabled(false);
            steadyBtn.setEnabled(false);
            sparkleBtn.setEnabled(false);
            glimmerBtn.setEnabled(false);
            fadeBtn.setEnabled(false);
            candleBtn.setEnabled(false);
            fireworksBtn.setEnabled(false);
            sulgeBtn.setEnabled(false);
            showBtn.setEnabled(false);
            time2Btn.setEnabled(false);
            time4Btn.setEnabled(false);
            time6Btn.setEnabled(false);
            time8Btn.setEnabled(false);
            timeOffBtn.setEnabled(false);

        }
    }

    /**
     * Sends an effect packet and marks the pressed button as the only selected effect. Byte 4 is
     * built from the sequence digit plus "3", e.g. sequence 4 gives the text "43"; byte 5 is
     * effectCode, which onClick sets first. With a null button the packet is still sent and the
     * highlights are left as they were.
     */
    private void applyEffect(Button selectedButton) {
        effectMode = true;
        colorMode = false;
        timerMode = false;
        encodedCode = Codec.hexToBytes(String.valueOf(sequence) + "3");

        commandPacket = new byte[] { 0x3, 0x0,
                0x0, 0x1, encodedCode[0], effectCode, 0x0, 0x0, 0x0, 0x0};

        DataModelApi.sendData(0x0, commandPacket, false);

        // All eight effect buttons are cleared before the chosen one is set, so exactly one effect
        // stays highlighted.
        if (selectedButton != null) {
            steadyBtn.setSelected(false);
            sparkleBtn.setSelected(false);
            glimmerBtn.setSelected(false);
            fadeBtn.setSelected(false);
            candleBtn.setSelected(false);
            fireworksBtn.setSelected(false);
            sulgeBtn.setSelected(false);
            showBtn.setSelected(false);

            selectedButton.setSelected(true);
        }
    }

    /**
     * Same shape as applyEffect, but the command digit is "5", byte 5 is fixed at 1 and byte 6
     * carries timerCode. For example, sequence 2 with the time6 button gives the text "25" for
     * index 4 and 6 at index 6. Only the pressed timer button stays selected.
     */
    private void applyTimer(Button selectedButton) {
        effectMode = false;
        colorMode = false;
        timerMode = true;
        encodedCode = Codec.hexToBytes(String.valueOf(sequence) + "5");

        DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, encodedCode[0], 1, timerCode, 0x0, 0x0, 0x0}, false);

        if (selectedButton != null) {
            time2Btn.setSelected(false);
            time4Btn.setSelected(false);
            time6Btn.setSelected(false);
            time8Btn.setSelected(false);
            timeOffBtn.setSelected(false);

            selectedButton.setSelected(true);
        }
    }
    /**
     * Counts 0, 1, …, 9 and then wraps: at 9 the test 9 > 8 resets to 0. The value therefore stays
     * one decimal digit, and the hex text built from it is always two characters. Clicks, new
     * connections, the ticker query and handleStatus all call this before building their byte.
     */
    private void advanceSequence() {
        if (sequence > 8) sequence = 0; else sequence++;
    }

    /**
     * Each click first resets the ticker countdown and advances the sequence, even when the click
     * ends up sending nothing. Colour buttons flip their flag and highlight before applyColor,
     * effect and timer buttons store their code before the matching apply method, and the on/off
     * button sends one of two fixed packets.
     */
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        //开始倒计时为5s
        countdown = 5;
        advanceSequence();

        switch (v.getId())
        {

            case R.id.red_btn:
                // Toggling only flips the flag and highlight. If that leaves all four colours off,
                // applyColor turns this colour back on, so at least one colour stays lit.
                if (redOn) { redOn = false;redBtn.setSelected(false);} else { redOn = true;redBtn.setSelected(true);}
                applyColor(redBtn);
                break;

            case R.id.green_btn:
                if (greenOn) {greenOn = false;greenBtn.setSelected(false);} else { greenOn = true;greenBtn.setSelected(true);}
                applyColor(greenBtn);
                break;

            case R.id.blue_btn:
                if (blueOn) {blueOn = false;blueBtn.setSelected(false);} else { blueOn = true; blueBtn.setSelected(true);}
                applyColor(blueBtn);
                break;

            case R.id.white_btn:
                if (whiteOn) {whiteOn = false;whiteBtn.setSelected(false);} else {whiteOn = true;whiteBtn.setSelected(true);}
                applyColor(whiteBtn);
                break;

            case R.id.on_off_btn:
                // Off path: dims the preview to 0.8 alpha, locks the other controls and sends 19
                // (17 + 2) at index 4 with 0 at index 5. Neither power packet uses the sequence
                // byte.
                if (powerOn) {
                    lightImage.setAlpha(0.8f);
                    powerOn = false;
                    onOffBtn.setSelected(false);
                    setButtonsEnabled(false);
                    DataModelApi.sendData(0x0,
                            new byte[] { 0x3, 0x0, 0x0, 0x1,17+2,0, 0x0, 0x0, 0x0, 0x0}, false);

                } else {
                    // On path: restores full alpha, unlocks the controls and sends 0x03 at index 4
                    // with 0xFF at index 5, keeping the packet in commandPacket.
                    lightImage.setAlpha(1.0f);
                    powerOn = true;
                    onOffBtn.setSelected(true);
                    setButtonsEnabled(true);
                    commandPacket = new byte[] { 0x03, 0,
                            0, 0x01, 0x03, (byte) 0xFF, 0x0, 0x0, 0x0, 0x0};
                    DataModelApi.sendData(0x0, commandPacket, false);
                }

                break;

            case R.id.steady_btn:
                // Effect codes 1 to 8 follow the button order here, and handleStatus maps the same
                // values in status byte 3 back to these buttons.
                effectCode = 1;
                applyEffect(steadyBtn);
                break;

            case R.id.sparkle_btn:
                effectCode = 2;
                applyEffect(sparkleBtn);
                break;

            case R.id.glimmer_btn:
                effectCode = 3;
                applyEffect(glimmerBtn);
                break;

            case R.id.fade_btn:
                effectCode = 4;
                applyEffect(fadeBtn);
                break;

            case R.id.candle_btn:
                effectCode = 5;
                applyEffect(candleBtn);
                break;

            case R.id.fireworks_btn:
                effectCode = 6;
                applyEffect(fireworksBtn);
                break;

            case R.id.sulge_btn:
                effectCode = 7;
                applyEffect(sulgeBtn);
                break;

            case R.id.show_btn:
                effectCode = 8;
                applyEffect(showBtn);
                break;

            case R.id.time2_btn:
                // Each timer code equals the number in the button's name, with 0 for off;
                // handleStatus reads them back from status byte 5.
                timerCode = 2;
                applyTimer(time2Btn);
                break;

            case R.id.time4_btn:
                timerCode = 4;
                applyTimer(time4Btn);
                break;

            case R.id.time6_btn:
                timerCode = 6;
                applyTimer(time6Btn);
                break;

            case R.id.time8_btn:
                timerCode = 8;
                applyTimer(time8Btn);
                break;

            case R.id.timeoff_btn:
                timerCode = 0;
                applyTimer(timeOffBtn);
                break;

            default:
                break;
        }
    }

    // 颜色设置
    private void applyColor(Button selectedButton) {
        // Sends the four flags as a mask (red 1, green 2, blue 4, white 8) at packet index 5 with
        // command digit "4", then shows the matching preview image. Larger combinations are tested
        // first, so a branch for a subset never hides a fuller one. With only red and blue on,
        // every three-colour test fails and the rb branch sends 1 + 4 = 5. Only the all-four case
        // sets index 6 to 1.
        colorMode = true;
        effectMode = false;
        timerMode = false;
        byte[] code = Codec.hexToBytes(String.valueOf(sequence) + "4");

        if (redOn && blueOn && greenOn && whiteOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 15, 0x1, 0x0, 0x0,
                    0x0}, false);

            setLightImage(R.mipmap.rgbw);
        } else if (redOn && blueOn && greenOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 7, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.rgb);
        } else if (redOn && greenOn && whiteOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 11, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.rgw);
        } else if (redOn && blueOn && whiteOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 13, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.rbw);
        } else if (blueOn && greenOn && whiteOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 14, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.gbw);
        } else if (redOn && blueOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 5, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.rb);
        } else if (redOn && greenOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 3, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.rg);
        } else if (redOn && whiteOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 9, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.rw);
        } else if (greenOn && whiteOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 10, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.gw);
        } else if (blueOn && greenOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 6, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.gb);
        } else if (blueOn && whiteOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 12, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.bw);
        } else if (redOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 1, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.r);
        } else if (greenOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 2, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.g);
        } else if (blueOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 4, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.b);
        } else if (whiteOn) {
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, code[0], 8, 0x0, 0x0, 0x0,
                    0x0}, false);
            setLightImage(R.mipmap.w);
        }
        else if (selectedButton != null) {

            switch (selectedButton.getId()) {
                case R.id.red_btn: {
                    redOn = true;
                    break;
                }
                case R.id.green_btn: {
                    greenOn = true;
                    break;
                }
                case R.id.blue_btn: {
                    blueOn = true;
                    break;
                }
                case R.id.white_btn: {
                    whiteOn = true;
                    break;
                }
            }

            selectedButton.setSelected(true);
        }
    }

    /**
     * Passes the preview's max width and height to decodeBitmap with the chosen drawable and shows
     * the result; both user changes and status sync use it.
     */
    public void setLightImage(int resId)
    {
        lightImage.setImageBitmap(decodeBitmap(getResources(), resId, lightImage.getMaxWidth(), lightImage.getMaxHeight()));
    }

    //-------------------------------------------检查运行时权限------------------------------------------

    @Override
    protected void initComponents()
    {
        // 创建ConfigManager
        configManager = new ConfigManager(this);

        // Request code 1 is the code onRequestPermissionsResult matches, and it calls
        // startBluetooth on a grant. When this check returns true, startBluetooth runs at once.
        if (PermissionHelper.checkPermission(this, 1,
                "android.permission.ACCESS_COARSE_LOCATION"))
        {
            // 已经有权限，立即启动蓝牙服务。
            startBluetooth();
        }
    }

    // 开始时开启动画
    private void startBluetooth()
    {
        // Binds the mesh service right away only if Bluetooth is already on. Otherwise binding
        // waits for the REQUEST_ENABLE_BLUETOOTH result in onActivityResult.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!bluetoothAdapter.isEnabled())
        {
            // 蓝牙未打开
            requestEnableBluetooth();
        }
        else
        {
            // 蓝牙已打开，绑定网格服务
            serviceBound = bindService(new Intent(this, MeshService.class), serviceConnection, BIND_AUTO_CREATE);
        }

        // The splash image slides from its current offset to 1500 px over 2 s, starting 3 s after
        // this call. It is hidden when the slide ends so it no longer covers the controls.
        //要改变的对象 位置变化参数 位置，位置  起始和结束的点
        final ObjectAnimator oa = ObjectAnimator.ofFloat(startBgImage, "translationX", startBgImage.getTranslationX(), 1500f);
        //设置动画的时间
        oa.setDuration(2000);
        // Only the end callback acts. GONE, unlike INVISIBLE, also removes the image from layout,
        // so it stops taking space over the controls.
        oa.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }
            //移动后，让控件移除；避免空间占有空间。
            @Override
            public void onAnimationEnd(Animator animation)
            {
                startBgImage.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation)
            {

            }
            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });

        // 延时3秒
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The 3000 ms delay comes before the 2000 ms slide, so the splash is gone about
                // five seconds after startBluetooth is called.
                oa.start();
            }
        }, 3000);

    }

    /**
     * Only the Bluetooth enable request is handled. On RESULT_OK the mesh service is bound and
     * serviceBound records the result; any other result leaves the service unbound, so no scanning
     * starts. The log line prints the raw result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent intent)
    {
        super.onActivityResult(requestCode, result, intent);

        log("打开蓝牙： "+result);

        switch (requestCode)
        {
            case REQUEST_ENABLE_BLUETOOTH://手机打开蓝牙后返回值；
                switch (result)
                {
                    case RESULT_OK:
                        // 绑定网格服务
                        serviceBound = bindService(new Intent(this, MeshService.class), serviceConnection, BIND_AUTO_CREATE);
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1://权限允许，开始时开启动画
                // grantResults is read at index 0 because only one permission was requested with
                // code 1; it is empty when the request was cancelled.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startBluetooth();
                }
                else
                {
                    // On a denial only the toast is shown, and startBluetooth is not called from
                    // here.
                    showToast("Permission Denied");
                }
                break;

            default:
                break;
        }
    }//-------------------------------------------检查运行时权限------------------------------------------

    /**
     * restoreLastNetwork runs before continuous scanning and configureMesh, so the service already
     * holds the passphrase, next device id and TTL when auto-connect begins. Clearing meshService
     * on disconnect is what the null checks in onDestroy and the title click rely on.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // 服务绑定时调用。在这里开始扫描
            meshService = ((MeshService.LocalBinder) service).getService();
            if (meshService != null)
            {
                SharedPreferences pref = getPreferences(MODE_PRIVATE);
                // On a first run no id is stored, so the INVALID_ID default makes
                // restoreLastNetwork skip network selection.
                int lastID = pref.getInt("lastID", NetworkConfig.INVALID_ID);
                restoreLastNetwork(lastID);

                meshService.setContinuousLeScanEnabled(true);
                configureMesh();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            meshService = null;
        }
    };

    /**
     * Routes service messages to messageHandler and scan results to scanCallback, turns on mesh
     * listening, and starts auto-connect with the arguments as written. It needs a non-null
     * meshService, which onServiceConnected checks before calling it.
     */
    private void configureMesh()
    {

        meshService.setHandler(messageHandler);


        meshService.setLeScanCallback(scanCallback);// 设置扫描监听

        meshService.setMeshListeningMode(true, true);// 设置监听模式

        meshService.autoConnect(1, 15000L, 0L, 2);// 自动扫描连接

    }

    /**
     * Updates the stored network, or creates one when none exists, and saves it. The passphrase is
     * then read back from configManager and handed to the service. Called from initNetwork, so
     * meshService must already be set.
     */
    public void saveNetwork(String password, boolean playNoti)
    {
        NetworkConfig network = configManager.getNetwork();
        if (network != null)
        {
            network.setPassPhrase(password);
            network.setPlayNotification(playNoti);
        }
        else
        {
            network = new NetworkConfig();
            network.setPassPhrase(password);
            network.setPlayNotification(playNoti);
        }

        configManager.saveNetwork(network, true);

        meshService.setNetworkPassPhrase(configManager.getNetwork().getPassPhrase());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The service is released only where it was bound. Removing queued messages stops late
        // handler work from reaching a destroyed activity.
        if (meshService != null)
        {
            meshService.disconnectBridge();
            meshService.setHandler(null);
        }
        messageHandler.removeCallbacksAndMessages(null);
        if (serviceBound)
        {
            unbindService(serviceConnection);
        }
        // Clearing the volatile flag lets the ticker thread leave its loop after its current
        // one-second sleep.
        tickRunning = false;
    }

    /**
     * Selects the saved network when the id is valid. If a network exists, its passphrase, next
     * device id and TTL go to the service; otherwise a new network with five groups is created.
     * For example, a stored last device id of 7 makes the service use 8 next. Both branches store
     * lastID with commit, which writes synchronously.
     */
    private void restoreLastNetwork(int lastID)
    {
        // 恢复之前的网络信息
        if (lastID != NetworkConfig.INVALID_ID)
        {
            configManager.selectNetwork(lastID);
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (configManager.getNetwork() != null)
        {
            if (configManager.getNetwork().getPassPhrase() != null)
            {
                meshService.setNetworkPassPhrase(configManager.getNetwork().getPassPhrase());
            }
            editor.putInt("lastID", lastID);
            editor.commit();

            configManager.refresh();

            meshService.setNextDeviceId(configManager.getNetwork().getLastDeviceId() + 1);
            meshService.setTTL(configManager.getNetwork().getTtl());

        }
        else
        {
            // 创建新网络因为没有以前的存在
            NetworkConfig network = new NetworkConfig();
            // Five groups are created: id 0 gets the all-lights label, and ids 1 to 4 get the
            // group label followed by a space and the number, e.g. the group label then " 3" for
            // id 3.
            network.setGroupCount(5);//设置分组

            // 保存网络配置
            configManager.saveNetwork(network, true);

            // 添加默认组0（全部照明）和其他所需的组
            for (int i = 0; i < 5; i++)
            {
                DeviceGroup group = null;
                if (i == 0)
                {
                    group = new DeviceGroup(0, getString(R.string.all_lights));
                }
                else
                {
                    group = new DeviceGroup(i, getString(R.string.group) + " " + i);
                }
                configManager.saveGroup(group, true);
            }

            // The id is read from configManager after saveNetwork, so the stored lastID is the id
            // the saved network now holds.
            editor.putInt("lastID", configManager.getNetwork().getId());
            editor.commit();

        }
    }

    /**
     * Only names that pass the name filter are handled. Each such advert goes to
     * processMeshAdvert, and a true result makes the service connect to that device as a bridge. A
     * new name grows scannedNames and updates the count; a repeated name changes nothing.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            if (device.getName() != null && device.getName().contains("LA1") && !device.getName().contains("0000") && !device.getName().contains("3A"))
            {
                log(scanRecord.length + "  ==  扫描 ========"+ device.getName());
                // 处理网格广播数据
                if (meshService.processMeshAdvert(device, scanRecord, rssi))
                {
                    // 连接到网桥
                    meshService.connectBridge(device);
                }

                if (!scannedNames.contains(device.getName()))
                {
                    scannedNames.add(device.getName());
                    deviceCountText.setText(String.valueOf(scannedNames.size()));
                }

            }
        }
    };

    /**
     * This one instance is given to the service in configureMesh; onDestroy detaches it from the
     * service and empties its queue.
     */
    private final Handler messageHandler = new MessageHandler(this);

    /**
     * Handles service messages by their what code. The three data cases record devices and keep
     * the newest payload in lastData, and block replies of exactly 10 bytes go to handleStatus.
     * The connect and disconnect cases maintain connectedAddresses and bridgeReady; the rest log
     * or ask for Bluetooth.
     */
    private class MessageHandler extends Handler
    {
        private final WeakReference<AppMain> activityRef;

        public MessageHandler(AppMain activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The weak reference is used only for bridgeReady, initNetwork and handleStatus; the
            // other fields are reached through the enclosing instance.
            AppMain activity = activityRef.get();

            switch (msg.what)
            {
                case MeshService.MESSAGE_RECEIVE_STREAM_DATA:
                {
                    // The three data messages record a device the first time its reply has 'E' as
                    // the sixth character of its hex text. That is the reply to the periodic "E"
                    // query.
                    int deviceId = msg.getData().getInt("DEVICEID");
                    lastData = msg.getData().getByteArray("DATA");

                    if (!foundDeviceIds.contains(""+deviceId)) {
                        if (Codec.bytesToHex(lastData).charAt(5) == 'E') {
                            log(deviceId + " =探寻= " + Codec.bytesToHex(lastData) + "   " + (Codec.bytesToHex(lastData).charAt(5) == 'E'));
                            foundDeviceIds.add("" + deviceId);
                            pairingState = 1;
                        }
                    }
                    showToast("two");

                    break;
                }
                case MeshService.MESSAGE_RECEIVE_BLOCK_DATA:
                {
                    int deviceId = msg.getData().getInt("DEVICEID");
                    lastData = msg.getData().getByteArray("DATA");

                    if (!foundDeviceIds.contains(""+deviceId)) {
                        if (Codec.bytesToHex(lastData).charAt(5) == 'E') {
                            log(deviceId + " =探寻= " + Codec.bytesToHex(lastData) + "   " + (Codec.bytesToHex(lastData).charAt(5) == 'E'));
                            foundDeviceIds.add("" + deviceId);
                            pairingState = 1;
                        }
                    }

                    // A '1' at the same position appends the id without the contains check used
                    // above, and the count text shows the list's size.
                    if (Codec.bytesToHex(lastData).charAt(5) == '1') {
                        log(deviceId + " =上电= ");
                        foundDeviceIds.add("" + deviceId);
                        deviceCountText.setText(String.valueOf(foundDeviceIds.size()));
                    }

                    // 获取信息或刷新设备；
                    if (lastData.length == 10) {
                        activity.handleStatus(lastData);
                    }

                    break;
                }
                case MeshService.MESSAGE_RECEIVE_STREAM_DATA_END:
                {
                    int deviceId = msg.getData().getInt("DEVICEID");
                    lastData = msg.getData().getByteArray("DATA");

                    if (!foundDeviceIds.contains(""+deviceId)) {
                        if (Codec.bytesToHex(lastData).charAt(5) == 'E') {
                            log(deviceId + " =探寻= " + Codec.bytesToHex(lastData) + "   " + (Codec.bytesToHex(lastData).charAt(5) == 'E'));
                            foundDeviceIds.add("" + deviceId);
                            pairingState = 1;
                        }
                    }
                    showToast("one");

                    break;
                }
                case MeshService.MESSAGE_CONFIG_DEVICE_INFO:
                    log("MESSAGE_CONFIG_DEVICE_INFO -- 2");
                    break;

                case MeshService.MESSAGE_LE_CONNECTED:
                {
                    log("连接完成========" +msg.getData().getString("DEVICEADDRESS"));
                    // 将连接的设备添加到连接列表
                    connectedAddresses.add(msg.getData().getString("DEVICEADDRESS"));

                    // 所有网络访问都需要网络密码
                    if (!activity.bridgeReady)
                    {
                        activity.initNetwork();
                    }

                    pairingState = 1;

                    advanceSequence();

                    byte[] packet = new byte[] { 0x3, 0x0,
                            0x0, 0x1, Codec.hexToBytes(String.valueOf(sequence) + "2")[0], 0x0, 0x0, 0x0, 0x0, 0x0};

                    DataModelApi.sendData(0x0, packet, false);

                    sendDelayed(packet, 500);

                    break;
                }
                case MeshService.MESSAGE_LE_DISCONNECTED:
                {
                    log("断开连接  -- 1");
                    int connections = msg.getData().getInt("NUMCONNECTIONS");

                    // 从列表中删除连接的设备
                    String deviceAddress = msg.getData().getString("DEVICEADDRESS");
                    // compareTo == 0 is string equality here, and at most one matching entry is
                    // removed from the set.
                    if (deviceAddress != null)
                    {
                        String match = null;
                        for (Iterator<String> iterator = connectedAddresses.iterator(); iterator.hasNext();)
                        {
                            String address = iterator.next();
                            if (address.compareTo(deviceAddress) == 0)
                            {
                                match = address;
                                break;
                            }
                        }

                        if (match != null)
                        {
                            connectedAddresses.remove(match);
                        }
                    }

                    // With no connections left, scanning restarts and bridgeReady is cleared, so
                    // the next LE_CONNECTED runs initNetwork again.
                    if (connections == 0)
                    {
                        meshService.setContinuousLeScanEnabled(true);
                        bridgeReady = false;
                    }

                    break;
                }
                case MeshService.MESSAGE_LE_DISCONNECT_COMPLETE:
                    // 连接失败
                    log("断开连接 -- 2");
                    break;

                case MeshService.MESSAGE_REQUEST_BT:
                {
                    // The result of this request comes back through onActivityResult, which binds
                    // the service on RESULT_OK.
                    requestEnableBluetooth();
                    break;
                }
                case MeshService.MESSAGE_DEVICE_DISCOVERED:
                    log("MESSAGE_DEVICE_DISCOVERED -- 2");
                    break;

                case MeshService.MESSAGE_PACKET_NOT_SENT:
                {
                    log(" = MESSAGE_PACKET_NOT_SENT-- " +  colorMode + timerMode + effectMode);
                    break;
                }
                default:
                    break;

            }
        }
    }


    // 初始化网络密码
    private void initNetwork()
    {
        // Bridge is connected
        bridgeReady = true;

        // Set the default passphrase if none exists
        if (configManager.getNetwork() == null || configManager.getNetwork().getPassPhrase() == null)
        {
            // bridgeReady is set first, so this runs once per connection session. A default
            // passphrase is saved only when there is no network or the network has no passphrase.
            saveNetwork("686868", false);
        }
    }


    /**
     * Ticks left before the next status query; onClick sets it to 5 and the ticker refills it to
     * 4.
     */
    private int countdown = 4;
    private int pairingStateValue = 0;

    /**
     * Each what 0 message is one tick. At countdown 1 the count shows foundDeviceIds' size, and if
     * that is zero scannedNames is also cleared. Below 1 the found list is emptied, the countdown
     * refilled, the mode flags cleared and an "E" query sent, so devices are re-added as they
     * reply. Trace from 4: ticks give 3, 2, 1 (display), then 0 (query).
     */
    private Handler tickHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Tick message - Process the timer value
            if (msg.what == 0)
            {
                countdown--;

                log(" thread.倒计时-time= "+countdown);

                if (countdown ==1)
                {
                    if(foundDeviceIds.size() != 0)
                    {
                        deviceCountText.setText(String.valueOf(foundDeviceIds.size()));
                    }
                    else
                    {
                        deviceCountText.setText(String.valueOf(foundDeviceIds.size()));
                        scannedNames.clear();
                    }
                }
                if (countdown <1)
                {
                    foundDeviceIds.clear();
                    log(pairingState +" =number thread time= "+countdown);
                    countdown = 4;

                    colorMode = false;
                    timerMode = false;
                    effectMode = false;
                    advanceSequence();
                    DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0, 0x1, Codec.hexToBytes(String.valueOf(sequence) + "E")[0], 0x0, 0x0, 0x0,0, 0x0}, false);
                }
            }
        }
    };

    /**
     * Runs a background thread that posts what 0 to tickHandler about once a second while
     * tickRunning is true. The handler, created with the activity, applies each tick on the
     * activity's thread. Only handleStatus calls this, guarded by started, so a single ticker
     * thread runs.
     */
    private void startTicker()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                while (tickRunning)
                {
                    try
                    {
                        Thread.sleep(1000);

                        // Send a tick command
                        tickHandler.sendEmptyMessage(0);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only printed; the loop keeps going while tickRunning is
                        // true.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    /**
     * Ensures handleStatus syncs the controls and starts the ticker only once.
     */
    private boolean started = false;
    /**
     * Set to 1 when a device answers or a bridge connects, and to 0 in handleStatus when none are
     * found; only the ticker's log line reads it.
     */
    private int pairingState = 0;
    /**
     * Most recent payload from any of the three data messages.
     */
    byte[] lastData;

    // 根据设备状态刷新界面，只在第一次收到状态时执行
    private void handleStatus(byte[] data) {

        // Called for every 10-byte block reply. Each time, if no devices are recorded, it resets
        // pairingState and resumes scanning. Only the first call sends an "E" query, starts the
        // ticker and maps the status onto the controls: byte 5 is the timer, byte 4 the colour
        // mask, byte 3 the effect (0 means off), and byte 6 the power state.
        if (foundDeviceIds.size() == 0) {
            pairingState = 0;
            meshService.setContinuousLeScanEnabled(true);
        }

        if (!started) {
            advanceSequence();
            DataModelApi.sendData(0x0, new byte[] { 0x3, 0x0, 0x0,0x1, Codec.hexToBytes(String.valueOf(sequence) + "E")[0], 0x0, 0x0, 0x0,0x0, 0x0}, false);

            startTicker();
            started = true;

            time2Btn.setSelected(false);
            time4Btn.setSelected(false);
            time6Btn.setSelected(false);
            time8Btn.setSelected(false);
            timeOffBtn.setSelected(false);

            // A timer value outside 0, 2, 4, 6 and 8 leaves every timer button cleared.
            switch (data[5]) {
                case 0:
                    timeOffBtn.setSelected(true);
                    break;
                case 2:
                    time2Btn.setSelected(true);
                    break;
                case 4:
                    time4Btn.setSelected(true);
                    break;
                case 6:
                    time6Btn.setSelected(true);
                    break;
                case 8:
                    time8Btn.setSelected(true);
                    break;
            }

            redBtn.setSelected(false);
            greenBtn.setSelected(false);
            blueBtn.setSelected(false);
            whiteBtn.setSelected(false);

            // Byte 4 uses the same mask as applyColor; for example, 6 is 2 + 4, so green and blue.
            // Flags are only set to true here, never cleared, and any value outside 1 to 15 leaves
            // all colours unselected.
            switch (data[4]) {
                case 1:
                    setLightImage(R.mipmap.r);
                    redBtn.setSelected(true); redOn = true;
                    break;
                case 2:
                    setLightImage(R.mipmap.g);
                    greenBtn.setSelected(true); greenOn = true;
                    break;
                case 3:
                    setLightImage(R.mipmap.rg);
                    redBtn.setSelected(true); redOn = true;
                    greenBtn.setSelected(true); greenOn = true;
                    break;
                case 4:
                    setLightImage(R.mipmap.b);
                    blueBtn.setSelected(true); blueOn = true;
                    break;
                case 5:
                    setLightImage(R.mipmap.rb);
                    redBtn.setSelected(true); redOn = true;
                    blueBtn.setSelected(true); blueOn = true;
                    break;
                case 6:
                    setLightImage(R.mipmap.gb);
                    greenBtn.setSelected(true); greenOn = true;
                    blueBtn.setSelected(true); blueOn = true;
                    break;
                case 7:
                    setLightImage(R.mipmap.rgb);
                    greenBtn.setSelected(true); greenOn = true;
                    blueBtn.setSelected(true); blueOn = true;
                    redBtn.setSelected(true); redOn = true;
                    break;
                case 8:
                    setLightImage(R.mipmap.w);
                    whiteBtn.setSelected(true); whiteOn = true;
                    break;
                case 9:
                    setLightImage(R.mipmap.rw);
                    redBtn.setSelected(true); redOn = true;
                    whiteBtn.setSelected(true); whiteOn = true;
                    break;
                case 10:
                    setLightImage(R.mipmap.gw);
                    whiteBtn.setSelected(true); whiteOn = true;
                    greenBtn.setSelected(true); greenOn = true;
                    break;
                case 11:
                    setLightImage(R.mipmap.rgw);
                    greenBtn.setSelected(true); greenOn = true;
                    whiteBtn.setSelected(true); whiteOn = true;
                    redBtn.setSelected(true); redOn = true;
                    break;
                case 12:
                    setLightImage(R.mipmap.bw);
                    blueBtn.setSelected(true); blueOn = true;
                    whiteBtn.setSelected(true); whiteOn = true;
                    break;
                case 13:
                    setLightImage(R.mipmap.rbw);
                    blueBtn.setSelected(true); blueOn = true;
                    whiteBtn.setSelected(true); whiteOn = true;
                    redBtn.setSelected(true); redOn = true;
                    break;
                case 14:
                    setLightImage(R.mipmap.gbw);
                    blueBtn.setSelected(true); blueOn = true;
                    whiteBtn.setSelected(true); whiteOn = true;
                    greenBtn.setSelected(true); greenOn = true;
                    break;
                case 15:
                    setLightImage(R.mipmap.rgbw);
                    blueBtn.setSelected(true); blueOn = true;
                    whiteBtn.setSelected(true); whiteOn = true;
                    greenBtn.setSelected(true); greenOn = true;
                    redBtn.setSelected(true); redOn = true;
                    break;
            }


            steadyBtn.setSelected(false);
            sparkleBtn.setSelected(false);
            glimmerBtn.setSelected(false);
            fadeBtn.setSelected(false);
            candleBtn.setSelected(false);
            fireworksBtn.setSelected(false);
            sulgeBtn.setSelected(false);
            showBtn.setSelected(false);

            // An effect of 0 means power off and locks the controls. Values 1 to 8 select that
            // effect and mark power on, but do not unlock the buttons; byte 6, handled next, does
            // that.
            switch (data[3]) {
                case 0:
                    powerOn = false;
                    onOffBtn.setSelected(false);
                    setButtonsEnabled(false);
                    break;
                case 1:
                    powerOn = true;
                    steadyBtn.setSelected(true);
                    onOffBtn.setSelected(true);
                    break;
                case 2:
                    powerOn = true;
                    sparkleBtn.setSelected(true);
                    onOffBtn.setSelected(true);
                    break;
                case 3:
                    powerOn = true;
                    glimmerBtn.setSelected(true);
                    onOffBtn.setSelected(true);
                    break;
                case 4:
                    powerOn = true;
                    fadeBtn.setSelected(true);
                    onOffBtn.setSelected(true);
                    break;
                case 5:
                    powerOn = true;
                    candleBtn.setSelected(true);
                    onOffBtn.setSelected(true);
                    break;
                case 6:
                    powerOn = true;
                    fireworksBtn.setSelected(true);
                    onOffBtn.setSelected(true);
                    break;
                case 7:
                    powerOn = true;
                    sulgeBtn.setSelected(true);
                    onOffBtn.setSelected(true);
                    break;
                case 8:
                    powerOn = true;
                    showBtn.setSelected(true);
                    onOffBtn.setSelected(true);
                    break;
            }

            // Byte 6 is applied last, so it decides the final power and lock state whatever byte 3
            // said. A value other than 0 or 1 leaves byte 3's result in place.
            switch (data[6]) {
                case 0:
                    setButtonsEnabled(false);
                    powerOn = false;
                    onOffBtn.setSelected(false);
                    break;
                case 1:
                    setButtonsEnabled(true);
                    powerOn = true;
                    onOffBtn.setSelected(true);
                    break;
            }
        }
    }

    // 点击手机返回键触发事件；
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back moves the task to the background instead of finishing the activity, so the service
        // binding and ticker keep running. Other keys go to the superclass.
        boolean result = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(true);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.app_main;
    }

}
