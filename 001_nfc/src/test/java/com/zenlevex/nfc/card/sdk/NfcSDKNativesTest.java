/*
 * Checks the static NfcSDKNatives calls under Robolectric, using a simulated phone whose NFC
 * adapter exists and is switched on, and a mock card that offers ISO-DEP. A test calls init with
 * an InitParameter that holds the activity and the card. It then reads the ApiNfc singleton's
 * nfcTag field by reflection and queues the card's replies on that field's ShadowIsoDep. tearDown
 * calls finalized after every test, so no test inherits the previous test's instance or
 * connection. The assertions fix the result codes for init, connect, disconnect, isConnected and
 * transceive, including those for missing NFC, a missing card or a missing init.
 */
package com.zenlevex.nfc.card.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NfcSDKNativesTest {
	/**
	 * Parsed from 24 hex digits into 12 bytes; tests send it whole, or claim a length one shorter
	 * than it.
	 */
	private static final byte[] SELECT = Utils.hexString2Bytes("00A4040007A0000000031010");
	/**
	 * The reply the card gives while it is not ready; the wait test queues it twice ahead of DATA.
	 */
	private static final byte[] WAIT = {(byte) 0x91, 0x00};
	/**
	 * Four bytes ending in 90 00, so 4 is the length expected in recvLen[0], and a 3-byte buffer
	 * is too small for it.
	 */
	private static final byte[] DATA = {0x6F, 0x10, (byte) 0x90, 0x00};

	private Activity activity;
	private Tag card;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Init checks both that NFC exists and that it is enabled, so the feature flag, the
		// hardware flag and the enabled state are all set here.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		// The mock tag has a four-byte UID and lists only ISO_DEP; an NFC_A-only tag makes init
		// return ERROR_NO_TAG.
		card = Tag.createMockTag(new byte[] {0x04, 0x1A, 0x2B, 0x3C}, new int[] {TagTechnology.ISO_DEP},
				new Bundle[] {new Bundle()}, 0);
	}

	@After
	public void tearDown() {
		// finalized replaces the ApiNfc instance, so the next test starts without a card or a
		// connection.
		NfcSDKNatives.finalized();
	}

	/** Inits with the card and queues its replies on the IsoDep that the SDK keeps. */
	private void initWithReplies(byte[]... replies) {
		// init has to succeed first, because it creates the nfcTag IsoDep that the replies are
		// queued on.
		assertEquals(ApiNfc.FT_SUCCESS, NfcSDKNatives.init(new InitParameter(activity, card)));
		// Reads the SDK's nfcTag field by reflection, so renaming that field breaks every test
		// that uses this helper.
		IsoDep isoDep = ReflectionHelpers.getField(ApiNfc.getInstance(), "nfcTag");
		ShadowIsoDep shadow = Shadow.extract(isoDep);
		// The shadow returns these replies one per transceive, in order; connect and disconnect
		// work even when none are queued.
		shadow.setTransceiveResponseQueue(new ArrayDeque<>(Arrays.asList(replies)));
	}

	@Test
	public void initKeepsTheCard() {
		assertEquals(ApiNfc.FT_SUCCESS, NfcSDKNatives.init(new InitParameter(activity, card)));
	}

	@Test
	public void connectQueryAndDisconnect() {
		initWithReplies();
		assertFalse(NfcSDKNatives.isConnected());
		assertEquals(ApiNfc.FT_SUCCESS, NfcSDKNatives.connect());
		// A second connect on a connected card also returns FT_SUCCESS, so connecting twice is not
		// an error.
		assertEquals(ApiNfc.FT_SUCCESS, NfcSDKNatives.connect());
		assertTrue(NfcSDKNatives.isConnected());
		assertEquals(ApiNfc.FT_SUCCESS, NfcSDKNatives.disconnect());
		assertFalse(NfcSDKNatives.isConnected());
	}

	@Test
	public void transceiveAsksForTheRestWhileTheCardWaits() {
		initWithReplies(WAIT, WAIT, DATA);
		byte[] recv = new byte[16];
		int[] recvLen = new int[1];
		// 1000 is the timeout. The SDK must get past both WAIT replies and return only the 4 bytes
		// of DATA.
		assertEquals(ApiNfc.FT_SUCCESS, NfcSDKNatives.transceive(SELECT, SELECT.length, recv, recvLen, 1000));
		assertEquals(DATA.length, recvLen[0]);
		assertArrayEquals(DATA, Arrays.copyOf(recv, recvLen[0]));
	}

	@Test
	public void finalizedNeedsInitAgainAndVersionStays() {
		initWithReplies();
		ApiNfc before = ApiNfc.getInstance();
		NfcSDKNatives.finalized();
		// In this state connect and disconnect give different codes: ERROR_NO_NFC and
		// ERROR_NO_TAG.
		assertEquals(ApiNfc.ERROR_NO_NFC, NfcSDKNatives.connect());
		assertEquals(ApiNfc.ERROR_NO_TAG, NfcSDKNatives.disconnect());
		// finalized swaps in a fresh ApiNfc, but the version string it reports stays the same.
		assertNotSame(before, ApiNfc.getInstance());
		assertEquals("V2020.04.05.1.1", ApiNfc.getInstance().getSdkVersion());
	}

	@Test
	public void initReportsMissingNfcOrCard() {
		Tag noIsoDep = Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NFC_A},
				new Bundle[] {new Bundle()}, 0);
		// Each condition is restored before the next check, so each init fails for one reason
		// only: no hardware, NFC off, a null card, then a card without ISO_DEP.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		assertEquals(ApiNfc.ERROR_NO_NFC, NfcSDKNatives.init(new InitParameter(activity, card)));
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
		assertEquals(ApiNfc.ERROR_NFC_DISABLED, NfcSDKNatives.init(new InitParameter(activity, card)));
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		assertEquals(ApiNfc.ERROR_NO_TAG, NfcSDKNatives.init(new InitParameter(activity, null)));
		assertEquals(ApiNfc.ERROR_NO_TAG, NfcSDKNatives.init(new InitParameter(activity, noIsoDep)));
	}

	@Test
	public void transceiveRejectsLongRepliesBadArgumentsAndEmptyReplies() {
		initWithReplies(DATA, new byte[0]);
		byte[] recv = new byte[16];
		int[] recvLen = new int[1];
		// A 3-byte buffer cannot hold the 4-byte DATA reply, which gives FT_RECV_LEN_ERROR.
		assertEquals(ApiNfc.FT_RECV_LEN_ERROR,
				NfcSDKNatives.transceive(SELECT, SELECT.length, new byte[DATA.length - 1], recvLen, 1000));
		// Claiming 11 bytes of the 12-byte SELECT gives EXCP_COMM_TRANSCEIVE, not a parameter
		// error.
		assertEquals(ApiNfc.EXCP_COMM_TRANSCEIVE,
				NfcSDKNatives.transceive(SELECT, SELECT.length - 1, recv, recvLen, 1000));
		// An empty command with length 0 is rejected as FT_PARAMETER_ERROR.
		assertEquals(ApiNfc.FT_PARAMETER_ERROR, NfcSDKNatives.transceive(new byte[0], 0, recv, recvLen, 1000));
		// The empty reply queued last makes this call return ERROR_RECV_DATA.
		assertEquals(ApiNfc.ERROR_RECV_DATA, NfcSDKNatives.transceive(SELECT, SELECT.length, recv, recvLen, 1000));
	}

	@Test
	public void callsBeforeInitFindNoCard() {
		// Clearing the static mApiNfcardOTP field returns NfcSDKNatives to its never-initialised
		// state; every call then answers ERROR_NO_TAG, and isConnected answers false.
		ReflectionHelpers.setStaticField(NfcSDKNatives.class, "mApiNfcardOTP", null);
		assertEquals(ApiNfc.ERROR_NO_TAG, NfcSDKNatives.connect());
		assertEquals(ApiNfc.ERROR_NO_TAG, NfcSDKNatives.disconnect());
		assertFalse(NfcSDKNatives.isConnected());
		assertEquals(ApiNfc.ERROR_NO_TAG, NfcSDKNatives.transceive(SELECT, SELECT.length, new byte[16], new int[1], 1000));
	}
}
