/*
 * Watches incoming SMS broadcasts for the member registration verification text and hands the code
 * to ConfirmSmsActivity. onReceive rebuilds the full message from every PDU in the broadcast and
 * checks it for VERIFICATION_INDICATOR. If the text is there, it takes the last four characters as
 * the code and starts the activity with them split into single-character slots; any other message
 * is only logged.
 */
package com.syviria.fans.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.syviria.fans.activity.ConfirmSmsActivity;
import com.syviria.fans.util.LogUtil;

public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = SmsReceiver.class.getSimpleName();

    /**
     * Matched anywhere in the joined text, not only at its start.
     */
    private final static String VERIFICATION_INDICATOR = "7-Fans member registration verification code";

    @Override
    public void onReceive(Context context, Intent intent) {
        // ---get the SMS message passed in---
        if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            StringBuilder sb = new StringBuilder();

            if (bundle != null) {
                try {
                    // A long SMS arrives as several PDUs; joining their bodies in order lets the
                    // indicator and the trailing code be found even when they fall in different
                    // parts. If the bundle has no pdus entry, pdus.length throws and the catch
                    // below logs it.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        sb.append(msgs[i].getMessageBody());
                    }

                    if (sb.toString().contains(VERIFICATION_INDICATOR)) {
                        // the verification code is the last 4 characters of the message
                        int otpStart = Math.max(0, sb.length() - 4);
                        String otp = sb.substring(otpStart);

                        Intent smsAct = new Intent(context, ConfirmSmsActivity.class);
                        // NEW_TASK is needed because the activity is started from a receiver's
                        // Context rather than from an Activity.
                        smsAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        smsAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        smsAct.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Slot 0 holds a placeholder and each character of the code follows, as
                        // ConfirmSmsActivity reads slots 1 to 4: "1234" becomes " ", "1", "2", "3", "4".
                        smsAct.putExtra("DIGIT_ARRAY", (" " + otp).split(""));
                        context.startActivity(smsAct);
                    } else {
                        LogUtil.d(TAG, "not from 7-Fans: " + sb.toString());
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
