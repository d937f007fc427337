/*
 * Converts between hex text and byte arrays, two characters per byte, high half first.
 */
package com.sydenor.showlightss.util;

/** Hex text to bytes and back; hex is written upper-case. */
public final class Codec
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Codec()
    {
    }

    public static byte[] hexToBytes(String hex)
    {
        // Halving rounds down, so an odd string's last character is dropped: "ABC" gives one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes)
    {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The mask undoes sign extension: (byte) 0xA5 shifted right is -6, masked it is 10, so
            // 'A'.
            text[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            text[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(text);
    }
}
