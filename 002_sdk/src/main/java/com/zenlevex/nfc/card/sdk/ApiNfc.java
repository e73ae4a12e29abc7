/*
 * Runs an Android NFC reader-mode session for ISO-DEP cards and exchanges APDUs with them. init
 * turns on reader mode with this object as the callback. onTagDiscovered then stores the card's
 * IsoDep handle and passes the card ID to native code. connect, transInstructions, isConnected and
 * disconnect all work on that stored handle. transInstructions resends a fixed follow-up command
 * for as long as the card gives the wait reply, then copies the final reply into the caller's
 * buffer. One shared instance is built lazily by getInstance.
 */
package com.zenlevex.nfc.card.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zenlevex.nfc.card.sdk.utils.NfcLog;
import com.zenlevex.nfc.card.sdk.utils.NfcStringUtils;

import java.io.IOException;

public class ApiNfc implements ApiNfcInterface, NfcAdapter.ReaderCallback {
    public static final String LOG_TAG = "ApiNfc";

    /**
     * Only NFC-A and NFC-B are polled, so cards of other technologies never reach onTagDiscovered.
     */
    private final int DEFAULT_READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;

    //------------------------------------------------------------------------------------
    //Error Code
    public static final int FT_SUCCESS = 0;               //成功
    /**
     * Every int method here returns exactly one of these codes, and FT_SUCCESS is 0; NfcSDKNatives
     * passes them through unchanged.
     */
    public static final int FT_PARAMETER_ERROR = 1;      //参数错误
    public static final int FT_RECV_LEN_ERROR = 2;       //发送返回数据长度错误
    public static final int EXCP_COMM_CONNECT = 3;        //连接异常
    public static final int EXCP_COMM_DISCONNECT = 4;     //断开连接异常
    public static final int EXCP_COMM_TRANSCEIVE = 5;     //发送数据异常
    public static final int ERROR_NO_TAG = 6;             //卡片不存在
    public static final int ERROR_NO_NFC = 7;             //手机不支持NFC
    public static final int ERROR_NFC_DISABLED = 8;   //手机NFC未开启
    public static final int ERROR_RECV_DATA = 9;      //APDU返回错误
    //-------------------------------------------------------------------------------------

    private Context context;
    /**
     * Built on the first getInstance call and set to null by finalized, so the next getInstance
     * makes a fresh object that has no adapter and no card.
     */
    private static ApiNfc apiNfc;

    /**
     * Set only by init, and set back to null by finalized. While it is null, connect returns
     * ERROR_NO_NFC.
     */
    private NfcAdapter nfcAdapter;

    /**
     * Replaced on every discovery, on a binder thread. It stays null until a card supporting
     * IsoDep is seen. Each call reads it once into a local, so it keeps one card throughout.
     */
    private volatile IsoDep nfcTag = null;

    private static final String GET_RESPONSE = "80EA000000";
    private static final String WAIT_RESPONSE = "9100";

    private ApiNfc() {

    }

    public static ApiNfc getInstance() {
        if (apiNfc == null) {
            apiNfc = new ApiNfc();
        }

        return apiNfc;
    }

    @Override
    public int init(Activity activity) {
        // The context is stored before the checks, so later permission checks have a context even
        // when init fails.
        context = activity;
        NfcLog.i("ApiNfc init enter");
        if (!checkNfcPermission(context)) {
            NfcLog.e("ApiNfc init", ERROR_NFC_DISABLED);
            return ERROR_NFC_DISABLED;
        }
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter == null) {
            NfcLog.e("ApiNfc init", ERROR_NO_NFC);
            return ERROR_NO_NFC;
        }

        if (!nfcAdapter.isEnabled()) {
            NfcLog.e("ApiNfc init", ERROR_NFC_DISABLED);
            return ERROR_NFC_DISABLED;
        }
        Bundle options = new Bundle();

        int flags = NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS | DEFAULT_READER_FLAGS;

        // Enables Reader Mode for NFC-A/B cards and disables platform sounds
        nfcAdapter.enableReaderMode(activity,
                this,
                flags,
                options);
        return FT_SUCCESS;
    }

    @Override
    public int connect() {
        NfcLog.i("ApiNfc connect enter");
        IsoDep nfcTag = this.nfcTag;
        if (!checkNfcPermission(context)) {
            NfcLog.e("ApiNfc init", ERROR_NFC_DISABLED);
            return ERROR_NFC_DISABLED;
        }
        if (nfcAdapter == null) {
            NfcLog.e("ApiNfc connect", ERROR_NO_NFC);
            return ERROR_NO_NFC;
        }
        if (!nfcAdapter.isEnabled()) {
            NfcLog.e("ApiNfc connect", ERROR_NFC_DISABLED);
            return ERROR_NFC_DISABLED;
        }

        if (nfcTag == null) {
            NfcLog.e("ApiNfc connect", ERROR_NO_TAG);
            return ERROR_NO_TAG;
        }

        try {
            // A handle that is already connected is left alone, so calling connect twice returns
            // FT_SUCCESS both times.
            if (!nfcTag.isConnected()) {
                nfcTag.connect();
            }
            return FT_SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            NfcLog.e("ApiNfc connect", EXCP_COMM_CONNECT);
            return EXCP_COMM_CONNECT;
        }
    }

    @Override
    public int disconnect() {
        NfcLog.i("ApiNfc disconnect enter");
        IsoDep nfcTag = this.nfcTag;
        if (nfcTag == null) {
            NfcLog.e("ApiNfc disconnect", ERROR_NO_TAG);
            return ERROR_NO_TAG;
        }
        try {
            nfcTag.close();
            return FT_SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            NfcLog.e("ApiNfc disconnect",e);
            return EXCP_COMM_DISCONNECT;
        }
    }

    @Override
    public boolean isConnected() {
        NfcLog.i("ApiNfc isConnected enter");
        IsoDep nfcTag = this.nfcTag;
        if (nfcTag == null)
            return false;
        else
            return nfcTag.isConnected();
    }

    @Override
    public String getSdkVersion() {
        return Config.VERSION;
    }

    @Override
    public int transInstructions(byte[] instructions, byte[] recvData, int[] recvDataLen,int timeOut) {
        NfcLog.i("ApiNfc transInstructions enter");
        IsoDep nfcTag = this.nfcTag;
        if (!checkNfcPermission(context)) {
            NfcLog.e("ApiNfc init", ERROR_NFC_DISABLED);
            return ERROR_NFC_DISABLED;
        }
        if (nfcTag == null) {
            NfcLog.e("ApiNfc transInstructions", ERROR_NO_TAG);
            return ERROR_NO_TAG;
        }
        if (instructions == null || instructions.length < 1) {
            NfcLog.e("ApiNfc transInstructions", FT_PARAMETER_ERROR);
            return FT_PARAMETER_ERROR;
        }
        // IsoDep timeouts are in milliseconds and apply to each transceive, so a run of wait
        // replies can take longer than timeOut in total.
        nfcTag.setTimeout(timeOut);
        NfcLog.i("ApiNfc send:", NfcStringUtils.bytes2HexString(instructions));

        byte[] send = instructions;
        byte[] getResponse = NfcStringUtils.hexString2Bytes(GET_RESPONSE);

        // Example: the instructions get exactly the wait reply, so GET_RESPONSE is sent; if that
        // returns data, the data is copied out. The number of wait replies has no limit.
        while (true) {
            byte[] rsp;
            try {
                rsp = nfcTag.transceive(send);
            } catch (IOException e) {
                e.printStackTrace();
                NfcLog.e("ApiNfc transInstructions",e);
                return EXCP_COMM_TRANSCEIVE;
            }

            if (rsp != null && rsp.length > 0) {
                // The whole reply is compared as hex, so only a reply of exactly these two bytes
                // counts as waiting. A longer reply ending in them is returned as data.
                // WAIT_RESPONSE holds no letters, so hex case cannot affect the match.
                if (!WAIT_RESPONSE.equals(NfcStringUtils.bytes2HexString(rsp))) {
                    // recvData must hold the entire reply, status bytes included. A 258-byte reply
                    // into a 256-byte buffer returns FT_RECV_LEN_ERROR and copies nothing.
                    if (recvData == null || rsp.length > recvData.length) {
                        NfcLog.e("ApiNfc transInstructions", FT_RECV_LEN_ERROR);
                        return FT_RECV_LEN_ERROR;
                    }
                    System.arraycopy(rsp, 0, recvData, 0, rsp.length);
                    NfcLog.i("ApiNfc recv:", NfcStringUtils.bytes2HexString(recvData, rsp.length));
                    // Only index 0 of recvDataLen is written, and only on success.
                    recvDataLen[0] = rsp.length;
                    return FT_SUCCESS;
                }
                send = getResponse;
                continue;
            }
            // A null or empty reply ends the loop with ERROR_RECV_DATA.
            break;
        }
        NfcLog.e("ApiNfc transInstructions", ERROR_RECV_DATA);
        return ERROR_RECV_DATA;
    }

    @Override
    public void finalized() {
        // Turns reader mode off and clears the singleton too, so init must run again before any
        // further use. A destroyed activity has already left reader mode, and the adapter
        // refuses it.
        NfcLog.i("ApiNfc finalized enter");
        if (nfcAdapter != null && !((Activity) context).isDestroyed()) {
            nfcAdapter.disableReaderMode((Activity) context);
        }
        // Clearing the card handle makes isConnected on this old instance return false.
        nfcTag = null;
        nfcAdapter = null;
        apiNfc = null;
    }


    @Override
    public void onTagDiscovered(Tag tag) {
        NfcLog.i("ApiNfc onTagDiscovered enter");
        if (tag == null) {
            return;
        }
        // The field is assigned before the check, so a card without ISO-DEP support clears any
        // earlier card. The native callback fires only for ISO-DEP cards.
        nfcTag = IsoDep.get(tag);
        if (nfcTag == null) {
            return;
        }
        NfcLog.i("ApiNfc onTagDiscovered", NfcStringUtils.bytes2HexString(tag.getId()));
        NfcSDKNatives.native_onTagDiscovered(NfcStringUtils.bytes2HexString(tag.getId()));
    }


    /**
     * 应用是否有 NFC 权限
     *
     * @param context
     * @return true表示有，false表示没有
     */
    public static boolean checkNfcPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 如果 API level 是大于等于 23(Android 6.0) 时
            // 判断是否具有权限；如果 API level 是小于23时，不需要处理
            return true;
        }

        // 如果目标 SDK 的版本不低于 23 时,
        // 就要判断下当前 app 的权限
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            PackageManager pm = context.getPackageManager();

            // NFC is a normal permission granted at install, so this result follows the manifest
            // declaration.
            int isHasPermission = pm.checkPermission(Manifest.permission.NFC, context.getPackageName());

            if (isHasPermission == PackageManager.PERMISSION_DENIED) {
                // 没有 NFC 权限
                Log.e("ContentValues", "NFC 权限未授予");
                return false;
            }
            
        }
        return true;
    }
}
