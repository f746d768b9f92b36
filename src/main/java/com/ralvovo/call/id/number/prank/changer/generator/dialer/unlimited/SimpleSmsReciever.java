/*
 * Handles an incoming SMS broadcast by rebuilding the message body from its PDUs, logging it and
 * showing it in a long toast.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

public class SimpleSmsReciever extends BroadcastReceiver
{
    private static final String TAG = "Hello";
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // A long message comes as several PDUs in one broadcast; their bodies are joined in order.
        SmsMessage message = SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]);
        String body = message.getMessageBody();
        // The PDU array is read again to add the rest; the loop starts at 1 because PDU 0 is
        // already in body.
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        for (int i = 1; i < pdus.length; i++) {
            body += SmsMessage.createFromPdu((byte[]) pdus[i]).getMessageBody();
        }

        Log.e(TAG, body);

        // The joined body is shown after the "SMS Received : " prefix.
        Toast.makeText(context, "SMS Received : "+ body, Toast.LENGTH_LONG).show();
    }
}
