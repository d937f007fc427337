package com.calterex.mesh;

/**
 * Mesh Model API for Power model 
 *
 */
public final class PowerModelApi {

	/** Mesh Model Number. */
	public static final int MODEL_NUMBER = 19;
	
    /**
     * Defines the possible Power States.
     */
    public enum PowerState {
        /** Power state Off **/
        OFF,

        /** Power state On **/
        ON,
        
        /** Power state Standby **/
        STANDBY,
        
        /** Power state On From Standby **/
        ON_FROM_STANDBY,
    };
    
    /**
     * Sets the state of a remote device, with or without acknowledgement.
     * @param destDeviceId id of the remote device
     * @param powerState
     * @param acknowledgement
     * @return sequence id of the request, or 0 if not acknowledged
     */
    public static int setState(int destDeviceId, PowerState powerState, boolean acknowledgement) {
    	MeshService.validateDeviceId(destDeviceId);
    	
    	int sequenceId = 0;
    	
		if (acknowledgement) {
			// Acknowledged form is 11 bytes: byte 8 is 1, byte 9 the state and byte 10 a
			// transaction ID. The reply is expected as 0x89/0x05.
			Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(
					11, (byte) 0x89,
					McpSecurity.getInstance().getLocalAddress(), destDeviceId);
			mcpPacket.setByte((byte) 1, 8);
			// The ordinal goes on the wire, OFF=0 through ON_FROM_STANDBY=3, so the enum order
			// must not change.
			mcpPacket.setByte((byte) powerState.ordinal(), 9);
			mcpPacket.setByte(McpSecurity.getInstance()
					.nextTransactionId(), 10);
			sequenceId = McpSecurity.getInstance().sendExtendedRequest(mcpPacket, (byte) 0x89,
					(byte) 5);
		} else {
			// Unacknowledged form is 10 bytes with byte 8 set to 0 and no transaction ID; 0 is
			// returned.
			Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(10,
					(byte) 0x89, McpSecurity.getInstance().getLocalAddress(),
					destDeviceId);
			mcpPacket.setByte((byte) 0, 8);
			mcpPacket.setByte((byte) powerState.ordinal(), 9);
			McpSecurity.getInstance().sendUnacknowledged(mcpPacket);
		}
		
        return sequenceId;
        
    }
    
    /**
     * Gets the the state of a remote device.
     * @param destDeviceId id of the remote device
     * @return sequence id of the request
     */
    public static int getState(int destDeviceId) {
    	MeshService.validateDeviceId(destDeviceId);
    	
		Packet mcpPacket = McpSecurity.getInstance().createMcpPacket(10,
				(byte) 0x89, McpSecurity.getInstance().getLocalAddress(),
				destDeviceId);
		// Subcommand 4 is the query; byte 9 carries the transaction ID.
		mcpPacket.setByte((byte) 4, 8);
		mcpPacket.setByte(McpSecurity.getInstance().nextTransactionId(), 9);
		return McpSecurity.getInstance()
				.sendExtendedRequest(mcpPacket, (byte) 0x89, (byte) 5);
    }
}
