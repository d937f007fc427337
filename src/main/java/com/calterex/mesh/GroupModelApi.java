package com.calterex.mesh;

/** Group model functions from the Mesh device model functions specification. */
public final class GroupModelApi
{
    /** Maximum group ID. */
    public static final int MAX_GROUP_ID = 0xffff;

    /** Maximum model number. */
    public static final int MAX_MODEL_NUMBER = 0xff;

    /** Maximum group index. */
    public static final int MAX_GROUP_INDEX = 0xff;

    /** Maximum instance. */
    public static final int MAX_INSTANCE = 0xff;

    /** The unique model number of this API. */
    public static final int MODEL_NUMBER = 0x0002;

    /**
     * Gets the number of configured group identifiers for the specified model.
     * 
     * @param deviceId Specifies the device to which the GetModelGroupIdCount message is sent.
     * @param modelNo Specifies the model number for which to get the count.
     * @return The result of sending the request.
     */
    public static int getNumModelGroupIds(final int deviceId, final int modelNo)
    {
        MeshService.validateDeviceId(deviceId);

        // The model number fits in a single byte at offset 8, so only 0 to 0xff is allowed.
        if (modelNo < 0 || modelNo > MAX_MODEL_NUMBER)
        {
            throw new IllegalArgumentException("modelNo field range is 0 to " + MAX_MODEL_NUMBER);
        }

        Packet packet = McpSecurity.getInstance().createMcpPacket(0xa,
                (byte) 13,
                McpSecurity.getInstance().getLocalAddress(), deviceId);
        packet.setByte((byte) modelNo, 8);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 9);
        return McpSecurity.getInstance().sendOpcodeRequest(packet,
                14);
    }

    /**
     * Sets the group ID for the specified model.
     * 
     * @param deviceId Specifies the device to which the SetModelGroupID message is sent.
     * @param modelNo Specifies the model number for which to set the group ID.
     * @param groupIndex Specifies the group Index.
     * @param instance Specifies the instance number.
     * @param groupId Specifies the new group ID to set.
     * @return The result of sending the request.
     */
    public static int setModelGroupId(final int deviceId, final int modelNo, final int groupIndex,
                                      final int instance, final int groupId)
    {
        MeshService.validateDeviceId(deviceId);

        if (modelNo < 0 || modelNo > MAX_MODEL_NUMBER)
        {
            throw new IllegalArgumentException("modelNo field range is 0 to " + MAX_MODEL_NUMBER);
        }

        if (groupIndex < 0 || groupIndex > MAX_GROUP_INDEX)
        {
            throw new IllegalArgumentException("groupIndex field range is 0 to " + MAX_GROUP_INDEX);
        }

        if (instance < 0 || instance > MAX_INSTANCE)
        {
            throw new IllegalArgumentException("instance field range is 0 to " + MAX_INSTANCE);
        }

        // The group ID is the only two-byte field. The others are single bytes capped at 0xff.
        if (groupId < 0 || groupId > MAX_GROUP_ID)
        {
            throw new IllegalArgumentException("groupId field range is 0 to " + MAX_GROUP_ID);
        }

        // Fourteen bytes: model, index and instance at 8 to 0xa, group ID at 0xb to 0xc, and the
        // transaction id at 0xd.
        Packet packet = McpSecurity.getInstance().createMcpPacket(0xe,
                (byte) 15, McpSecurity.getInstance().getLocalAddress(),
                deviceId);
        packet.setByte((byte) modelNo, 8);
        packet.setByte((byte) groupIndex, 9);
        packet.setByte((byte) instance, 0xa);
        packet.writeInt(groupId, 0xb, 2, true);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 0xd);
        // Set and get both expect response opcode 17, so their replies share one handler.
        return McpSecurity.getInstance().sendOpcodeRequest(packet,
                17);
    }

    /**
     * Uses a GetModelGroupIdAt message to get details of a group ID for the specified model.
     * 
     * @param deviceId Specifies the device to which the GetModelGroupID message is sent.
     * @param modelNo Specifies the model number.
     * @param groupIndex Specifies the group ID index.
     * @return The result of sending the request.
     */
    public static int getModelGroupId(final int deviceId, final int modelNo, final int groupIndex)
    {
        MeshService.validateDeviceId(deviceId);

        if (modelNo < 0 || modelNo > MAX_MODEL_NUMBER)
        {
            throw new IllegalArgumentException("modelNo field range is 0 to " + MAX_MODEL_NUMBER);
        }

        if (groupIndex < 0 || groupIndex > MAX_GROUP_INDEX)
        {
            throw new IllegalArgumentException("groupIndex field range is 0 to " + MAX_GROUP_INDEX);
        }

        // Eleven bytes: model, group index and transaction id, one byte each after the eight
        // leading bytes.
        Packet packet = McpSecurity.getInstance().createMcpPacket(0xb,
                (byte) 16, McpSecurity.getInstance().getLocalAddress(),
                deviceId);
        packet.setByte((byte) modelNo, 8);
        packet.setByte((byte) groupIndex, 9);
        packet.setByte(McpSecurity.getInstance().nextTransactionId(), 0xa);
        return McpSecurity.getInstance().sendOpcodeRequest(packet,
                17);
    }
}
