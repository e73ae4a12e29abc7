package com.zenlevex.nfc.card.sdk.utils;

/**
 * Hex conversions for APDUs and card UIDs: two hex digits a byte, upper case.
 */
public class NfcStringUtils {

    public static String bytes2HexString(byte[] bytes) {
        return bytes2HexString(bytes, bytes.length);
    }

    /**
     * Converts only the first length bytes.
     */
    public static String bytes2HexString(byte[] bytes, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02X", bytes[i]));
        }
        return hex.toString();
    }

    public static byte[] hexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
