/*
 * Bundles the Context and Tag that NfcSDKNatives.init passes to ApiNfc.init.
 */
package com.zenlevex.nfc.card.sdk;

import android.content.Context;
import android.nfc.Tag;

public class InitParameter {
	public Context mContext = null;
	public Tag mTag = null;

	public InitParameter(Context ctx, Tag tag) {
		mContext = ctx;
		mTag = tag;
	}

}
