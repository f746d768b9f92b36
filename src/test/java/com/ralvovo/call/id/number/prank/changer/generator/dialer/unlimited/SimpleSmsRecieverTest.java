/*
 * Checks that an SMS_RECEIVED broadcast makes the app's receiver toast the message body after "SMS
 * Received : ".
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimpleSmsRecieverTest {

    /** A GSM SMS-DELIVER from +15551234567 whose body is "Call me at 5". */
    private static final String PDU = "00040B915155214365F70000622161919300000CC3309B0D6A9741613AA806";

    @Test
    public void anIncomingSmsShowsItsBody() {
        byte[] pdu = new byte[PDU.length() / 2];
        // Each pair of hex digits becomes one byte, so the array is half the string's length.
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.provider.Telephony.SMS_RECEIVED")
                        .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // Runs the queued broadcast delivery and toast before the assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS Received : Call me at 5", ShadowToast.getTextOfLatestToast());
    }
}
