/*
 * Keeps a static table of decoders keyed by MCP opcode. Each decoder is made by register or
 * registerExtended and then given chained addField calls that say where each value sits in the
 * payload. dispatch looks up an incoming opcode, rejects payloads shorter than the furthest field,
 * and has send copy the fields into a Bundle on an Android Message for the given Handler. An
 * opcode must be registered before dispatch sees it, or the packet is refused.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

final class McpMessageProcessor
{
	/**
	 * UNKNOWN has no case in send, so a field of that type is skipped without error.
	 */
	enum DataType { UNKNOWN, INT, LONG, BYTE_ARRAY, BYTE, BOOLEAN };
	
	private int messageWhat;
	private ArrayList<FieldSpec> fields = new ArrayList<FieldSpec>();
	private int minLength;
	private static HashMap<Integer, McpMessageProcessor> handlers = new HashMap<Integer, McpMessageProcessor>();
	
	static McpMessageProcessor register(byte startByte, int messageWhat)
	{
		McpMessageProcessor newMessage = new McpMessageProcessor();
		newMessage.messageWhat = messageWhat;
		// Eight bytes is the floor even with no fields, covering the MCP header up to the opcode
		// at offset 7.
		newMessage.minLength = 8;
		// Masking keeps keys in the range 0 to 255, so 0x89 maps to 137 rather than a negative
		// number; registering the same byte again replaces the earlier processor.
		handlers.put(startByte & 0xff, newMessage);
		return newMessage;
	}
	
	static McpMessageProcessor registerExtended(byte startByte, byte secondByte, int messageWhat)
	{
		McpMessageProcessor newMessage = new McpMessageProcessor();
		newMessage.messageWhat = messageWhat;
		newMessage.minLength = 8;
		// Two bytes form a 16-bit key, so 0x89 and 0x05 give 0x8905, above every single-byte key.
		handlers.put(((startByte & 0xff) << 8) | (secondByte & 0xff), newMessage);
		return newMessage;
	}
	
	static McpMessageProcessor find(int messageId)
	{
		return handlers.get(messageId);
	}
	
	static boolean dispatch(int messageId, Handler handler, int sequenceId, Packet packet)
	{
		boolean rVal = true;
		
		if (handlers.containsKey(messageId))
		{
			McpMessageProcessor processor = handlers.get(messageId);
			// A short packet returns false without sending, so the caller learns it was dropped.
			if (packet.getPayloadLength() < processor.minLength)
			{
				Log.e("Mesh: McpMessageProcessor", "MCP packet with opcode " + String.format("0x%x", messageId) + " is too short");
				rVal = false;
			}
			else
				handlers.get(messageId).send(handler, sequenceId, packet);
		}
		else
			rVal = false;
		
		return rVal;
	}
	
	McpMessageProcessor addField(DataType fieldType, int offset, int length, String bundleKey)
	{
		fields.add(new FieldSpec(fieldType, offset, length, bundleKey));
		// Tracks the furthest byte any field reads: fields ending at 9+1 and 14+2 leave minLength
		// at 16.
		minLength = Math.max(minLength, offset + length);
		return this;
	}
	
	void send(Handler handler, int sequenceId, final Packet packet)
	{
		Message msg = handler.obtainMessage(messageWhat);
		
		// With no fields the message carries only its what code, not even DEVICEID.
		if (fields.size() > 0)
		{
			// The DEVICEID is always sent as a minimum
			Bundle data = new Bundle();
			// The source address sits in header bytes 3 and 4.
			data.putInt("DEVICEID", packet.readInt(3, 2, true));
			data.putInt("MESHREQUESTID", sequenceId);
			
			// Now copy the other fields as required
			for (FieldSpec field : fields)
			{
				switch (field.fieldType)
				{
					case INT :
					{
						data.putInt(field.bundleKey, packet.readInt(field.offset, field.length, field.endianSwitch));
						break;
					}
					case LONG :
					{
						data.putLong(field.bundleKey, packet.readLong(field.offset, field.length, field.endianSwitch));
						break;
					}
					case BYTE_ARRAY :
					{
						data.putByteArray(field.bundleKey, packet.readBytes(field.offset, field.length, field.endianSwitch));
						break;
					}
					case BYTE :
					{
						// BYTE and BOOLEAN read one byte at the offset and ignore both length and
						// endianSwitch.
						data.putByte(field.bundleKey, packet.getByte(field.offset));
						break;
					}
					case BOOLEAN:
					{
						// The byte is signed, so only 0x01 to 0x7f count as true, and 0x80 to 0xff
						// read as false.
						data.putBoolean(field.bundleKey, packet.getByte(field.offset) > 0);
						break;
					}
				}
			}
			
			// Attach the fields to the message
			msg.setData(data);
		}

		msg.sendToTarget();
	}
	
	/**
	 * Returns the integer value to be used in the message.
	 * 
	 * @return
	 */
	int getMessageWhat()
	{
		return messageWhat;
	}
	
	private class FieldSpec
	{
		public DataType fieldType;
		public int offset;
		public int length;
		public String bundleKey;
		/**
		 * Every field is read with the endian switch on; nothing in this class sets it to false.
		 */
		public boolean endianSwitch = true;
		
		public FieldSpec(DataType fieldType, int offset, int length, String bundleKey)
		{
			this.fieldType = fieldType;
			this.offset = offset;
			this.length = length;
			this.bundleKey = bundleKey;
		}
	}
}
