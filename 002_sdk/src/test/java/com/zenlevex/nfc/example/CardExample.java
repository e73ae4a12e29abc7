/*
 * Runs the SDK the way a host app would in this version. It loads the native library, sets up an
 * NFC-enabled phone, calls init with the activity alone, then lets a card reach the reader through
 * the adapter. It prints the result code of connect, isConnected, transceive and disconnect in
 * turn, prints the reply in hex and the version, then calls finalized. The card's replies are
 * queued on the IsoDep that ApiNfc holds in nfcTag, which is read after the tag has been
 * dispatched.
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
import com.zenlevex.nfc.card.sdk.NfcSDKNatives;
import com.zenlevex.nfc.card.sdk.utils.NfcStringUtils;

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
 * The host app's part, run under Robolectric: mvn -q -f 002_sdk test -Dtest=CardExample
 */
@RunWith(RobolectricTestRunner.class)
public class CardExample {

    @Test
    public void run() {
        // The app's native library (its stand-in from stubs/), then a phone with NFC switched on.
        System.load(System.getProperty("native.stub"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The adapter is kept so the card can be dispatched to it after init.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        // init turns on reader mode, so it must run before the tag is dispatched.
        System.out.println("init: " + NfcSDKNatives.init(activity));

        // A card reaches the reader: ISO-DEP, first asking to wait (91 00), then answering.
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(NfcStringUtils.hexString2Bytes("041A2B3C"),
                new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0));
        // Reads the IsoDep by reflection through the ApiNfc singleton's nfcTag field.
        IsoDep card = ReflectionHelpers.getField(ApiNfc.getInstance(), "nfcTag");
        ShadowIsoDep cardShadow = Shadow.extract(card);
        // The first reply, 91 00, is the wait the SDK gets past; the second is 14 bytes ending in
        // 90 00, and replyLen then reports 14.
        cardShadow.setTransceiveResponseQueue(new ArrayDeque<>(Arrays.asList(
                NfcStringUtils.hexString2Bytes("9100"), NfcStringUtils.hexString2Bytes("6F0A8408A0000000031010019000"))));

        System.out.println("connect: " + NfcSDKNatives.connect());
        System.out.println("isConnected: " + NfcSDKNatives.isConnected());
        byte[] select = NfcStringUtils.hexString2Bytes("00A4040007A0000000031010");
        // 256 bytes holds the 14-byte reply; a smaller buffer than the reply would return
        // FT_RECV_LEN_ERROR.
        byte[] reply = new byte[256];
        int[] replyLen = new int[1];
        System.out.println("transceive: " + NfcSDKNatives.transceive(select, select.length, reply, replyLen, 1000));
        // The two-argument overload prints only the first replyLen[0] bytes: 14 bytes become 28
        // hex digits.
        System.out.println("reply: " + NfcStringUtils.bytes2HexString(reply, replyLen[0]));
        System.out.println("disconnect: " + NfcSDKNatives.disconnect());
        System.out.println("version: " + ApiNfc.getInstance().getSdkVersion());
        // finalized also takes the adapter out of reader mode, and any further call needs init
        // again.
        NfcSDKNatives.finalized();
        System.out.println("finalized");
    }
}
