/*
 * Static wrappers around one ApiNfcInterface, plus the native callback that ApiNfc calls with each
 * card's hex ID. init must run first, because it fetches the singleton and stores it. Before that,
 * connect, disconnect and transceive return ERROR_NO_TAG, and isConnected returns false. The
 * stored reference survives finalized, so later calls reach the discarded instance until init runs
 * again.
 */
package com.zenlevex.nfc.card.sdk;

import android.app.Activity;

public class NfcSDKNatives {
    private static ApiNfcInterface mApiNfcardOTP;

    public static int init(Activity activity) {
        mApiNfcardOTP = ApiNfc.getInstance();
        return mApiNfcardOTP.init(activity);
    }

    public static int connect() {
        if (mApiNfcardOTP != null) {
            return mApiNfcardOTP.connect();
        }
        return ApiNfc.ERROR_NO_TAG;
    }

    public static int disconnect() {
        if (mApiNfcardOTP != null) {
            return mApiNfcardOTP.disconnect();
        }
        return ApiNfc.ERROR_NO_TAG;
    }

    public static boolean isConnected(){
        if (mApiNfcardOTP != null) {
            return mApiNfcardOTP.isConnected();
        }
        return false;
    }

    public static native void native_onTagDiscovered(String tag_Id);

    /**
     * sendDataLen must equal the array's length; a smaller value does not send a prefix. For
     * example, a 10-byte array with sendDataLen 5 returns EXCP_COMM_TRANSCEIVE.
     */
    public static int transceive(byte[] sendData, int sendDataLen, byte[] recvData, int[] recvDataLen,int timeout) {
        if (mApiNfcardOTP == null) {
            return ApiNfc.ERROR_NO_TAG;
        }
        if (sendData.length != sendDataLen) {
            return ApiNfc.EXCP_COMM_TRANSCEIVE;
        }
        return mApiNfcardOTP.transInstructions(sendData, recvData, recvDataLen,timeout);
    }

    public static void finalized() {
        if (mApiNfcardOTP != null) {
            mApiNfcardOTP.finalized();
        }
    }
}
