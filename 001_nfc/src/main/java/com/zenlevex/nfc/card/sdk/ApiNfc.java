/*
 * Wraps Android's IsoDep to send command bytes to an NFC card and hand back its reply, reporting
 * int status codes instead of throwing. One shared instance holds the adapter and the IsoDep
 * handle. init must run first to set both, then connect, then any number of transInstructions
 * calls, then disconnect. transInstructions keeps sending a fixed follow-up command while the card
 * gives the wait reply, and copies out only the last reply. finalized drops the shared state so
 * the next getInstance builds a fresh object.
 */
package com.zenlevex.nfc.card.sdk;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

public class ApiNfc implements ApiNfcInterface {

	private static ApiNfc apiNfc;
	private NfcAdapter nfcAdapter;
	private IsoDep nfcTag;

	public static final int FT_SUCCESS = 0x00;
	public static final int FT_PARAMETER_ERROR = 0x01;
	public static final int FT_RECV_LEN_ERROR = 0x02;
	public static final int EXCP_COMM_CONNECT = 0x03;
	public static final int EXCP_COMM_DISCONNECT = 0x04;
	public static final int EXCP_COMM_TRANSCEIVE = 0x05;
	public static final int ERROR_NO_TAG = 0x06;
	public static final int ERROR_NO_NFC = 0x07;
	public static final int ERROR_NFC_DISABLED = 0x08;
	public static final int ERROR_RECV_DATA = 0x09;
	public static final String VERSION = "V2020.04.05.1.1";

	private static final String GET_RESPONSE = "80EA000000";
	private static final String WAIT_RESPONSE = "9100";
	
	private ApiNfc() {
		nfcTag = null;
	}

	/**
	 * Creates the shared instance lazily, on the first call or after finalized has cleared it.
	 */
	public static ApiNfc getInstance() {
		if (apiNfc == null) {
			apiNfc = new ApiNfc();
		}
		return apiNfc;
	}

	@Override
	public int init(Context ctx, Tag tag) {
		nfcAdapter = NfcAdapter.getDefaultAdapter(ctx);
		if (nfcAdapter == null) {
			return ERROR_NO_NFC;
		}

		if (!nfcAdapter.isEnabled()) {
			return ERROR_NFC_DISABLED;
		}
		
		if (tag == null) {
			return ERROR_NO_TAG;
		}
		
		nfcTag = IsoDep.get(tag);
		
		if (nfcTag == null) {
			return ERROR_NO_TAG;
		}
		
		return FT_SUCCESS;
	}

	@Override
	public int connect() {

		if (nfcAdapter == null) {
			return ERROR_NO_NFC;
		} else if (!nfcAdapter.isEnabled()) {
			return ERROR_NFC_DISABLED;
		}

		if (nfcTag == null) {
			return ERROR_NO_TAG;
		}
		
		try {
			// Skips connect when already connected, so repeated calls return FT_SUCCESS.
			if (!nfcTag.isConnected()) {
				nfcTag.connect();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return EXCP_COMM_CONNECT;
		}

		return FT_SUCCESS;
	}

	@Override
	public int disconnect() {
		if (nfcTag == null) {
			return ERROR_NO_TAG;
		}

		try {
			nfcTag.close();
		} catch (IOException e) {
			e.printStackTrace();
			return EXCP_COMM_DISCONNECT;
		}

		return FT_SUCCESS;
	}

	@Override
	public boolean isConmected() {
		if (nfcTag == null) {
			return false;
		}
		return nfcTag.isConnected();
	}

	@Override
	public String getSdkVersion() {
		return VERSION;
	}

	/**
	 * timeOut goes straight to IsoDep.setTimeout; recvDataLen is a one-element out array that
	 * receives the reply length on success.
	 */
	@Override
	public int transInstructions(byte[] instructions, byte[] recvData, int[] recvDataLen, int timeOut) {
		if (nfcTag == null) {
			return ERROR_NO_TAG;
		}

		if ( (instructions == null) || instructions.length < 1) {
			return FT_PARAMETER_ERROR;
		}

		byte[] sendData = null, rsp = null;
		
		nfcTag.setTimeout(timeOut);
		sendData = instructions;
		
		byte[] getResponse = Utils.hexString2Bytes(GET_RESPONSE);
		// Keep asking for the rest of the response while the card answers "wait"
		for (;;) {
			try {
				rsp = nfcTag.transceive(sendData);
			} catch (IOException e) {
				e.printStackTrace();
				return EXCP_COMM_TRANSCEIVE;
			}
			
			if (null != rsp) {
				if (rsp.length > 0) {
					// Loops only when the whole reply's hex text equals WAIT_RESPONSE, so a longer
					// reply that ends in the same bytes ends the loop.
					if (!WAIT_RESPONSE.equals(Utils.bytes2HexString(rsp))) {
						break;
					}
				} else {
					break;
				}
			} else {
				break;
			}
			
			sendData = getResponse;
		}

		if (rsp != null && (rsp.length > 0) ) {
			// recvData must hold at least rsp.length bytes, else FT_RECV_LEN_ERROR. Only the final
			// reply is returned, not the earlier wait replies.
			if (rsp.length > recvData.length) {
				return FT_RECV_LEN_ERROR;
			}
			System.arraycopy(rsp, 0, recvData, 0, rsp.length);
			recvDataLen[0] = rsp.length;
		} else {
			return ERROR_RECV_DATA;
		}
		return FT_SUCCESS;
	}

	@Override
	public void finalized() {
		// Clearing apiNfc makes the next getInstance create a new object; NfcSDKNatives keeps the
		// old reference until its init runs again.
		nfcTag = null;
		nfcAdapter = null;
		apiNfc = null;
	}

}
