package com.zenlevex.nfc.card.sdk.utils;

import android.util.Log;

import com.zenlevex.nfc.card.sdk.ApiNfc;
import com.zenlevex.nfc.card.sdk.Config;

import java.io.IOException;

/**
 * The SDK's log, under ApiNfc.LOG_TAG. Steps are logged only while Config.FLAG_ENABLE_DEBUG is
 * set; errors always are.
 */
public class NfcLog {

    public static void i(String msg) {
        if (Config.FLAG_ENABLE_DEBUG) {
            Log.i(ApiNfc.LOG_TAG, msg);
        }
    }

    public static void i(String msg, String value) {
        i(msg + " " + value);
    }

    public static void e(String msg, int errorCode) {
        Log.e(ApiNfc.LOG_TAG, msg + " error " + errorCode);
    }

    public static void e(String msg, IOException e) {
        Log.e(ApiNfc.LOG_TAG, msg, e);
    }
}
