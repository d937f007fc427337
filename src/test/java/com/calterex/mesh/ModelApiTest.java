/*
 * Each test connects, calls one model API's static request method and reads the answer message
 * that request produces, or, for requests sent without an answer, waits 100 ms and inspects the
 * addressed light objects directly. The light fields set before a request are what the answer must
 * echo back, so each field assignment in a test has to come before its request. Tests that ask
 * twice clear messages in between, so each later answer lookup cannot pick up the earlier answer
 * of the same kind.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calterex.mesh.sensor.SensorValue;
import com.calterex.mesh.sensor.SensorValue.SensorType;

import org.junit.Test;

/** Each model API's request reaches a stand-in light and its answer message carries the light's state. */
public class ModelApiTest extends MeshHarness
{
    @Test
    public void lightSetsColourAndReportsState()
    {
        connect();
        // The trailing true asks for an answer, which must carry the returned request id; the
        // setLevel below passes false and gets none, so that test waits instead of reading an
        // answer.
        int id = LightModelApi.setRgb(2, (byte) 10, (byte) 20, (byte) 30, (byte) 200, 0, true);
        Bundle state = answer(MeshService.MESSAGE_LIGHT_STATE);
        assertEquals(id, state.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(2, state.getInt(MeshService.EXTRA_DEVICE_ID));
        assertEquals(20, state.getByte(MeshService.EXTRA_G));
        assertEquals((byte) 200, state.getByte(MeshService.EXTRA_LEVEL));
        assertEquals(30, light2.blue);
        // light1's blue field still holds 255, which shows the request addressed to device 2 did
        // not reach light 1.
        assertEquals(255, light1.blue); // addressed to light 2 only

        // Device id 0 reaches both lights, as the level of 5 on each shows; the 100 ms pass gives
        // the unanswered request time to arrive.
        LightModelApi.setLevel(0, (byte) 5, false);
        pass(100);
        assertEquals(5, light1.level);
        assertEquals(5, light2.level);
    }

    @Test
    public void powerSetsAndReportsState()
    {
        connect();
        PowerModelApi.setState(1, PowerModelApi.PowerState.OFF, true);
        // OFF comes back as 0, and light1 reports itself off.
        assertEquals(0, answer(MeshService.MESSAGE_POWER_STATE).getByte(MeshService.EXTRA_POWER_STATE));
        assertFalse(light1.isOn());
        messages.clear();
        // Setting power to 2 directly on the light proves that getState reads the light's current
        // value rather than the last value set.
        light1.power = 2;
        PowerModelApi.getState(1);
        assertEquals(2, answer(MeshService.MESSAGE_POWER_STATE).getByte(MeshService.EXTRA_POWER_STATE));
    }

    @Test
    public void attentionIsSet()
    {
        connect();
        AttentionModelApi.setState(1, true, 30);
        assertTrue(answer(MeshService.MESSAGE_ATTENTION_STATE).getBoolean(MeshService.EXTRA_ATTRACT_ATTENTION));
        assertTrue(light1.attention);
    }

    @Test
    public void batteryStateIsRead()
    {
        connect();
        light2.batteryLevel = 41;
        light2.batteryState = 2;
        Bundle battery = answerTo(BatteryModelApi.getState(2), MeshService.MESSAGE_BATTERY_STATE);
        assertEquals(41, battery.getByte(MeshService.EXTRA_BATTERY_LEVEL));
        assertEquals(2, battery.getByte(MeshService.EXTRA_BATTERY_STATE));
    }

    @Test
    public void bearerStateIsSetAndRead()
    {
        connect();
        BearerModelApi.setState(1, 0, 1, 0x1);
        assertEquals(0, answer(MeshService.MESSAGE_BEARER_STATE).getInt(MeshService.EXTRA_RELAY_ENABLED));
        assertEquals(0, light1.relay);
        messages.clear();
        BearerModelApi.getState(1);
        assertEquals(1, answer(MeshService.MESSAGE_BEARER_STATE).getInt(MeshService.EXTRA_PROMISCUOUS));

        messages.clear();
        // The cancelled request's answer, if it arrives, would carry relay 1 under a different id;
        // answerTo checks the id, so only the second request's relay 0 can pass.
        service.cancelTransaction(BearerModelApi.setState(1, 1, 1, 0));
        int id = BearerModelApi.setState(1, 0, 1, 0);
        assertEquals(0, answerTo(id, MeshService.MESSAGE_BEARER_STATE).getInt(MeshService.EXTRA_RELAY_ENABLED)); // not the cancelled one's answer
    }

    @Test
    public void configReadsDeviceInfoAndResets()
    {
        connect();
        ConfigModelApi.getInfo(1, ConfigModelApi.DeviceInfo.UUID_HIGH);
        Bundle info = answer(MeshService.MESSAGE_CONFIG_DEVICE_INFO);
        assertEquals(ConfigModelApi.DeviceInfo.UUID_HIGH.ordinal(), info.getInt(MeshService.EXTRA_DEVICE_INFO_TYPE));
        // UUID_HIGH yields the upper 64 bits of the light's UUID as a long.
        assertEquals(light1.uuid.getMostSignificantBits(), info.getLong(MeshService.EXTRA_DEVICE_INFORMATION));

        // Setting colours to 3 makes the reset visible: after resetDevice the light is back at 8.
        light1.colours = 3;
        ConfigModelApi.resetDevice(1);
        pass(100);
        assertEquals(8, light1.colours);
    }

    @Test
    public void dataIsSentAcknowledgedAndReceived()
    {
        connect();
        byte[] stream = new byte[20];
        for (int i = 0; i < stream.length; i++)
            stream[i] = (byte) i;
        int id = DataModelApi.sendData(2, stream, true);
        Bundle sent = answer(MeshService.MESSAGE_DATA_SENT);
        assertEquals(id, sent.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        // The sequence value equals the 20 bytes sent.
        assertEquals(20, sent.getInt(MeshService.EXTRA_DATA_SQN));
        assertArrayEquals(stream, light2.stream);

        // An unacknowledged send returns 0 instead of a request id, so the test can only wait and
        // then check light1's last data.
        assertEquals(0, DataModelApi.sendData(1, new byte[] { 7, 8 }, false));
        pass(100);
        assertArrayEquals(new byte[] { 7, 8 }, light1.lastData);

        // A block of 3 bytes arrives whole; the 20-byte stream from light 2 ends with a message
        // giving the device and total length of 20.
        light1.sendData(new byte[] { 1, 2, 3 }, false);
        assertArrayEquals(new byte[] { 1, 2, 3 }, answer(MeshService.MESSAGE_RECEIVE_BLOCK_DATA).getByteArray(MeshService.EXTRA_DATA));
        light2.sendData(stream, true);
        Bundle end = answer(MeshService.MESSAGE_RECEIVE_STREAM_DATA_END);
        assertEquals(2, end.getInt(MeshService.EXTRA_DEVICE_ID));
        assertEquals(20, end.getInt(MeshService.EXTRA_DATA_LENGTH));
        // The first stream data message holds only the first 8 of the 20 bytes.
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }, answer(MeshService.MESSAGE_RECEIVE_STREAM_DATA).getByteArray(MeshService.EXTRA_DATA));
    }

    @Test
    public void firmwareVersionIsReadAndUpdateRequested()
    {
        connect();
        light1.firmwareMajor = 3;
        light1.firmwareMinor = 12;
        FirmwareModelApi.getVersionInfo(1);
        Bundle version = answer(MeshService.MESSAGE_FIRMWARE_VERSION);
        assertEquals(3, version.getInt(MeshService.EXTRA_VERSION_MAJOR));
        assertEquals(12, version.getInt(MeshService.EXTRA_VERSION_MINOR));
        FirmwareModelApi.setUpdateRequired(1);
        pass(100);
        assertTrue(light1.updateRequired);
    }

    @Test
    public void groupsAreSetAndReadAndAddressLights()
    {
        connect();
        GroupModelApi.getNumModelGroupIds(1, LightModelApi.MODEL_NUMBER);
        // The light model on device 1 reports 4 group ids.
        assertEquals(4, answer(MeshService.MESSAGE_GROUP_NUM_GROUPIDS).getByte(MeshService.EXTRA_NUM_GROUP_IDS));
        GroupModelApi.setModelGroupId(2, LightModelApi.MODEL_NUMBER, 1, 0, 0x4001);
        assertEquals(0x4001, answer(MeshService.MESSAGE_GROUP_MODEL_GROUPID).getInt(MeshService.EXTRA_GROUP_ID));
        messages.clear();
        GroupModelApi.getModelGroupId(2, LightModelApi.MODEL_NUMBER, 1);
        Bundle group = answer(MeshService.MESSAGE_GROUP_MODEL_GROUPID);
        assertEquals(1, group.getByte(MeshService.EXTRA_GROUP_INDEX));
        assertEquals(0x4001, group.getInt(MeshService.EXTRA_GROUP_ID));

        // Group address 0x4001 was given only to device 2's light model, so STANDBY sets light2 to
        // power 2 while light1 keeps 1.
        PowerModelApi.setState(0x4001, PowerModelApi.PowerState.STANDBY, false);
        pass(100);
        assertEquals(2, light2.power);
        assertEquals(1, light1.power);
    }

    @Test
    public void pingIsAnswered()
    {
        connect();
        light2.rssi = -42;
        PingModelApi.ping(2, new byte[] { 1, 2, 3, 4 }, (byte) 9);
        Bundle pong = answer(MeshService.MESSAGE_PING_RESPONSE);
        assertEquals(2, pong.getInt(MeshService.EXTRA_DEVICE_ID));
        assertEquals(-42, pong.getByte(MeshService.EXTRA_PING_RSSI_AT_RX));
        // The four ping bytes come back packed into one int, first byte highest: 1,2,3,4 becomes
        // 0x01020304.
        assertEquals(0x01020304, pong.getInt(MeshService.EXTRA_PING_DATA));
    }

    @Test
    public void sensorValuesTypesAndStateAreExchanged()
    {
        connect();
        SensorModelApi.setValue(1, new SensorValue(SensorType.DESIRED_AIR_TEMPERATURE, new byte[] { (byte) 0xe6, 0 }), null, true);
        answer(MeshService.MESSAGE_SENSOR_VALUE);
        messages.clear();
        SensorModelApi.getValue(1, SensorType.INTERNAL_AIR_TEMPERATURE, SensorType.DESIRED_AIR_TEMPERATURE);
        // The answer pairs each asked type with its value, two bytes each: type 1 then 215,0, then
        // type 3 then the 0xe6,0 that was set just before.
        assertArrayEquals(new byte[] { 1, 0, (byte) 215, 0, 3, 0, (byte) 0xe6, 0 },
                answer(MeshService.MESSAGE_SENSOR_VALUE).getByteArray(MeshService.EXTRA_SENSOR_VALUES));

        SensorModelApi.getTypes(1, SensorType.UNKNOWN);
        // Asking from UNKNOWN lists both sensor types light 1 has, 1 and 3.
        assertArrayEquals(new int[] { 1, 3 }, answer(MeshService.MESSAGE_SENSOR_TYPES).getIntArray(MeshService.EXTRA_TYPES));

        SensorModelApi.setState(1, SensorType.INTERNAL_AIR_TEMPERATURE, 12);
        Bundle state = answer(MeshService.MESSAGE_SENSOR_STATE);
        assertEquals(SensorType.INTERNAL_AIR_TEMPERATURE.ordinal(), state.getInt(MeshService.EXTRA_TYPE));
        assertEquals(12, state.getInt(MeshService.EXTRA_REPEAT_INTERVAL));
    }

    @Test
    public void actuatorValueAndTypes()
    {
        connect();
        ActuatorModelApi.setValue(2, new SensorValue(SensorType.LIGHT_LEVEL, new byte[] { 9 }), true);
        assertEquals(SensorType.LIGHT_LEVEL.ordinal(), answer(MeshService.MESSAGE_ACTUATOR_VALUE_ACK).getInt(MeshService.EXTRA_TYPE));
        assertArrayEquals(new byte[] { 9 }, light2.values.get(SensorType.LIGHT_LEVEL.ordinal()));
        ActuatorModelApi.getTypes(2, SensorType.DESIRED_AIR_TEMPERATURE);
        // Asking from DESIRED_AIR_TEMPERATURE lists types 3 and 6 for light 2's actuator.
        assertArrayEquals(new int[] { 3, 6 }, answer(MeshService.MESSAGE_ACTUATOR_TYPES).getIntArray(MeshService.EXTRA_TYPES));
    }

    /** The answer message's fields, checked to belong to the request. */
    private Bundle answerTo(int requestId, int what)
    {
        // answer(what) supplies the message fields; the id check rejects an answer that belongs to
        // another request, such as a cancelled one.
        Bundle fields = answer(what);
        assertEquals(requestId, fields.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        return fields;
    }
}
