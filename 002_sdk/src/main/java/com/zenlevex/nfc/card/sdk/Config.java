/*
 * Holds the version string that getSdkVersion returns, and a debug switch.
 */
package com.zenlevex.nfc.card.sdk;

public class Config {
    public final static String VERSION = "V2020.11.12+0";
    public final static boolean FLAG_ENABLE_DEBUG = true;
}
