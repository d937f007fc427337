/*
 * Runs MeshService against MeshStandIn lights through MeshHarness, which binds the service,
 * collects every message it posts and adds light1 and light2. Each test drives the service or the
 * static model APIs, advances the main looper with pass(), and checks which messages arrived with
 * answer() or await(). Tests that need a working link call connect() first, which also clears the
 * messages. Timings are looper time, so numbers such as 1400 and 1600 ms are exact bounds, not
 * waits.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.ParcelUuid;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** MeshService's bridge, advert, security, association and transaction calls against the stand-in lights. */
public class MeshServiceTest extends MeshHarness
{
    /**
     * Names of devices whose adverts reached the scan callback, in order of arrival.
     */
    private final List<String> scanned = new ArrayList<String>();
    /**
     * Records the device name and hands the scan record to processMeshAdvert, so scanned adverts
     * reach the mesh.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            scanned.add(device.getName());
            service.processMeshAdvert(device, scanRecord, rssi);
        }
    };

    @Test
    public void bridgeConnectsAndDisconnects()
    {
        service.connectBridge(light1.device);
        service.connectBridge(light2.device);
        // The connectionCount of 2 below shows that this third call opened no new link.
        service.connectBridge(light1.device); // already connecting: not twice
        assertEquals("00:1A:7D:00:00:01", answer(MeshService.MESSAGE_LE_CONNECTED).getString(MeshService.EXTRA_DEVICE_ADDRESS));
        assertEquals(2, mesh.connectionCount());

        messages.clear();
        service.disconnectBridge("00:1A:7D:00:00:02");
        // The disconnect report names the bridge that went and how many links remain.
        Bundle lost = answer(MeshService.MESSAGE_LE_DISCONNECTED);
        assertEquals("00:1A:7D:00:00:02", lost.getString(MeshService.EXTRA_DEVICE_ADDRESS));
        assertEquals(1, lost.getInt(MeshService.EXTRA_NUM_CONNECTIONS));
        assertNotNull(await(MeshService.MESSAGE_LE_DISCONNECT_COMPLETE));

        messages.clear();
        mesh.dropConnections(); // the bridge goes away by itself: no disconnect was asked for
        // A drop the service did not ask for gives only the disconnected message, with no
        // disconnect-complete after it.
        assertEquals(0, answer(MeshService.MESSAGE_LE_DISCONNECTED).getInt(MeshService.EXTRA_NUM_CONNECTIONS));
        assertNull(await(MeshService.MESSAGE_LE_DISCONNECT_COMPLETE));
    }

    @Test
    public void disconnectAllClosesEveryBridge()
    {
        service.connectBridge(light1.device);
        service.connectBridge(light2.device);
        await(MeshService.MESSAGE_LE_CONNECTED);
        service.disconnectBridge();
        pass(10);
        assertEquals(0, mesh.connectionCount());
        // Reads the count two messages from the end, so the check depends on the order of the
        // messages that the disconnect posts.
        assertEquals(0, messages.get(messages.size() - 2).getData().getInt(MeshService.EXTRA_NUM_CONNECTIONS));
    }

    @Test
    public void autoConnectFindsABridgeOrTimesOut()
    {
        service.setLeScanCallback(scanCallback);
        // The run with 3000 below expects the bridge-connect timeout after 3000 ms when no light
        // is running; here a light is found within 1500 ms instead.
        service.autoConnect(1, 5000, 0, 2);
        mesh.start();
        pass(1500);
        assertEquals("00:1A:7D:00:00:01", answer(MeshService.MESSAGE_LE_CONNECTED).getString(MeshService.EXTRA_DEVICE_ADDRESS));
        pass(5000);
        // Once a bridge is found, no timeout follows, even after 6500 ms in all.
        assertNull(await(MeshService.MESSAGE_BRIDGE_CONNECT_TIMEOUT));

        mesh.stop();
        service.disconnectBridge();
        messages.clear();
        service.autoConnect(1, 3000, 0, 2);
        pass(3000);
        assertNotNull(await(MeshService.MESSAGE_BRIDGE_CONNECT_TIMEOUT));
        assertNull(await(MeshService.MESSAGE_LE_CONNECTED));

        // With Bluetooth off, autoConnect asks for it with MESSAGE_REQUEST_BT without the clock
        // moving.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service.autoConnect(1, 3000, 0, 2);
        assertNotNull(await(MeshService.MESSAGE_REQUEST_BT));
    }

    @Test
    public void listeningModeNeedsOneWay()
    {
        try
        {
            // Both flags false is refused.
            service.setMeshListeningMode(false, false);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void scanCallbackAndAdvertsReachTheMesh()
    {
        connect();
        service.setLeScanCallback(scanCallback);
        service.setContinuousLeScanEnabled(true);
        mesh.advertise(light2);
        // While continuous scanning is on, one advert gives one callback.
        assertEquals("[LA1-0002]", scanned.toString());

        // A light's packet in a mesh advert goes into the mesh while scanning for mesh packets is on
        byte[] advert = mesh.meshAdvert(light2, new MeshStandIn.Body(0x73).b(42).toArray());
        // True means the advert held a mesh packet; its first data byte, 42, arrives as block
        // data.
        assertTrue(service.processMeshAdvert(light2.device, advert, -50));
        assertEquals(42, answer(MeshService.MESSAGE_RECEIVE_BLOCK_DATA).getByteArray(MeshService.EXTRA_DATA)[0]);
        messages.clear();
        service.setMeshListeningMode(true, false);
        // In this mode the advert is still taken as a mesh packet but yields no block-data
        // message.
        assertTrue(service.processMeshAdvert(light2.device, advert, -50));
        assertNull(await(MeshService.MESSAGE_RECEIVE_BLOCK_DATA));

        // An advert that carries no mesh packet returns false.
        assertFalse(service.processMeshAdvert(light2.device, new byte[] { 2, 1, 6, 3, 9, 'A', 'B', 0 }, -50));

        service.setContinuousLeScanEnabled(false);
        mesh.advertise(light2);
        // With scanning off the advert no longer reaches the callback, so the list still holds one
        // name.
        assertEquals(1, scanned.size());
    }

    @Test
    public void onlyPacketsUnderTheNetworkKeyAreTaken()
    {
        // A pass phrase other than the lights' 686868, so the keys differ.
        service.setNetworkPassPhrase("123456");
        service.connectBridge(light1.device);
        await(MeshService.MESSAGE_LE_CONNECTED);
        PowerModelApi.setState(1, PowerModelApi.PowerState.OFF, false);
        pass(100);
        assertTrue(light1.isOn()); // the light does not take it

        service.setNetworkPassPhrase("686868");
        // Once the phrase matches, a packet the light sends arrives.
        light1.sendData(new byte[] { 5 }, false);
        assertNotNull(await(MeshService.MESSAGE_RECEIVE_BLOCK_DATA));
        messages.clear();
        MeshStandIn other = new MeshStandIn("999999");
        MeshStandIn.Light stranger = other.addLight("LA1-0009", "00:1A:7D:00:00:09", 9);
        // A light of another MeshStandIn, under the key of 999999, sends a well-formed mesh
        // advert.
        service.processMeshAdvert(stranger.device, other.meshAdvert(stranger, new MeshStandIn.Body(0x73).b(1).toArray()), -50);
        assertNull(await(MeshService.MESSAGE_RECEIVE_BLOCK_DATA)); // a packet under another key is dropped
        byte[] altered = mesh.meshAdvert(light1, new MeshStandIn.Body(0x73).b(1).toArray());
        altered[altered.length - 6] ^= 1; // the data byte, before the MIC and TTL
        // One flipped bit fails the check, so the packet is dropped just like one under a foreign
        // key.
        service.processMeshAdvert(light1.device, altered, -50);
        assertNull(await(MeshService.MESSAGE_RECEIVE_BLOCK_DATA));
    }

    @Test
    public void packetWithoutBridgeIsReportedNotSent()
    {
        service.setNetworkPassPhrase("686868");
        service.connectBridge(light1.device);
        await(MeshService.MESSAGE_LE_CONNECTED);
        service.disconnectBridge();
        pass(10);
        messages.clear();
        // With no bridge left, sending reports PACKET_NOT_SENT, naming the target device, 1.
        DataModelApi.sendData(1, new byte[] { 1 }, false);
        assertEquals(1, answer(MeshService.MESSAGE_PACKET_NOT_SENT).getInt(MeshService.EXTRA_DEVICE_ID));
    }

    @Test
    public void settingsReachTheLightsAndAreChecked()
    {
        connect();
        service.setTTL(7);
        service.setControllerAddress(0x1234);
        PingModelApi.ping(2, new byte[] { 1, 2, 3, 4 }, (byte) 9);
        // The TTL set on the service is what the ping response reports at receipt, and light2 sees
        // 0x1234 as the source; MeshHarness restores both after each test.
        assertEquals(7, answer(MeshService.MESSAGE_PING_RESPONSE).getByte(MeshService.EXTRA_PING_TTL_AT_RX));
        assertEquals(0x1234, light2.lastSource);
        try
        {
            // An interval of 50 ms is refused with IllegalArgumentException.
            service.setResendInterval(50);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void requestIsResentThenTimesOut()
    {
        connect();
        service.setRetryCount(2);
        service.setResendInterval(500);
        int id = PowerModelApi.getState(9); // no light 9
        // With two retries every 500 ms, the timeout is expected after 1400 ms but by 1600 ms,
        // around 1500: the first send and two resends, each waiting 500.
        pass(1400);
        assertNull(await(MeshService.MESSAGE_TIMEOUT));
        pass(200);
        Bundle timeout = answer(MeshService.MESSAGE_TIMEOUT);
        assertEquals(id, timeout.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        // The timeout names the request ID and the kind of reply it waited for.
        assertEquals(MeshService.MESSAGE_POWER_STATE, timeout.getInt(MeshService.EXTRA_EXPECTED_MESSAGE));

        // A request still pending when its service has ended and been collected ends quietly
        MeshService gone = Robolectric.setupService(MeshService.class);
        gone.connectBridge(light2.device);
        PowerModelApi.getState(9);
        gone.onDestroy();
        pass(100);
        // System.gc() runs up to 50 times; collection shows that the pending request no longer
        // holds the ended service.
        WeakReference<MeshService> collected = new WeakReference<MeshService>(gone);
        gone = null;
        connect();
        for (int i = 0; i < 50 && collected.get() != null; i++)
            System.gc();
        assertNull(collected.get());
        // Ten more seconds let that request's timer run out after its service is gone.
        pass(10000);
    }

    @Test
    public void lostPacketIsResent()
    {
        service.setNetworkPassPhrase("686868");
        service.connectBridge(light1.device);
        int id = PowerModelApi.getState(1); // the bridge is not connected yet: the first send is lost
        // The request ID is kept across the lost first send: the resend within 1000 ms is answered
        // under the same ID.
        assertNotNull(answer(MeshService.MESSAGE_PACKET_NOT_SENT));
        pass(1000);
        assertEquals(id, answer(MeshService.MESSAGE_POWER_STATE).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
    }

    @Test
    public void transactionsAreCancelled()
    {
        connect();
        int id = PowerModelApi.getState(9);
        service.cancelTransaction(id);
        // Cancelling a pending request reports it cancelled, and no timeout follows, even after 10
        // s.
        assertEquals(id, answer(MeshService.MESSAGE_TRANSACTION_CANCELLED).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        pass(10000);
        assertNull(await(MeshService.MESSAGE_TIMEOUT));

        service.cancelTransaction(id); // no longer pending: nothing
        assertNull(await(MeshService.MESSAGE_TRANSACTION_NOT_CANCELLED));
        // killTransaction on a request that is no longer pending reports
        // TRANSACTION_NOT_CANCELLED, where cancelTransaction stayed silent.
        service.killTransaction(id);
        assertEquals(id, answer(MeshService.MESSAGE_TRANSACTION_NOT_CANCELLED).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
    }

    @Test
    public void newDeviceIsDiscoveredAndAssociated()
    {
        UUID uuid = UUID.fromString("12345678-9abc-def0-1122-334455667788");
        // The last argument is the code the device accepts; associationWithTheWrongCodeFails uses
        // 77 and 78 the same way.
        MeshStandIn.Light device = mesh.addNewDevice("NEW-1", "00:1A:7D:00:00:10", uuid, 0x0123456789abcdefL);
        connect();
        service.setLeScanCallback(scanCallback);
        service.setContinuousLeScanEnabled(true);
        mesh.advertise(device);
        // With the discovery filter off, an unassociated device's advert gives no discovered
        // message.
        assertNull(await(MeshService.MESSAGE_DEVICE_DISCOVERED));
        service.setDeviceDiscoveryFilterEnabled(true);
        mesh.advertise(device);
        Bundle discovered = answer(MeshService.MESSAGE_DEVICE_DISCOVERED);
        assertEquals(uuid, ((ParcelUuid) discovered.getParcelable(MeshService.EXTRA_UUID)).getUuid());
        int hash = MeshService.getDeviceHashFromUuid(uuid);
        // The hash sent with the discovery equals getDeviceHashFromUuid, and the short code
        // decodes to the same hash and to the authorization code.
        assertEquals(hash, discovered.getInt(MeshService.EXTRA_UUIDHASH_31));

        String shortCode = device.shortCode();
        assertEquals(hash, MeshService.getDeviceHashFromShortcode(shortCode));
        // Attention can be set by hash before the device has an ID.
        service.setAttentionPreAssociation(hash, true, 0);
        pass(100);
        assertTrue(device.attention);

        // The next association gives ID 0x20.
        service.setNextDeviceId(0x20);
        int id = service.associateDevice(hash, MeshService.getAuthorizationCode(shortCode), true);
        try
        {
            // A second association while one is pending throws at once.
            service.associateDevice(hash, 1, true);
            fail("one association at a time");
        }
        catch (AssociationFailedException expected)
        {
        }
        assertEquals(hash, answer(MeshService.MESSAGE_ASSOCIATING_DEVICE).getInt(MeshService.EXTRA_UUIDHASH_31));
        Bundle associated = answer(MeshService.MESSAGE_DEVICE_ASSOCIATED);
        assertEquals(0x20, associated.getInt(MeshService.EXTRA_DEVICE_ID));
        assertEquals(id, associated.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        // The device itself now holds ID 0x20.
        assertEquals(0x20, device.deviceId);

        PowerModelApi.setState(0x20, PowerModelApi.PowerState.OFF, true); // the device is now in the mesh
        assertEquals(0x20, answer(MeshService.MESSAGE_POWER_STATE).getInt(MeshService.EXTRA_DEVICE_ID));
    }

    @Test
    public void associationWithTheWrongCodeFails()
    {
        MeshStandIn.Light device = mesh.addNewDevice("NEW-2", "00:1A:7D:00:00:11", UUID.randomUUID(), 77);
        connect();
        int id = service.associateDevice(device.uuidHash(), 78, true);
        // A wrong code ends as a timeout waiting for DEVICE_ASSOCIATED, and the device keeps ID
        // -1.
        Bundle failed = answer(MeshService.MESSAGE_TIMEOUT);
        assertEquals(MeshService.MESSAGE_DEVICE_ASSOCIATED, failed.getInt(MeshService.EXTRA_EXPECTED_MESSAGE));
        assertEquals(id, failed.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(-1, device.deviceId);
        // The failed association no longer blocks a new one, which succeeds with the right code.
        service.associateDevice(device.uuidHash(), 77, true); // the next one may start
        assertNotNull(answer(MeshService.MESSAGE_DEVICE_ASSOCIATED));
    }

    @Test
    public void associationIsCancelled()
    {
        connect();
        int id = service.associateDevice(0x1234, 5, true); // no such device
        // Cancelling frees the association slot, so the next call does not throw; with no such
        // device it times out within 5000 ms.
        service.cancelTransaction(id);
        assertEquals(id, answer(MeshService.MESSAGE_TRANSACTION_CANCELLED).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        messages.clear();
        service.associateDevice(0x1234, 5, true);
        pass(5000);
        assertNotNull(answer(MeshService.MESSAGE_TIMEOUT));
    }

    @Test
    public void shortCodeChecksumIsChecked()
    {
        String code = mesh.addNewDevice("NEW-3", "00:1A:7D:00:00:12", UUID.randomUUID(), 99).shortCode();
        assertEquals(99, MeshService.getAuthorizationCode(code));
        // Always a different first character: 'B' becomes 'b', and any other becomes 'B'.
        char changed = code.charAt(0) == 'B' ? 'b' : 'B';
        try
        {
            // An altered code fails with a message that names the checksum.
            MeshService.getDeviceHashFromShortcode(changed + code.substring(1));
            fail();
        }
        catch (IllegalArgumentException expected)
        {
            assertTrue(expected.getMessage().contains("checksum"));
        }
    }
}
