/*
 * Contract for the card transport: setup, connection, command exchange and teardown calls that
 * return status codes, implemented by ApiNfc.
 */
package com.zenlevex.nfc.card.sdk;

import android.content.Context;
import android.nfc.Tag;

public interface ApiNfcInterface {

	public int init(Context ctx, Tag tag);

	public int connect();

	public int disconnect();

	public boolean isConmected();

	public String getSdkVersion();

	public int transInstructions(byte[] instructions, byte[] recvData, int[] recvDataLen, int timeOut);

	public void finalized();

}
