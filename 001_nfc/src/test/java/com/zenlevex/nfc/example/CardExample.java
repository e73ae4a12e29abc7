/*
 * Walks through the SDK the way a host app would and prints each result code. It sets up an
 * NFC-enabled phone, calls init with an ISO-DEP tag and queues the card's replies. It then
 * connects, checks the connection, sends one command, prints the reply in hex, disconnects, prints
 * the version and finalizes. The replies are queued after init, because init creates the IsoDep
 * held in ApiNfc's nfcTag field. They are also queued before transceive, which uses them up in
 * order.
 */
package com.zenlevex.nfc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.zenlevex.nfc.card.sdk.ApiNfc;
import com.zenlevex.nfc.card.sdk.InitParameter;
import com.zenlevex.nfc.card.sdk.NfcSDKNatives;
import com.zenlevex.nfc.card.sdk.Utils;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host app's part, run under Robolectric: mvn -q -f 001_nfc test -Dtest=CardExample
 */
@RunWith(RobolectricTestRunner.class)
public class CardExample {

	@Test
	public void run() {
		// The phone: an NFC adapter that is switched on.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Init checks that NFC hardware exists and is enabled, so these three lines must come
		// before it.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);

		// The card the app discovered: ISO-DEP, first asking to wait (91 00), then answering.
		Tag tag = Tag.createMockTag(Utils.hexString2Bytes("041A2B3C"), new int[] {TagTechnology.ISO_DEP},
				new Bundle[] {new Bundle()}, 0);
		// Nothing checks this result code; later steps only work if it was FT_SUCCESS.
		System.out.println("init: " + NfcSDKNatives.init(new InitParameter(activity, tag)));
		// Reads the IsoDep by reflection through the ApiNfc singleton's nfcTag field.
		IsoDep card = ReflectionHelpers.getField(ApiNfc.getInstance(), "nfcTag");
		ShadowIsoDep cardShadow = Shadow.extract(card);
		// The first reply, 91 00, is the wait that the SDK has to get past; the second is 14 bytes
		// ending in 90 00, and replyLen then reports 14.
		cardShadow.setTransceiveResponseQueue(new ArrayDeque<>(Arrays.asList(
				Utils.hexString2Bytes("9100"), Utils.hexString2Bytes("6F0A8408A0000000031010019000"))));

		System.out.println("connect: " + NfcSDKNatives.connect());
		System.out.println("isConnected: " + NfcSDKNatives.isConnected());
		byte[] select = Utils.hexString2Bytes("00A4040007A0000000031010");
		// 256 bytes holds the 14-byte reply; a smaller buffer than the reply would return
		// FT_RECV_LEN_ERROR.
		byte[] reply = new byte[256];
		int[] replyLen = new int[1];
		System.out.println("transceive: " + NfcSDKNatives.transceive(select, select.length, reply, replyLen, 1000));
		// Only the first replyLen[0] bytes are printed, 14 bytes as 28 hex digits, and the rest of
		// the buffer is left out.
		System.out.println("reply: " + Utils.bytes2HexString(Arrays.copyOf(reply, replyLen[0])));
		System.out.println("disconnect: " + NfcSDKNatives.disconnect());
		System.out.println("version: " + ApiNfc.getInstance().getSdkVersion());
		// After this, any further call needs init again.
		NfcSDKNatives.finalized();
		System.out.println("finalized");
	}
}
