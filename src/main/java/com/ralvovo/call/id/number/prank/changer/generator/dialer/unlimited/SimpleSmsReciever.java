package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

/**
 * This throws if the broadcast carries no extras or an empty "pdus" array.
 */
public class SimpleSmsReciever extends BroadcastReceiver
{
    private static final String TAG = "Hello";
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // Only the first PDU of the broadcast is read
        SmsMessage message = SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]);

        Log.e(TAG, message.getMessageBody());

        Toast.makeText(context, "SMS Received : "+ message.getMessageBody(), Toast.LENGTH_LONG).show();
    }
}
