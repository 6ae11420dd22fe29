/*
 * Checks that a verification SMS fills the confirm screen. After registering, the stub server's
 * last SMS is wrapped in a PDU and broadcast as SMS_RECEIVED. The receiver starts
 * ConfirmSmsActivity, which is built from the recorded intent, and its digit boxes are read in
 * order.
 */
package com.syviria.fans.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syviria.fans.activity.AccountTest;
import com.syviria.fans.activity.ConfirmSmsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

public class SmsReceiverTest extends AccountTest {

    @Test
    public void verificationSmsFillsTheCodeBoxes() {
        register("jo@example.com", "58901234");
        StubServer.Sent sms = lastSent("SMS");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(sms.text)}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ConfirmSmsActivity screen = Robolectric.buildActivity(ConfirmSmsActivity.class, started).setup().get();
        String boxes = "";
        // Joining the boxes in DIGITS order must give back the code the server sent.
        for (int id : DIGITS) boxes += text(screen, id);
        assertEquals(sms.code, boxes);
    }

    /** A GSM SMS-DELIVER PDU from +85212345678 carrying the text in UCS-2. */
    private static byte[] deliverPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE is the byte order of UCS-2 user data in a PDU.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The header's final byte is the user data length in bytes, taken from the body, so it can
        // hold at most 255 bytes, which is 127 UTF-16 units.
        byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x58, 0x12, 0x32, 0x54, 0x76, (byte) 0xF8, 0x00, 0x08,
                0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) body.length};
        pdu.write(head, 0, head.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
