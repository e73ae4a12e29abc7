/*
 * Static facade over the shared ApiNfc instance. init fetches the instance and passes it the
 * context and tag. Each later call forwards to that instance, or returns ERROR_NO_TAG (false for
 * isConnected) if init never ran.
 */
package com.zenlevex.nfc.card.sdk;

public class NfcSDKNatives {
	private static ApiNfcInterface mApiNfcardOTP = null;

	public static int init(InitParameter init) {
		mApiNfcardOTP = ApiNfc.getInstance();
		return mApiNfcardOTP.init(init.mContext, init.mTag);
	}

	public static int connect() {
		if (mApiNfcardOTP != null) {
			return mApiNfcardOTP.connect();
		} else {
			return ApiNfc.ERROR_NO_TAG;
		}
	}

	public static int disconnect() {
		if (mApiNfcardOTP != null) {
			return mApiNfcardOTP.disconnect();
		} else {
			return ApiNfc.ERROR_NO_TAG;
		}
	}

	public static boolean isConnected() {
		if (mApiNfcardOTP != null) {
			return mApiNfcardOTP.isConmected();
		} else {
			return false;
		}
	}

	/**
	 * sendLength must equal sendData.length; otherwise EXCP_COMM_TRANSCEIVE comes back without
	 * contacting the card. The whole array is sent.
	 */
	public static int transceive(byte[] sendData, int sendLength, byte[] receiveData, int[] receiveLength, int timeOut) {
		int rev = ApiNfc.FT_SUCCESS;
		if (mApiNfcardOTP != null) {
			if (sendData.length != sendLength) {
				return ApiNfc.EXCP_COMM_TRANSCEIVE;
			}
			rev = mApiNfcardOTP.transInstructions(sendData, receiveData, receiveLength, timeOut);
		} else {
			rev = ApiNfc.ERROR_NO_TAG;
		}

		return rev;
	}

	/**
	 * mApiNfcardOTP is not reset here, so later calls still reach the cleared object and fail with
	 * its null-adapter or null-tag codes.
	 */
	public static void finalized() {
		if (mApiNfcardOTP != null) {
			mApiNfcardOTP.finalized();
		}
	}
}
