/*
 * STAND-IN: plays the mesh bridge and the lights behind it under Robolectric's Bluetooth shadows,
 * in place of real "LA1" lights. It is no part of the app.
 */
package com.calterex.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in lights: each one advertises, takes GATT connections as a bridge, reads what is written
 * to it with the network key of its pass phrase, relays it to every light, and answers from each
 * light's state. Lights that are not yet associated announce their UUID and can be associated.
 */
public class MeshStandIn
{
    private static final String SHORT_CODE_CHARS = "BbCDdFfGgHhKLMmNnPpRrTtUVWX45689";

    private final byte[] key;
    private final List<Light> lights = new ArrayList<Light>();
    private final List<Link> links = new ArrayList<Link>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int sequence;
    private boolean advertising;

    /** One light: its show state (AppMain's commands) and its model state. */
    public class Light
    {
        public final String name;
        public final BluetoothDevice device;
        public final UUID uuid;
        public final long authCode;
        /** Its mesh address; -1 until it is associated. */
        public int deviceId;
        public int rssi = -60;
        /** The TTL that its own packets start with. */
        public int ttl = 50;

        public int power = 1; // PowerModelApi.PowerState ordinal
        public int effect = 1;
        public int colours = 8;
        public int timer;
        public int level = 255, red = 255, green = 255, blue = 255, colorTemp = 4000;
        public boolean attention;
        public int relay = 1, bearer = 1, promiscuous;
        public boolean updateRequired;
        public int batteryLevel = 87, batteryState;
        public int firmwareMajor = 2, firmwareMinor = 7;
        public long modelLow = 0x1b3b36L, modelHigh, versionIds = 0x0001000200030004L, appearance = 0x07c0;
        /** The last byte of its light state: what the light supports. */
        public int supports = 0x0f;
        public byte[] lastData;
        /** The source address of the last mesh control packet that it took. */
        public int lastSource;
        /** AppMain's 10-byte commands as they arrived. */
        public final List<byte[]> commands = new ArrayList<byte[]>();
        public byte[] stream;
        public final Map<Integer, byte[]> values = new TreeMap<Integer, byte[]>();
        public final Map<Integer, Integer> repeatIntervals = new HashMap<Integer, Integer>();
        public final int[][] groups = new int[256][4];
        private final ByteArrayOutputStream incomingStream = new ByteArrayOutputStream();

        Light(String name, String address, int deviceId, UUID uuid, long authCode)
        {
            this.name = name;
            this.deviceId = deviceId;
            this.uuid = uuid;
            this.authCode = authCode;
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName(name);
            values.put(1, new byte[] { (byte) 215, 0 }); // internal air temperature, in 1/10 degrees
            values.put(3, new byte[] { (byte) 200, 0 }); // desired air temperature
        }

        public boolean isOn()
        {
            return power == 1 || power == 3;
        }

        /** The 31-bit hash that the controller computes of this light's UUID. */
        public int uuidHash()
        {
            byte[] bytes = new byte[16];
            ByteCodec.writeLong(uuid.getLeastSignificantBits(), bytes, 0, 8, true);
            ByteCodec.writeLong(uuid.getMostSignificantBits(), bytes, 8, 8, true);
            return KeyHasher.hash(bytes, false);
        }

        /** The short code printed on the light: its UUID hash and authorisation code. */
        public String shortCode()
        {
            long hash = uuidHash();
            long[] groups = new long[20];
            for (int i = 0; i < 6; i++)
                groups[i] = (hash >> (26 - 5 * i)) & 0x1f;
            groups[6] = ((hash & 1) << 4) | ((authCode >>> 60) & 0xf);
            for (int i = 7; i < 19; i++)
                groups[i] = (authCode >>> (55 - 5 * (i - 7))) & 0x1f;
            long sum = 0;
            for (int i = 0; i < 19; i++)
                sum += groups[i];
            groups[19] = (32 - sum % 32) % 32;
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 20; i++)
            {
                code.append(SHORT_CODE_CHARS.charAt((int) groups[i]));
                if (i % 4 == 3 && i < 19)
                    code.append('-');
            }
            return code.toString();
        }

        boolean addressed(int destination)
        {
            if (deviceId < 0)
                return false;
            if (destination == 0 || destination == deviceId)
                return true;
            for (int[] model : groups)
                for (int group : model)
                    if (group != 0 && group == destination)
                        return true;
            return false;
        }

        /** Sends data to the controller unasked: a stream, or a block of at most 10 bytes. */
        public void sendData(byte[] data, boolean asStream)
        {
            if (links.isEmpty())
                return;
            Link link = links.get(0);
            if (!asStream)
            {
                link.notifyFrame(mcpFrame(this, 0x8000, new Body(0x73).bytes(data).toArray()));
                return;
            }
            for (int offset = 0; offset < data.length; offset += 8)
            {
                int length = Math.min(8, data.length - offset);
                Body body = new Body(offset + length == data.length ? 0x71 : 0x70).le(offset, 2)
                        .bytes(Arrays.copyOfRange(data, offset, offset + length));
                link.notifyFrame(mcpFrame(this, 0x8000, body.toArray()));
            }
        }

        /** Takes a mesh control packet; returns the answer's bytes from the opcode on, or null. */
        byte[] handle(byte[] p, int ttl)
        {
            int op = p[7] & 0xff;
            int sub = p.length > 8 ? p[8] & 0xff : 0;
            byte tid = p[p.length - 1];
            lastSource = read(p, 3, 2);
            switch (op)
            {
                case 0x73: return showCommand(Arrays.copyOfRange(p, 8, p.length));
                case 0x70:
                case 0x71:
                {
                    int offset = read(p, 8, 2);
                    if (offset == 0)
                        incomingStream.reset();
                    incomingStream.write(p, 10, p.length - 10);
                    if (op == 0x70)
                        return null;
                    stream = incomingStream.toByteArray();
                    return new Body(0x72).le(stream.length, 2).toArray();
                }
                case 0x8a:
                    if (sub == 0 || sub == 1)
                        level = p[9] & 0xff;
                    else if (sub == 2 || sub == 3)
                    {
                        level = p[9] & 0xff;
                        red = p[10] & 0xff;
                        green = p[11] & 0xff;
                        blue = p[12] & 0xff;
                    }
                    else if (sub == 6)
                        colorTemp = read(p, 9, 2);
                    if (sub == 0 || sub == 2)
                        return null;
                    return new Body(0x8a).b(0x08).b(power).b(level).b(red).b(green).b(blue).le(colorTemp, 2).b(supports).b(tid).toArray();
                case 0x89:
                    if (sub == 0 || sub == 1)
                        power = p[9];
                    return sub == 0 ? null : new Body(0x89).b(0x05).b(power).b(tid).toArray();
                case 0x84:
                    attention = p[9] != 0;
                    return new Body(0x84).b(0x01).b(attention ? 1 : 0).b(tid).toArray();
                case 0x83:
                    return new Body(0x83).b(0x01).b(batteryLevel).b(batteryState).b(tid).toArray();
                case 0x81:
                    if (sub == 0)
                    {
                        relay = read(p, 9, 2);
                        bearer = read(p, 11, 2);
                        promiscuous = read(p, 13, 2);
                    }
                    return new Body(0x81).b(0x02).le(relay, 2).le(bearer, 2).le(promiscuous, 2).b(tid).toArray();
                case 0x82:
                    return new Body(0x82).b(0x01).bytes(Arrays.copyOfRange(p, 9, 13)).b(ttl).b(rssi).toArray();
                case 0x0b:
                {
                    long[] info = { uuid.getLeastSignificantBits(), uuid.getMostSignificantBits(), modelLow, modelHigh,
                            versionIds, appearance, values.size() };
                    return new Body(0x0c).b(sub).le(info[Math.min(sub, info.length - 1)], 8).b(tid).toArray();
                }
                case 0x04:
                    power = 1;
                    effect = 1;
                    colours = 8;
                    timer = 0;
                    for (int[] model : groups)
                        Arrays.fill(model, 0);
                    return null;
                case 0x78:
                    return new Body(0x79).le(firmwareMajor, 2).le(firmwareMinor, 2).b(tid).toArray();
                case 0x7a:
                    updateRequired = true;
                    return null;
                case 0x0d:
                    return new Body(0x0e).b(sub).b(groups[sub].length).b(tid).toArray();
                case 0x0f:
                    groups[sub][p[9] & 0x3] = read(p, 11, 2);
                    return new Body(0x11).b(sub).b(p[9]).b(p[10]).le(groups[sub][p[9] & 0x3], 2).b(tid).toArray();
                case 0x10:
                    return new Body(0x11).b(sub).b(p[9]).b(0).le(groups[sub][p[9] & 0x3], 2).b(tid).toArray();
                case 0x20:
                case 0x30:
                {
                    Body types = new Body(op + 1);
                    for (int type : values.keySet())
                        if (type >= read(p, 8, 2))
                            types.le(type, 2);
                    return types.b(tid).toArray();
                }
                case 0x22:
                    repeatIntervals.put(read(p, 8, 2), p[10] & 0xff);
                    // falls through: the answer is the state
                case 0x23:
                {
                    Integer interval = repeatIntervals.get(read(p, 8, 2));
                    return new Body(0x24).le(read(p, 8, 2), 2).b(interval == null ? 0 : interval).b(tid).toArray();
                }
                case 0x25:
                case 0x26:
                case 0x27:
                {
                    // Sensor values here are two bytes each
                    Body answer = new Body(0x28);
                    int end = op == 0x26 ? p.length : p.length - 1;
                    for (int i = 8; i + 2 <= end; i += op == 0x27 ? 2 : 4)
                    {
                        int type = read(p, i, 2);
                        if (op != 0x27)
                            values.put(type, Arrays.copyOfRange(p, i + 2, i + 4));
                        byte[] value = values.containsKey(type) ? values.get(type) : new byte[2];
                        answer.le(type, 2).bytes(value);
                    }
                    return op == 0x26 ? null : answer.b(tid).toArray();
                }
                case 0x32:
                case 0x33:
                {
                    int end = op == 0x32 ? p.length : p.length - 1;
                    values.put(read(p, 8, 2), Arrays.copyOfRange(p, 10, end));
                    return op == 0x32 ? null : new Body(0x34).le(read(p, 8, 2), 2).b(tid).toArray();
                }
                default:
                    return null;
            }
        }

        /** AppMain's 10-byte commands: [3, 0, 0, 1, marker, a, b, 0, 0, 0], the marker's low digit saying which. */
        private byte[] showCommand(byte[] d)
        {
            lastData = d;
            if (d.length != 10 || d[0] != 3 || d[3] != 1)
                return null;
            commands.add(d);
            int marker = d[4] & 0xff;
            switch (marker & 0x0f)
            {
                case 0x2:
                    return status((marker & 0xf0) | 0x1);
                case 0xe:
                    return status(marker);
                case 0x3:
                    if (d[5] == 0)
                        power = 0;
                    else if ((d[5] & 0xff) == 0xff)
                        power = 1;
                    else
                        effect = d[5];
                    return null;
                case 0x4:
                    colours = d[5];
                    return null;
                case 0x5:
                    timer = d[6];
                    return null;
                default:
                    return null;
            }
        }

        private byte[] status(int marker)
        {
            return new Body(0x73).b(3).b(0).b(marker).b(isOn() ? effect : 0).b(colours).b(timer).b(isOn() ? 1 : 0)
                    .b(0).b(0).b(0).toArray();
        }

        @Override
        public String toString()
        {
            return String.format("%s id=%s power=%s effect=%d colours=%s timer=%d level=%d rgb=%d,%d,%d",
                    name, deviceId < 0 ? "none" : String.format("0x%04x", deviceId), isOn() ? "on" : "off", effect,
                    colourNames(colours), timer, level, red, green, blue);
        }
    }

    public static String colourNames(int mask)
    {
        StringBuilder names = new StringBuilder();
        String[] colour = { "red", "green", "blue", "white" };
        for (int i = 0; i < 4; i++)
            if ((mask & (1 << i)) != 0)
                names.append(names.length() == 0 ? "" : "+").append(colour[i]);
        return names.length() == 0 ? "none" : names.toString();
    }

    /** An answer's bytes from the opcode on. */
    static final class Body
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body()
        {
        }

        Body(int opcode)
        {
            out.write(opcode);
        }

        Body b(int value)
        {
            out.write(value);
            return this;
        }

        Body le(long value, int length)
        {
            for (int i = 0; i < length; i++)
                out.write((int) (value >>> (8 * i)));
            return this;
        }

        Body bytes(byte[] data)
        {
            out.write(data, 0, data.length);
            return this;
        }

        byte[] toArray()
        {
            return out.toByteArray();
        }
    }

    /** A GATT connection from the controller to one light acting as bridge. */
    private class Link extends BluetoothGattCallback
    {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattCallback app;
        private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattCallback app)
        {
            this.gatt = gatt;
            this.characteristic = characteristic;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED)
                links.remove(this);
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
        {
            byte[] piece = c.getValue();
            incoming.write(piece, 1, piece.length - 1);
            if (piece[0] == 0)
            {
                final byte[] frame = incoming.toByteArray();
                incoming.reset();
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        receive(frame, Link.this);
                    }
                });
            }
            app.onCharacteristicWrite(gatt, c, status);
        }

        void notifyFrame(byte[] frame)
        {
            for (int offset = 0; offset < frame.length; offset += LeBearer.PIECE_SIZE - 1)
            {
                int length = Math.min(LeBearer.PIECE_SIZE - 1, frame.length - offset);
                byte[] piece = new byte[length + 1];
                piece[0] = (byte) (offset + length < frame.length ? 1 : 0);
                System.arraycopy(frame, offset, piece, 1, length);
                characteristic.setValue(piece);
                app.onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    public MeshStandIn(String passPhrase)
    {
        String keyName = "STANDIN " + passPhrase;
        KeyHasher.deriveNetworkKey(keyName, passPhrase, "\0MCP");
        key = JniMesh.getKey(keyName);
    }

    /** Adds an associated light, which advertises as a bridge. */
    public Light addLight(String name, String address, int deviceId)
    {
        return add(new Light(name, address, deviceId, UUID.nameUUIDFromBytes(name.getBytes()), 0));
    }

    /** Adds a light that is not yet associated and announces its UUID. */
    public Light addNewDevice(String name, String address, UUID uuid, long authCode)
    {
        return add(new Light(name, address, -1, uuid, authCode));
    }

    private Light add(final Light light)
    {
        lights.add(light);
        shadowOf(light.device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor()
        {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt)
            {
                accept(light, gatt);
            }
        });
        return light;
    }

    public List<Light> getLights()
    {
        return lights;
    }

    /** Starts advertising every light once a second, to the scan callbacks that Android holds. */
    public void start()
    {
        advertising = true;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!advertising)
                    return;
                for (Light light : lights)
                    advertise(light);
                handler.postDelayed(this, 1000);
            }
        });
    }

    public void stop()
    {
        advertising = false;
    }

    /** Gives one advert of the light to every scan callback. */
    public void advertise(Light light)
    {
        byte[] record = light.deviceId >= 0 ? bridgeAdvert(light) : announcementAdvert(light);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(light.device, light.rssi, record);
    }

    /** Flags, the mesh service in the 16-bit service list, and the name. */
    static byte[] bridgeAdvert(Light light)
    {
        byte[] name = light.name.getBytes();
        Body record = new Body(2).b(0x01).b(0x06).b(3).b(0x03).b(0xf1).b(0xfe).b(name.length + 1).b(0x09).bytes(name);
        return record.toArray();
    }

    /** Flags, then mesh service data holding the association packet that announces the UUID. */
    static byte[] announcementAdvert(Light light)
    {
        byte[] packet = new byte[17];
        packet[0] = 0x01;
        ByteCodec.writeLong(light.uuid.getMostSignificantBits(), packet, 1, 8, false);
        ByteCodec.writeLong(light.uuid.getLeastSignificantBits(), packet, 9, 8, false);
        byte[] payload = maspFrame(light, packet);
        return new Body(2).b(0x01).b(0x06).b(payload.length + 3).b(0x16).b(0xf1).b(0xfe).bytes(payload).toArray();
    }

    /** Makes a mesh advert that carries a light's packet to the controller, as a light in range sends it. */
    public byte[] meshAdvert(Light light, byte[] body)
    {
        byte[] payload = mcpFrame(light, 0x8000, body);
        return new Body(2).b(0x01).b(0x06).b(payload.length + 3).b(0x16).b(0xf1).b(0xfe).bytes(payload).toArray();
    }

    private void accept(Light light, final BluetoothGatt gatt)
    {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(LeBearer.MESH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(LeBearer.MESH_PACKETS,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(LeBearer.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        Link link = new Link(gatt, characteristic, shadow.getGattCallback());
        shadow.setGattCallback(link);
        links.add(link);
        final String address = light.device.getAddress();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                shadow.notifyConnection(address);
            }
        });
    }

    /** Drops a bridge's connection from the light's side, as when it goes out of range. */
    public void dropConnections()
    {
        for (Link link : new ArrayList<Link>(links))
            shadowOf(link.gatt).notifyDisconnection(link.gatt.getDevice().getAddress());
    }

    /** Number of open GATT connections to the stand-in's lights. */
    public int connectionCount()
    {
        return links.size();
    }

    private void receive(byte[] frame, Link link)
    {
        byte[] secured = Arrays.copyOfRange(frame, 1, frame.length);
        int ttl = secured[secured.length - 1] & 0xff;
        if (frame[0] == Packet.ProtocolId.MCP.ordinal())
        {
            byte[] cipher = Arrays.copyOf(secured, secured.length - 5);
            if (!Arrays.equals(mic(cipher), Arrays.copyOfRange(secured, cipher.length, cipher.length + 4)))
                return; // not under this network's key
            byte[] plain;
            try
            {
                plain = PacketCipher.decrypt(cipher, key);
            }
            catch (CryptoException e)
            {
                return;
            }
            int source = read(plain, 3, 2);
            int destination = read(plain, 5, 2);
            for (Light light : new ArrayList<Light>(lights))
            {
                if (!light.addressed(destination))
                    continue;
                byte[] answer = light.handle(plain, ttl);
                if (answer != null)
                    link.notifyFrame(mcpFrame(light, source, answer));
            }
        }
        else if (frame[0] == Packet.ProtocolId.MASP.ordinal())
        {
            byte[] plain = Arrays.copyOf(secured, secured.length - 1);
            MaspSecurity.getInstance().decrypt(plain);
            for (Light light : lights)
            {
                if (light.uuidHash() != read(plain, 1, 4))
                    continue;
                byte[] answer = associate(light, plain);
                if (answer != null)
                    link.notifyFrame(maspFrame(light, answer));
            }
        }
    }

    /** Association as a new device plays it: answers the request, takes its device ID, attends. */
    private byte[] associate(Light light, byte[] p)
    {
        switch (p[0])
        {
            case 0x02:
            {
                byte[] input = new byte[16];
                ByteCodec.writeLong(light.authCode, input, 0, 8, true);
                System.arraycopy(p, 6, input, 8, 8);
                int check = p[5] == 1 ? KeyHasher.hash(input, false) : 0;
                return new Body(0x03).le(light.uuidHash(), 4).le(check, 4).toArray();
            }
            case 0x04:
                light.deviceId = read(p, 5, 2);
                return new Body(0x05).le(light.uuidHash(), 4).le(light.deviceId, 2).toArray();
            case 0x0f:
                light.attention = p[5] != 0;
                return null;
            default:
                return null;
        }
    }

    private byte[] mcpFrame(Light light, int destination, byte[] body)
    {
        byte[] plain = new Body().le(++sequence, 3).le(light.deviceId, 2).le(destination, 2).bytes(body).toArray();
        try
        {
            byte[] cipher = PacketCipher.encrypt(plain, key);
            return new Body(Packet.ProtocolId.MCP.ordinal()).bytes(cipher).bytes(mic(cipher)).b(light.ttl).toArray();
        }
        catch (CryptoException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] maspFrame(Light light, byte[] plain)
    {
        byte[] obfuscated = MaspSecurity.getInstance().encrypt(plain);
        return new Body(Packet.ProtocolId.MASP.ordinal()).bytes(obfuscated).b(light.ttl).toArray();
    }

    private byte[] mic(byte[] cipher)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(cipher), 4);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static int read(byte[] bytes, int offset, int length)
    {
        int value = 0;
        for (int i = length - 1; i >= 0; i--)
            value = (value << 8) | (bytes[offset + i] & 0xff);
        return value;
    }
}
