package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An Android <a href="http://developer.android.com/guide/components/services.html">service</a>
 * that provides the principal interface to a mesh network. <br>
 * <br>
 * Clients bind to the service through {@link LocalBinder} and receive mesh messages on the
 * handler set with {@link #setHandler(Handler)}.
 */
public final class MeshService extends Service {
    /**
     * Mesh message that indicates a timeout has occurred.
     * <ul>
     * <li> {@link #EXTRA_EXPECTED_MESSAGE} The type of message expected.
     * </ul>
     */
    public static final int MESSAGE_TIMEOUT = 201;

    /**
     * Mesh message that indicates a device ID has been read from a device.
     */
    public static final int MESSAGE_DEVICE_ID = 202;

    /**
     * Mesh message sent in response to a check on which models a device supports.
     */
    public static final int MESSAGE_CONFIG_MODELS = 203;

    /**
     * Mesh message received when the number of group IDs has been read.
     */
    public static final int MESSAGE_GROUP_NUM_GROUPIDS = 204;

    /**
     * Mesh message received when a model group ID has been read.
     */
    public static final int MESSAGE_GROUP_MODEL_GROUPID = 205;

    /**
     * Mesh message received when the bearer state has been read from the device.
     */
    public static final int MESSAGE_BEARER_STATE = 206;

    /**
     * Mesh message received when the firmware version has been read from the device.
     */
    public static final int MESSAGE_FIRMWARE_VERSION = 207;

    /**
     * Mesh message received when the light state has been read from the device.
     */
    public static final int MESSAGE_LIGHT_STATE = 208;

    /**
     * Mesh message received when the power state has been returned from the device.
     */
    public static final int MESSAGE_POWER_STATE = 209;

    /**
     * Mesh message received when device information has been read from the device.
     */
    public static final int MESSAGE_CONFIG_DEVICE_INFO = 210;

    /**
     * Mesh message received when a ping response has been read from the device.
     *
     * <ul>
     * <li>{@link #EXTRA_PING_DATA}
     * <li>{@link #EXTRA_PING_RSSI_AT_RX}
     * <li>{@link #EXTRA_PING_TTL_AT_RX}
     * </ul>
     */
    public static final int MESSAGE_PING_RESPONSE = 211;

    /**
     * Mesh message received when the attention state of a device has been read from the device.
     * <ul>
     * <li> {@link #EXTRA_ATTRACT_ATTENTION}
     * </ul>
     */
    public static final int MESSAGE_ATTENTION_STATE = 212;

    /**
     * Mesh message received to confirm data has been sent to the device.
     * <ul>
     * <li> {@link #EXTRA_DATA_SQN}
     * </ul>
     */
    public static final int MESSAGE_DATA_SENT = 213;

    /**
     * Mesh stream message data when in stream mode.
     */
    public static final int MESSAGE_RECEIVE_STREAM_DATA = 214;

    /**
     * Mesh message received when block data has been received.
     */
    public static final int MESSAGE_RECEIVE_BLOCK_DATA = 215;

    /**
     * Mesh message received at the end of stream data.
     */
    public static final int MESSAGE_RECEIVE_STREAM_DATA_END = 216;

    /**
     * Mesh message sent when the controller is in the association process with a device to be
     * associated.
     * <ul>
     * <li> {@link #EXTRA_UUIDHASH_31}
     * </ul>
     */
    public static final int MESSAGE_ASSOCIATING_DEVICE = 217;

    /**
     * Mesh message received when a sensor value has been read from the device.
     */
    public static final int MESSAGE_SENSOR_VALUE = 218;

    /**
     * Mesh message received when the sensor types a device supports have been read
     * from the device.
     */
    public static final int MESSAGE_SENSOR_TYPES = 219;

    /**
     * Mesh message received when the sensor state has been read from the device.
     */
    public static final int MESSAGE_SENSOR_STATE = 220;

    /**
     * Mesh message received when the actuator types have been returned from the device.
     */
    public static final int MESSAGE_ACTUATOR_TYPES = 221;

    /**
     * Mesh message received when an actuator value has been acknowledged by the device.
     */
    public static final int MESSAGE_ACTUATOR_VALUE_ACK = 222;

    /**
     * Mesh message received to indicate the battery state of a mesh device.
     */
    public static final int MESSAGE_BATTERY_STATE = 223;

    /**
     * Mesh message received to inform that the association in progress has been cancelled.
     */
    public static final int MESSAGE_ASSOCIATION_CANCELLED = 224;

    /**
     * Mesh message received to inform that a transaction has been cancelled.
     * <ul>
     * <li> {@link #EXTRA_MESH_REQUEST_ID} The request ID of the cancelled transaction.
     * </ul>
     */
    public static final int MESSAGE_TRANSACTION_CANCELLED = 225;

    /**
     * Indicates to the receiver that the transaction was not cancelled.
     * {@link #MESSAGE_TRANSACTION_CANCELLED}
     */
    public static final int MESSAGE_TRANSACTION_NOT_CANCELLED = 226;

    /**
     * Mesh message which indicates that a packet has not been transmitted.
     */
    public static final int MESSAGE_PACKET_NOT_SENT = 227;

    /**
     * The <code>Integer</code> argument from a mesh message which gives the type of message
     * expected, e.g. with {@link #MESSAGE_TIMEOUT}.
     */
    public static final String EXTRA_EXPECTED_MESSAGE = "EXPECTEDMESSAGE";

    /**
     * The <code>UUID</code> argument from a mesh message where a UUID is specified.
     */
    public static final String EXTRA_UUID = "UUID";

    public static final String EXTRA_SRC_DEVICE_ID = "SRC_DEVICEID";
    /**
     * The <code>Integer</code> device ID argument from a mesh message where the device ID is
     * specified.
     */
    public static final String EXTRA_DEVICE_ID = "DEVICEID";

    public static final String EXTRA_DEVICE_ADDRESS = "DEVICEADDRESS";

    /**
     * The <code>Integer</code> group  ID argument from a mesh message where the group ID is
     * specified.
     */
    public static final String EXTRA_GROUP_ID = "GROUPID";

    /**
     * The group index argument from a mesh message.
     */
    public static final String EXTRA_GROUP_INDEX = "GROUPINDEX";
    public static final String EXTRA_INDEX = "INDEX";
    public static final String EXTRA_NUM_GROUP_IDS = "NUMGROUPIDS";
    public static final String EXTRA_MODELS_BITMAP = "MODELSBITMAP";
    public static final String EXTRA_MODEL_NO = "MODELNO";
    public static final String EXTRA_BATTERY_LEVEL = "BATTERYLEVEL";
    public static final String EXTRA_NUM_CONNECTIONS = "NUMCONNECTIONS";

    /**
     * The TTL argument from a mesh message.
     */
    public static final String EXTRA_TTL = "TTL";

    /**
     * Boolean flag from a mesh message that indicates the state of the mesh bearer.
     */
    public static final String EXTRA_BEARER_ENABLED = "BEARERENABLED";

    /**
     * Boolean flag from a mesh message that indicates the state of the mesh relay.
     */
    public static final String EXTRA_RELAY_ENABLED = "RELAYENABLED";

    /**
     * Boolean flag from a mesh message that indicates the promiscuous state of the mesh relay.
     */
    public static final String EXTRA_PROMISCUOUS = "PROMISCUOUS";

    /**
     * Argument from a mesh message which describes which models are supported by the device
     * ({@link #MESSAGE_CONFIG_MODELS}).
     */
    public static final String EXTRA_SUPPORTS = "SUPPORTS";

    /**
     * The version major integer argument from a firmware response message received from the device.
     */
    public static final String EXTRA_VERSION_MAJOR = "FWVERMAJ";

    /**
     * The version minor integer argument from a firmware response message received from the device.
     */
    public static final String EXTRA_VERSION_MINOR = "FWVERMIN";

    /**
     * The shortname {@link String} argument from a mesh message when the device shortname has been
     * read from the device.
     */
    public static final String EXTRA_SHORTNAME = "SHORTNAME";

    /**
     * The PID information argument from a mesh message when the device PID information
     * has been read from the device.
     */
    public static final String EXTRA_PID_INFORMATION = "PIDINFORMATION";

    /**
     * The VID information argument from a mesh message when the device VID information
     * has been read from the device.
     */
    public static final String EXTRA_VID_INFORMATION = "VIDINFORMATION";

    /**
     * The types argument from a mesh message.
     */
    public static final String EXTRA_TYPES = "TYPES";

    /**
     * The device appearance argument from a mesh message when the device appearance
     * has been read from the device.
     */
    public static final String EXTRA_APPEARANCE = "APPEARANCE";

    /**
     * The argument which provides device information values in a response message.
     */
    public static final String EXTRA_DEVICE_INFORMATION = "DEVICEINFORMATION";

    /**
     * The argument which provides version values in a response message.
     */
    public static final String EXTRA_VERSION_INFORMATION = "VERSIONINFORMATION";

    /**
     * The argument from a device information read message where the type of
     * information requested is detailed.
     */
    public static final String EXTRA_DEVICE_INFO_TYPE = "DEVICEINFO";

    /**
     * The power state argument from a mesh message where the power state of the device
     * is specified.
     *
     * @see #MESSAGE_POWER_STATE
     */
    public static final String EXTRA_POWER_STATE = "POWERSTATE";

    /**
     * The battery state argument from a mesh message where the battery state of the device is
     * specified.
     *
     * @see #MESSAGE_BATTERY_STATE
     */
    public static final String EXTRA_BATTERY_STATE = "BATTERYSTATE";

    /**
     * The level argument from a mesh message where the level of the device is
     * specified.
     *
     * @see #MESSAGE_LIGHT_STATE
     */
    public static final String EXTRA_LEVEL = "LEVEL";

    /**
     * The red (r) argument from a mesh message where the red component of the device is
     * specified.
     *
     * @see #MESSAGE_LIGHT_STATE
     */
    public static final String EXTRA_R = "RED";

    /**
     * The green (g) argument from a mesh message where the green component of the device is
     * specified.
     *
     * @see #MESSAGE_LIGHT_STATE
     */
    public static final String EXTRA_G = "GREEN";

    /**
     * The blue (b) argument from a mesh message where the blue component of the device is
     * specified.
     *
     * @see #MESSAGE_LIGHT_STATE
     */
    public static final String EXTRA_B = "BLUE";

    /**
     * The colour temperature argument from a mesh message where the colour temperature of the
     * device is specified.
     *
     * @see #MESSAGE_LIGHT_STATE
     */
    public static final String EXTRA_COLOR_TEMP = "COLORTEMP";

    /**
     * The RSSI argument from a mesh message when the RSSI value is specified.
     */
    public static final String EXTRA_RSSI = "RSSI";

    public static final String EXTRA_PING_DATA = "PINGAB";
    public static final String EXTRA_PING_RSSI_AT_RX = "PINGRSSI";
    public static final String EXTRA_PING_TTL_AT_RX = "PINGTTL";

    /**
     * The <code>Integer</code> argument from a mesh message when the UUIDHash value is specified.
     */
    public static final String EXTRA_UUIDHASH_31 = "UUIDHASH31";
    /**
     * The <code>Long</code> argument from a mesh message when the UUIDHash value is specified.
     */
    public static final String EXTRA_UUIDHASH_64 = "UUIDHASH64";

    /**
     * The <code>Integer</code> argument from a mesh message when the MeshRequestId value is specified.
     */
    public static final String EXTRA_MESH_REQUEST_ID = "MESHREQUESTID";

    /**
     * The sensor values argument from a mesh message when sensor types and values are specified.
     */
    public static final String EXTRA_SENSOR_VALUES = "SENSORVALUES";

    /**
     * The type argument from a mesh message when the type value is specified.
     *
     * @see #MESSAGE_SENSOR_TYPES
     * @see #MESSAGE_SENSOR_STATE
     */
    public static final String EXTRA_TYPE = "TYPE";

    /**
     * The argument from a mesh message when the Sensor value is specified.
     */
    public static final String EXTRA_SENSOR_VALUE = "SENSORVALUE";

    /**
     * The argument from a mesh message when the Sensor value 1 is specified.
     */
    public static final String EXTRA_SENSOR_VALUE1 = "SENSORVALUE1";

    /**
     * The argument from a mesh message when the Sensor value 2 is specified.
     */
    public static final String EXTRA_SENSOR_VALUE2 = "SENSORVALUE2";

    /**
     * The argument from a mesh message when the Sensor context is specified.
     *
     * @see #MESSAGE_SENSOR_STATE
     */
    public static final String EXTRA_SENSOR_CONTEXT = "SENSORCONTEXT";

    /**
     * The argument from a mesh message when the Sensor period is specified.
     */
    public static final String EXTRA_SENSOR_PERIOD = "SENSORPERIOD";

    /**
     * The argument from a mesh message when the Sensor change state is specified.
     */
    public static final String EXTRA_SENSOR_CHANGE = "SENSORCHANGE";

    /**
     * The argument from a mesh message when the Sensor destination is specified.
     */
    public static final String EXTRA_SENSOR_DESTINATION = "SENSORDEST";

    /**
     * Boolean argument from a mesh message which gives the attention state of a device.
     */
    public static final String EXTRA_ATTRACT_ATTENTION = "ATTRACTATT";

    /**
     * Argument from a transaction request message giving the interval with which the query is
     * repeated.
     */
    public static final String EXTRA_REPEAT_INTERVAL = "REPEAT_INTERVAL";

    /**
     * The extra for mesh bundles which is progress information.
     */
    public static final String EXTRA_PROGRESS_INFORMATION = "PROGRESSINFO";

    /**
     * The extra for bundles that describes the message.
     */
    public static final String EXTRA_PROGRESS_MESSAGE = "PROGRESSMESSAGE";

    /**
     * The DATA extra in a MESSAGE_RECEIVE_STREAM_DATA broadcast the data packet
     */
    public static final String EXTRA_DATA = "DATA";

    /**
     * The DATA extra in a MESSAGE_RECEIVE_STREAM_DATA_END broadcast containing the length of data packet received
     */
    public static final String EXTRA_DATA_LENGTH = "DATALENGTH";

    /**
     * The DataSQN in MESSAGE_DATA_SENT broadcast
     */
    public static final String EXTRA_DATA_SQN = "DATASQN";

    /* ==================================================================================
              Permitted Message Types
       ================================================================================== */
    public static final int MESSAGE_LE_CONNECTED = 1;
    public static final int MESSAGE_LE_DISCONNECTED = 2;
    public static final int MESSAGE_LE_DISCONNECT_COMPLETE = 3;

    public static final int MESSAGE_DEVICE_APPEARANCE = 100;

    public static final int MESSAGE_INVALID = 0;
    public static final int MESSAGE_REQUEST_BT = 4;
    public static final int MESSAGE_BRIDGE_CONNECT_TIMEOUT = 5;

    public static final int MESSAGE_DEVICE_DISCOVERED = 101;
    public static final int MESSAGE_DEVICE_ASSOCIATED = 102;
    static final int MESSAGE_ASSOCIATING_ERROR = 103;

    public static final int MIN_DEVICE_ID = 0x0000;
    public static final int MIN_ASSIGNABLE_DEVICE_ID = 0x0001;
    public static final int MAX_DEVICE_ID = 0xffff;
    public static final int MIN_TTL =  0;
    public static final int MAX_TTL = 0xff;
    public static final int MIN_RETRIES =  0;
    public static final int MAX_RETRIES = 100;
    public static final int MIN_RESEND_INTERVAL_TIME_MS = 100;
    public static final int MAX_RESEND_INTERVAL_TIME_MS = 60000;

    /** The mesh's 16-bit UUID, least significant byte first, as adverts carry it. */
    private static final byte[] meshAdvertMarker = new byte[] { (byte) 0xf1, (byte) 0xfe };
    private final static HashMap<Character, Long> shortCodeValues;
    static {
        // The 32 characters map to 0..31, one 5-bit value each; the set omits letters and digits
        // that are easy to confuse.
        shortCodeValues = new HashMap<Character, Long>();

        shortCodeValues.put('B', 0L);
        shortCodeValues.put('b', 1L);
        shortCodeValues.put('C', 2L);
        shortCodeValues.put('D', 3L);
        shortCodeValues.put('d', 4L);
        shortCodeValues.put('F', 5L);
        shortCodeValues.put('f', 6L);
        shortCodeValues.put('G', 7L);
        shortCodeValues.put('g', 8L);
        shortCodeValues.put('H', 9L);
        shortCodeValues.put('h', 10L);
        shortCodeValues.put('K', 11L);
        shortCodeValues.put('L', 12L);
        shortCodeValues.put('M', 13L);
        shortCodeValues.put('m', 14L);
        shortCodeValues.put('N', 15L);
        shortCodeValues.put('n', 16L);
        shortCodeValues.put('P', 17L);
        shortCodeValues.put('p', 18L);
        shortCodeValues.put('R', 19L);
        shortCodeValues.put('r', 20L);
        shortCodeValues.put('T', 21L);
        shortCodeValues.put('t', 22L);
        shortCodeValues.put('U', 23L);
        shortCodeValues.put('V', 24L);
        shortCodeValues.put('W', 25L);
        shortCodeValues.put('X', 26L);
        shortCodeValues.put('4', 27L);
        shortCodeValues.put('5', 28L);
        shortCodeValues.put('6', 29L);
        shortCodeValues.put('8', 30L);
        shortCodeValues.put('9', 31L);

    }

    /*
        Mesh Service
     */
    private boolean continuousScanEnabled = false;
    private boolean discoveryFilterEnabled;

    private Handler handler;
    private final IBinder binder = new LocalBinder(); // external interface.
    private final ServiceHandler serviceHandler = new ServiceHandler(this);


    private HashSet<Integer> discoveredDeviceIds = new HashSet<Integer>();
    private AtomicBoolean associationInProgress = new AtomicBoolean(false);

    /**
     * A class for communicating with the {@link MeshService} through an
     * {@link android.os.IBinder}.
     */
    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    /**
     * The service handler deals with messages that are generated in the underlying Mesh API
     * before passing them to the application.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<MeshService> serviceRef;

        public ServiceHandler(MeshService service) {
            serviceRef = new WeakReference<MeshService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // The service is held weakly so a pending message does not keep a destroyed service
            // alive; get() returns null after collection, and the message is then dropped.
            MeshService service = serviceRef.get();
            if (service == null) {
                return;
            }

            // MESSAGE_DEVICE_ASSOCIATED falls through into default on purpose: it clears the
            // association flag and is then forwarded like any other message.
            switch (msg.what) {
                case MESSAGE_DEVICE_ASSOCIATED:
                    service.associationInProgress.set(false);
                default:
                    service.postToHandler(service.handler, msg.what, msg.getData());
                    break;

                // Only passed on to the application while the discovery filter is enabled.
                case MESSAGE_DEVICE_DISCOVERED:
                    // Discovered devices are dropped unless the filter is enabled.
                    if(service.discoveryFilterEnabled) {
                        service.postToHandler(service.handler, msg.what, msg.getData());
                    }
                    break;
                // Something has gone wrong - report the failure to associate.
                case MESSAGE_ASSOCIATING_ERROR:
                    service.associationInProgress.set(false);
                    Bundle errorMessage = new Bundle();
                    // The payload mirrors a timeout: the expected message is the association
                    // result, along with the device hash and request id.
                    errorMessage.putInt(MeshService.EXTRA_EXPECTED_MESSAGE, MeshService.MESSAGE_DEVICE_ASSOCIATED);
                    errorMessage.putInt(MeshService.EXTRA_UUIDHASH_31, msg.getData().getInt(MeshService.EXTRA_UUIDHASH_31));
                    errorMessage.putInt(MeshService.EXTRA_MESH_REQUEST_ID, msg.getData().getInt(MeshService.EXTRA_MESH_REQUEST_ID));

                    // The failure is reported to the application as a timeout.
                    service.postToHandler(service.handler, MeshService.MESSAGE_TIMEOUT, errorMessage);
                    break;
                // The cancellation is translated into the general transaction-cancelled message,
                // carrying only the request id.
                case MESSAGE_ASSOCIATION_CANCELLED:
                    service.associationInProgress.set(false);
                    Bundle associationCancelledMsg = new Bundle();
                    associationCancelledMsg.putInt(MeshService.EXTRA_MESH_REQUEST_ID, msg.getData().getInt(MeshService.EXTRA_MESH_REQUEST_ID));
                    service.postToHandler(service.handler, MeshService.MESSAGE_TRANSACTION_CANCELLED, associationCancelledMsg);
                    break;
            }
        }
    }

     /* ==================================================================================
                Life Cycle Messages
       ================================================================================== */

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop all connections.
        LeBearer.stop();

    }

    /* ==================================================================================
                Bridge Connections
       ================================================================================== */

    /**
     * Connect to a mesh bridge/proxy with a specified BluetoothDevice object.
     *
     * @param device The BluetoothDevice object for the bridge.
     * @throws IllegalArgumentException if device is null.
     */
    public void connectBridge(BluetoothDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("You must specify a BluetoothDevice object to connect to.");
        }
        startMeshComponents();
        LeBearer.connect(device);
    }

    /**
     * Connects automatically to a mesh bridge.
     *
     * @param deviceId The Mesh network device ID for the bridge.
     */
    public void autoConnect(int deviceId, long duration, long nodeHopDelay, int ttl) {
        startMeshComponents();
        LeBearer.autoConnect(deviceId, duration, nodeHopDelay, ttl);
    }

    /**
     * Disconnects any mesh bridges and devices from the current service.
     */
    public void disconnectBridge() {
        LeBearer.disconnect();
    }

    /**
     * Disconnects a specific mesh bridge or device from the service.
     *
     * @param address The MAC address of the bridge or device to disconnect from.
     */
    public void disconnectBridge(String address) {
        LeBearer.disconnect(address);
    }

    /**
     * Sets how mesh messages are received.
     *
     * @param notifications Whether to enable receiving mesh messages via GATT notifications.
     * @param scanning      Whether to enable scanning of mesh adverts.
     * @throws IllegalArgumentException if both are false.
     */
    public void setMeshListeningMode(boolean notifications, boolean scanning) {
        // At least one receive path must stay on, or no mesh messages could arrive.
        if (!notifications && !scanning) {
            throw new IllegalArgumentException("At least one of notifications or scanning must " +
                    "be enabled.");
        }
        LeBearer.setNotificationsEnabled(notifications);
        LeBearer.setScanningEnabled(scanning);
    }

    /* ==================================================================================
            Private Mesh Service Actions
       ================================================================================== */

    /**
     * Start the mesh components and register the service handler with them.
     */
    private void startMeshComponents() {
        // The order matters: sequence state is reset and the service handler registered with both
        // security layers before the bearer starts, so no early message is lost.
        SequenceSource.getInstance().reset();
        MaspSecurity.getInstance().registerHandler(serviceHandler);
        McpSecurity.getInstance().registerHandler(serviceHandler);

        // Start connections.
        LeBearer.start(this, this.handler);
    }


    /* ================================================================================================
            Permitted API Calls
       ================================================================================================ */

    /**
     * Sets the handler which receives MeshService messages.
     *
     * @param handler A handler for MeshService messages.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sets the callback for notifications about advertisements in range.<br>
     * For use with {@link #processMeshAdvert(BluetoothDevice, byte[], int)}
     *
     * @throws IllegalArgumentException if the callback is null.
     */
    public void setLeScanCallback(BluetoothAdapter.LeScanCallback leScanCallback) {
        if (leScanCallback == null) {
            throw new IllegalArgumentException("Scan callback cannot be null.");
        }
        LeBearer.setLeScanCallback(leScanCallback);
    }

    /**
     * Tests a scan record from an advertisement and passes it on if it relates to the Mesh.
     *
     * @param device     The Bluetooth device whose record this is.
     * @param scanRecord The scan record data payload.
     * @param rssi       RSSI value.
     * @return boolean   True if it is deemed to be a mesh advert.
     * @see #setLeScanCallback(BluetoothAdapter.LeScanCallback)
     */
    public boolean processMeshAdvert(BluetoothDevice device, byte[] scanRecord, int rssi) {
        byte[] payload;
        boolean isMeshAdvert = false;


        // Some null cases.
        if (device == null || scanRecord == null || scanRecord.length <= 0) {
            throw new IllegalArgumentException("Invalid scan record.");
        }

        // The time is taken once before parsing, so every advert delivered from this record shares
        // one timestamp.
        long scanTime = SystemClock.elapsedRealtimeNanos();

        // Each AD structure is a length byte followed by that many bytes, so i advances by length
        // + 1; Math.max keeps a negative length byte from moving i backwards.
        for (int i = 0; i < scanRecord.length; i += Math.max((scanRecord[i] + 1), 1)) {
            // A mesh advert is service data (type 0x16) whose first two data bytes match
            // meshAdvertMarker; a length above 3 guarantees at least one payload byte after type
            // and marker.
            if (scanRecord[i] > 3 && i + 3 < scanRecord.length
                    && scanRecord[i + 1] == (byte) 0x16
                    && scanRecord[i + 2] == meshAdvertMarker[0]
                    && scanRecord[i + 3] == meshAdvertMarker[1]) {

                // endIndex is one past the last byte of this structure, e.g. length 10 at i = 0
                // gives 11; an advertising packet holds at most 31 bytes, so a structure reaching
                // past that or past the record is ignored.
                int endIndex = (i + 1) + scanRecord[i];
                if (endIndex <= Math.min(31, scanRecord.length)) {
                    // The payload excludes the type byte and the two marker bytes, so a length of
                    // 10 yields 7 bytes copied from i + 4.
                    payload = new byte[scanRecord[i] - 3];
                    System.arraycopy(scanRecord, i + 4, payload, 0, payload.length);
                    LeBearer.deliverAdvert(payload, rssi);
                    isMeshAdvert = true;
                }
                // The loop stops at the first structure that carries the marker, even when its
                // length check fails and nothing is delivered.
                break;
                // An advert listing the mesh service UUID.
            } else if ((scanRecord[i] > 2 && i + 3 < scanRecord.length
                    && scanRecord[i + 1] == 0x03 && scanRecord[i + 2] == meshAdvertMarker[0]
                    && scanRecord[i + 3] == meshAdvertMarker[1])){
                LeBearer.deliverScannedAdvert(new ScannedAdvert(device, scanRecord, rssi, scanTime));
                isMeshAdvert = true;
                break;
            } else if (scanRecord[i] == 0) {
                break;
            }
        }
        return isMeshAdvert;
    }

    /**
     * Enables or disables continuous LE scanning.
     */
    public void setContinuousLeScanEnabled(boolean enable) {
        // A disable request is passed on only when scanning is believed enabled; the stored state
        // is whatever LeBearer reports back.
        if (enable || this.continuousScanEnabled) {
            this.continuousScanEnabled = LeBearer.setContinuousScan(enable);
        }
    }

    /**
     * Explicitly sets the next device ID to be used to a specified value.
     *
     * @param nextDeviceId The next device ID to use. This should be a value between
     *                     {@link #MIN_ASSIGNABLE_DEVICE_ID} and {@link #MAX_DEVICE_ID}.
     */
    public void setNextDeviceId(int nextDeviceId) {
        if (nextDeviceId < MIN_ASSIGNABLE_DEVICE_ID || nextDeviceId > MAX_DEVICE_ID) {
            throw new IllegalArgumentException(String.format("Device id out of range. Must be " +
                            "between 0x%4x and 0x%4x.", MIN_ASSIGNABLE_DEVICE_ID, MAX_DEVICE_ID));
        }

        McpSecurity.getInstance().setNextDeviceId(nextDeviceId);
    }

    /**
     * Sets the state of the device discovery filter. Discovered devices are only passed to the
     * handler while this is enabled.
     *
     * @param discoveryFilterEnabled whether to enable the discovery filter.
     */
    public void setDeviceDiscoveryFilterEnabled(boolean discoveryFilterEnabled) {
        // Only a real change reaches LeBearer; disabling also forgets the set of discovered ids.
        if(this.discoveryFilterEnabled != discoveryFilterEnabled) {
            if (!discoveryFilterEnabled) {
                LeBearer.setDiscoveryFilter(false);
                discoveredDeviceIds.clear();
            } else {
                LeBearer.setDiscoveryFilter(true);
            }
            this.discoveryFilterEnabled = discoveryFilterEnabled;
        }
    }

    /**
     * Initiates the process of associating a device with the controller. Only one association
     * may be in progress at a time.
     *
     * @param uuidHash31 The 31-bit UUID hash of the device to associate.
     * @param authorizationCode The authorization code of the device.
     * @param authorised Whether the association checks the authorization code.
     * @return The mesh request ID of the request.
     * @throws AssociationFailedException if an association is already in progress.
     */
    public int associateDevice(int uuidHash31, long authorizationCode, boolean authorised) {
        validateHash31(uuidHash31);
        // getAndSet makes the check and the claim one atomic step, so two concurrent calls cannot
        // both start an association; the flag is cleared only by the handler's associated, error
        // or cancelled messages.
        if(associationInProgress.getAndSet(true)){
            throw new AssociationFailedException("Association already in progress. Parallel " +
                    "association disabled");
        }
        return MaspSecurity.getInstance().sendAssociationRequest(uuidHash31, authorizationCode, authorised);
    }

    /**
     * Tells a device that is not yet associated whether attention should be drawn to it or not.
     *
     * @param uuidHash31       The 31-bit UUID hash of the target device.
     * @param attractAttention Whether the device should attract attention.
     * @throws IllegalArgumentException if the hash is not 31 bits.
     */
    public void setAttentionPreAssociation(int uuidHash31, boolean attractAttention, int message) {
        validateHash31(uuidHash31);
        MaspSecurity.getInstance().sendAuthorisationUpdate(uuidHash31, attractAttention, message);
    }

    /**
     * Computes the device hash for a device UUID.
     *
     * @param uuid     The UUID which we wish to get the hash for.
     * @return Integer The device hash code.
     * @throws IllegalArgumentException If <code>uuid</code> is null.
     * @see #associateDevice(int, long, boolean)
     */
    public static int getDeviceHashFromUuid(UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("UUID cannot be null.");
        }

        byte[] uuidBytes = new byte[16];

        // The UUID is written as 16 bytes, most significant half first, before mixing and hashing.
        ByteCodec.writeLong(uuid.getMostSignificantBits(), uuidBytes, 0, 8,
                false);
        ByteCodec.writeLong(uuid.getLeastSignificantBits(), uuidBytes,
                8, 8, false);
        ByteCodec.mixBytes(uuidBytes);

        return KeyHasher.hash(uuidBytes, false);
    }

    public static int getDeviceHashFromShortcode(String shortCode) {
        // The mask clears bit 31 so the result always passes validateHash31.
        return (int) (parseShortCode(shortCode).deviceHash & 0x7FFFFFFF);
    }

    public static long getAuthorizationCode(String shortCode) {
        return parseShortCode(shortCode).authorizationCode;
    }

    /**
     * Changes the network passphrase used by this controller.
     *
     * @param networkPassPhrase The pass phrase to use.
     * @throws IllegalArgumentException If <code>networkPassPhrase</code> is null or empty.
     */
    public void setNetworkPassPhrase(String networkPassPhrase) {
        if (networkPassPhrase == null || networkPassPhrase.length() == 0) {
            throw new IllegalArgumentException("Invalid pass phrase.");
        }

        // The pass phrase is not stored; only the derived network key changes.
        KeyHasher.deriveNetworkKey("NETKEY", networkPassPhrase, "\0MCP");
    }

    /**
     * Sets the interval for the resend timer.
     * <br>
     * <br>
     * <b>Min: </b>{@value #MIN_RESEND_INTERVAL_TIME_MS}<br>
     * <b>Max: </b>{@value #MAX_RESEND_INTERVAL_TIME_MS}
     *
     * @param millisecondsInterval The time in milliseconds before a packet will be resent.
     * @throws IllegalArgumentException if <code>millisecondsInterval</code> is not between
     *                                  {@value #MIN_RESEND_INTERVAL_TIME_MS}
     *                                  and
     *                                  {@value #MAX_RESEND_INTERVAL_TIME_MS}
     */
    public void setResendInterval(long millisecondsInterval) {
        if (millisecondsInterval < MIN_RESEND_INTERVAL_TIME_MS ||
                millisecondsInterval > MAX_RESEND_INTERVAL_TIME_MS) {
            throw new IllegalArgumentException("Time out value must be between " +
                    MIN_RESEND_INTERVAL_TIME_MS + " and " + MAX_RESEND_INTERVAL_TIME_MS + " ms.");
        }
        SequenceSource.getInstance().setResendInterval(millisecondsInterval);
    }

    /**
     * Sets the unicast address for this controller.<br>
     * <br>
     * <b>Min:</b> {@link #MIN_ASSIGNABLE_DEVICE_ID}<br>
     * <b>Max:</b> {@link #MAX_DEVICE_ID}
     *
     * @param deviceId Controller unicast address to assign.
     */
    public void setControllerAddress(int deviceId) {
        if (deviceId < MIN_ASSIGNABLE_DEVICE_ID || deviceId > MAX_DEVICE_ID) {
            throw new IllegalArgumentException(String.format("Device id out of range. Must be " +
                    "between 0x%4x and 0x%4x.", MIN_ASSIGNABLE_DEVICE_ID, MAX_DEVICE_ID));
        }
        // Masking with ~0 keeps every bit; the cast to short means ids above 0x7fff are stored as
        // negative shorts.
        McpSecurity.getInstance().setLocalAddress((short) (deviceId & ~0x0000));
    }

    /**
     * @return the current address assigned to the controller.
     */
    public short getControllerAddress() {
        return McpSecurity.getInstance().getLocalAddress();
    }

    /**
     * Sets the number of retries used when sending a packet.<br>
     * <br>
     * <b>Min: </b>{@link #MIN_RETRIES}<br>
     * <b>Max: </b>{@link #MAX_RETRIES}
     *
     * @param retries Number of retries.
     * @throws IllegalArgumentException if <code>retries</code> is not between {@value #MIN_RETRIES} and
     *                            {@value #MAX_RETRIES}
     */
    public void setRetryCount(int retries) {
        if (retries < MIN_RETRIES || retries > MAX_RETRIES) {
            throw new IllegalArgumentException(String.format("Number of retries must be between" +
                    " %d and %d.", MIN_RETRIES, MAX_RETRIES));
        }
        SequenceSource.getInstance().setRetryLimit(retries);
    }

    /**
     * Sets the default TTL to be used with mesh messages.
     * <br>
     * <br>
     * <b>Min: </b>{@value #MIN_TTL}<br>
     * <b>Max: </b>{@value #MAX_TTL}
     *
     * @param ttl The default TTL value to use with mesh messages.
     * @throws IllegalArgumentException if <code>ttl</code> is not between zero and 0xff.
     */
    public void setTTL(int ttl) {
        if (ttl < MIN_TTL || ttl > MAX_TTL) {
            throw new IllegalArgumentException(String.format("TTL should be in the range %d to %d",
                    MIN_TTL, MAX_TTL));
        }

        SequenceSource.getInstance().setTtl(ttl);
    }

    /**
     * Returns the currently set TTL value.
     */
    public int getTTL() {
        return SequenceSource.getInstance().getTtl();
    }

    /**
     * Cancels a transaction that is in progress.
     *
     * @param requestId The requestId of the request to cancel.
     */
    public void cancelTransaction(int requestId) {
        stopTransaction(requestId, false);
    }

    /**
     * Cancels a transaction that is in progress, with the cancel flag set.
     *
     * @param transactionId The requestId of the request to cancel.
     */
    public void killTransaction(int transactionId) {
        stopTransaction(transactionId, true);
    }

    /**
     * Cancels a transaction that is in progress.
     *
     * @param transactionId The requestId of the request to cancel.
     */
    private void stopTransaction(int transactionId, boolean assertAllowCancel) {
        // The id is first tried as a model transaction; only if that cancel reports false is it
        // treated as an association request.
        if (!McpSecurity.getInstance().cancelMcpTransaction(transactionId, assertAllowCancel)) {
            // Otherwise it may be a pending association request.
            MaspSecurity.getInstance().cancelPendingAuth(transactionId, assertAllowCancel);
        }
    }

    /* ================================================================================================
            Utility Methods
       ================================================================================================ */

    /**
     * Utility method to check that a hash31 value is 31 bits and throw an exception if not.
     */
    static void validateHash31(int hash31) {
        // The sign bit must be clear; any negative int is rejected.
        if ((hash31 & 0x80000000) != 0) {
            throw new IllegalArgumentException("Invalid UUID hash - should only be 31-bits.");
        }
    }

    /**
     * Utility method to check that a device id is valid.
     */
    static void validateDeviceId(int deviceId) {
        if (deviceId < MIN_DEVICE_ID || deviceId > MAX_DEVICE_ID) {
            throw new IllegalArgumentException(String.format("Device id out of range. Must be " +
                    "between 0x%4x and 0x%4x.", MIN_DEVICE_ID, MAX_DEVICE_ID));
        }
    }


    /**
     * Posts a Message to the specified target and also adds the extras bundle.
     *
     * @param target The target for the Message.
     * @param id     The Message id.
     * @param data   A Bundle of String/Object pairs to pass as additional data.
     */
    private void postToHandler(Handler target, int id, Bundle data) {
        if (target != null) {
            // Message.obtain reuses a pooled message; with no handler set, the message is silently
            // dropped.
            Message msg = Message.obtain(target, id);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /* ================================================================================================
            Private Utility Classes and Methods
       ================================================================================================ */

        /*
          Decodes a 24 character short code. Every fifth character is a separator; each of the
          other 20 characters carries a 5 bit value. The values must add up to a multiple of 32.
          The 31-bit device hash and the authorization code are taken from these values.
       */

    private static ShortCode parseShortCode(String shortCode) {
        if (shortCode == null || shortCode.length() != 24) {
            throw new IllegalArgumentException("Short code is not valid.");
        }

        ShortCode result = new ShortCode();
        long[] groups = new long[20];
        int group_count = 0;

        // Parse out each character in the short code. At the same time,
        // add up all the groups. The checksum is valid only if the total is a
        // multiple of 32.
        long checksum = 0;
        for (int i = 0; i < shortCode.length(); i++) {
            // Positions 4, 9, 14 and 19 (every fifth character) are separators and are skipped
            // unchecked, leaving exactly 20 values in groups.
            if ((i + 1) % 5 != 0) {
                Long value = shortCodeValues.get(shortCode.charAt(i));
                // Any character outside the table, including a lowercase form with no entry,
                // rejects the whole code.
                if (value == null) {
                    throw new IllegalArgumentException("Short code is not valid.");
                }
                checksum += value;
                groups[group_count++] = value;
            }
        }
        // Example: values summing to 64 pass and 65 fail; a single changed character shifts the
        // sum by less than 32 and so is always caught.
        if (checksum % 32 != 0) {
            throw new IllegalArgumentException("Short code is not valid - checksum check failed.");
        }

        // The device hash is built from groups 0 to 6, the authorization code from groups 6 to 18.
        result.deviceHash = (((groups[0] & 0x1F) << 26) | ((groups[1] & 0x1F) << 21) |
                ((groups[2] & 0x1F) << 16) | ((groups[3] & 0x1F) << 11) |
                ((groups[4] & 0x1F) << 6) | ((groups[5] & 0x1F) << 1) |
                ((groups[6] & 0x10) >> 4));
        // Group 6 contributes its low 4 bits as bits 63..60, so it is split between the hash and
        // the code; groups 7 to 18 fill the remaining 60 bits. Group 19 is used only in the
        // checksum.
        result.authorizationCode = (((groups[6] & 0x00F) << 60) | ((groups[7] & 0x1F) << 55) |
                ((groups[8] & 0x1F) << 50) | ((groups[9] & 0x1F) << 45) |
                ((groups[10] & 0x1F) << 40) | ((groups[11] & 0x1F) << 35) |
                ((groups[12] & 0x1F) << 30) | ((groups[13] & 0x1F) << 25) |
                ((groups[14] & 0x1F) << 20) | ((groups[15] & 0x1F) << 15) |
                ((groups[16] & 0x1F) << 10) | ((groups[17] & 0x1F) << 5) |
                (groups[18] & 0x1F));

        return result;
    }

    /**
     * Value class that handles the transfer of short code information around the private part
     * of the API.
     */
    private static class ShortCode {
        public long deviceHash;
        public long authorizationCode;
    }

}
