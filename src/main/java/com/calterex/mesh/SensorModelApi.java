package com.calterex.mesh;

import com.calterex.mesh.sensor.SensorValue;

/**
 * Mesh Model API for  Sensor Model 
 *
 */
public final class SensorModelApi {
	/** Mesh Model Number. */
	public static int MODEL_NUMBER = 4;
	
	/** Maximum length in bytes for sensor value(s). */
	public static int MAX_LENGTH_SENSOR_VALUES = 4;
	
	/**
	 * Gets the data for 2 sensor values from a remote device.
	 * @param deviceId id of the remote device
	 * @param sensorType1 must not be null.
	 * @param sensorType2 optional. if it is null, single sensor value is returned.
	 * @return sequence id of the request
	 */
	public static int getValue(int deviceId, SensorValue.SensorType sensorType1, SensorValue.SensorType sensorType2){
		MeshService.validateDeviceId(deviceId);
		
		// sensorType1 must not be null.
		if (sensorType1 == null) {
            throw new IllegalArgumentException("type1 value is mandatory.");
        }
		
		// Length is 11 with one type or 13 with two: an 8-byte header, 2 bytes per type and 1
		// transaction byte.
		int packetLenght = 10;
		// sensorType2 value is optional.
		packetLenght += (sensorType2 == null) ? 0 : 2;
		// transaction number.
		packetLenght += 1;
		Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(packetLenght, (byte)0x27, McpSecurity.getInstance().getLocalAddress(), deviceId);
		
		// set the minimum TTL to 20 for sensor model API calls.
		if (mcpPacket.getTtl() < 20)
			mcpPacket.setTtl(20);
		
		// The enum ordinal goes on the wire, so the SensorType order must not change.
		mcpPacket.writeInt(sensorType1.ordinal(),8, 2, true);
		if(sensorType2 != null)
		{
			mcpPacket.writeInt(sensorType2.ordinal(), 10, 2, true);
		}
		// The transaction ID is always the final byte.
		mcpPacket.setByte(McpSecurity.getInstance().nextTransactionId(), packetLenght - 1);
		
		return McpSecurity.getInstance().sendRequest(mcpPacket, 8, null, MeshService.MESSAGE_SENSOR_VALUE);
	}
	
	/**
	 * Sets the data for 2 sensor values on a remote device, with or without acknowledgement.
	 * @param deviceId id of the remote device
	 * @param sensorValue1 must not be null. size of sensor value must be lesser  or equal to <code>MAX_LENGTH_SENSOR_VALUES</code>
	 * @param sensorValue2 optional, if it is null single sensor value is used
	 * @param acknowledgement whether the command is acknowledged
	 * @return sequence id of the request, or 0 if not acknowledged
	 */
	public static int setValue(int deviceId, SensorValue sensorValue1, SensorValue sensorValue2, boolean acknowledgement ) {
		MeshService.validateDeviceId(deviceId);
		
		// sensorValue1 must not be null and must not exceed maximum length allowed.
		if (sensorValue1 == null || sensorValue1.getLength() < 1 || sensorValue1.getLength() > MAX_LENGTH_SENSOR_VALUES
				|| sensorValue1.getType().length != 2) {
            throw new IllegalArgumentException(
                    "Sensor value1 lenght must be between 1 and " + MAX_LENGTH_SENSOR_VALUES);
        }
		
		// sensorValue2 check for the size.
        if (sensorValue2 != null
                && (sensorValue2.getLength() < 1 || sensorValue2.getLength() > MAX_LENGTH_SENSOR_VALUES || sensorValue2
                        .getType().length != 2)) {
            throw new IllegalArgumentException("Sensor value2 lenght must be between 1 and " + MAX_LENGTH_SENSOR_VALUES + " or null.");
        }

		// For example, value lengths 2 and 4, acknowledged, give 10 + 2 + (4 + 2) + 1 = 19.
		int packetLenght = 10 + sensorValue1.getLength();
		// sensorType2 value is optional.
		packetLenght += (sensorValue2 == null) ? 0 : sensorValue2.getLength() + 2;
		// transaction number is optional
		packetLenght += (acknowledgement == false) ? 0 : 1;
		
		// 0x25 asks for an acknowledgement and 0x26 does not; only the acknowledged form carries a
		// transaction ID.
		Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(packetLenght, (acknowledgement == false) ? (byte)0x26 : (byte)0x25, McpSecurity.getInstance().getLocalAddress(), deviceId);
		// set the minimum TTL to 20 for sensor model API calls.
		if (mcpPacket.getTtl() < 20)
			mcpPacket.setTtl(20);

		// Layout is type1 at bytes 8-9 and value1 from byte 10, followed by type2 and then value2.
		mcpPacket.writeBytes(sensorValue1.getType(), 0, 8, sensorValue1.getType().length, false);
		mcpPacket.writeBytes(sensorValue1.getValue(), 0, 10, sensorValue1.getValue().length, false);
		
		if(sensorValue2 != null)
		{
		    mcpPacket.writeBytes(sensorValue2.getType(), 0, 10 + sensorValue1.getValue().length, sensorValue2.getType().length, false);
		    mcpPacket.writeBytes(sensorValue2.getValue(), 0, 10 + sensorValue1.getValue().length
		            + sensorValue2.getType().length, sensorValue2.getValue().length, false);
		}
		
		int requestId = 0;
		if (acknowledgement == true) {
			// This offset equals packetLenght - 1, the last byte.
			mcpPacket.setByte(McpSecurity.getInstance().nextTransactionId(), 10 + sensorValue1.getLength() + ((sensorValue2 == null) ? 0 : sensorValue2.getLength() + 2));

			requestId = McpSecurity.getInstance().sendRequest(mcpPacket, 8, null, MeshService.MESSAGE_SENSOR_VALUE);
		} else {
			McpSecurity.getInstance().sendUnacknowledged(mcpPacket);
		}

		return requestId;
    }
	
	/**
	 * Gets the type of sensors values supported by a remote device.
	 * @param deviceId id of the remote device
	 * @param sensorType must not be null.
	 * @return sequence id of the request
	 */
	public static int getTypes(int deviceId, SensorValue.SensorType sensorType){
		MeshService.validateDeviceId(deviceId);
		
		// Payload is 11 bytes: the type at bytes 8-9 and the transaction ID at byte 10. A null
		// sensorType throws NullPointerException at ordinal().
		Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(11, (byte)0x20, McpSecurity.getInstance().getLocalAddress(), deviceId);

		// set the minimum TTL to 20 for sensor model API calls.
		if (mcpPacket.getTtl() < 20)
			mcpPacket.setTtl(20);

		mcpPacket.writeInt(sensorType.ordinal(),8, 2, true);
		mcpPacket.writeInt(McpSecurity.getInstance().nextTransactionId(), 10, 1, true);

		return McpSecurity.getInstance().sendRequest(mcpPacket, 9, null, MeshService.MESSAGE_SENSOR_TYPES);
	}
	
	/**
	 * Sets the state of a sensor on a remote device.
	 * @param deviceId id of the remote device
	 * @param sensorType must not be null.
	 * @param state
	 * @return sequence id of the request 
	 */
	public static int setState(int deviceId, SensorValue.SensorType sensorType, int state) {
		MeshService.validateDeviceId(deviceId);
		
		// Payload is 12 bytes: the type at bytes 8-9, one byte of state at byte 10 and the
		// transaction ID at byte 11.
		Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(12,
				(byte) 0x22, McpSecurity.getInstance().getLocalAddress(),
				deviceId);

		// set the minimum TTL to 20 for sensor model API calls.
		if (mcpPacket.getTtl() < 20)
			mcpPacket.setTtl(20);

		mcpPacket.writeInt(sensorType.ordinal(), 8, 2, true);
		mcpPacket.writeInt(state, 10, 1, true);
		mcpPacket
				.writeInt(McpSecurity.getInstance().nextTransactionId(), 11, 1, true);
		// The reply opcode 0x24 is registered as the sensor state message.
		return McpSecurity.getInstance().sendOpcodeRequest(mcpPacket,0x24);
	}
	/**
	 * Gets the state of a sensor on a remote device.
	 * @param deviceId id of the remote device
	 * @param sensorType must not be null.
	 * @return sequence id of the request
	 */
	public static int getState(int deviceId, SensorValue.SensorType sensorType) {
		MeshService.validateDeviceId(deviceId);

		// Payload is 11 bytes: the type at bytes 8-9 and the transaction ID at byte 10. The reply
		// is the same 0x24 sensor state message.
		Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(11,
				(byte) 0x23, McpSecurity.getInstance().getLocalAddress(),
				deviceId);

		// set the minimum TTL to 20 for sensor model API calls.
		if (mcpPacket.getTtl() < 20)
			mcpPacket.setTtl(20);

		mcpPacket.writeInt(sensorType.ordinal(), 8, 2, true);
		mcpPacket
				.writeInt(McpSecurity.getInstance().nextTransactionId(), 10, 1, true);
		return McpSecurity.getInstance().sendOpcodeRequest(mcpPacket,0x24);
	}
}
