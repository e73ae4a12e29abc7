/*
 * Card-reader contract: init first, then connect and transInstructions, then disconnect and
 * finalized. The int results are ApiNfc codes.
 */
package com.zenlevex.nfc.card.sdk;

import android.app.Activity;

public interface ApiNfcInterface {
    int init(Activity activity);
    int connect();
    int disconnect();
    boolean isConnected();
    String getSdkVersion();
    int transInstructions(byte[] instructions, byte[] recvData, int[] recvDataLen,int timeOut);
    void finalized();
}
