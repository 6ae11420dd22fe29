/*
 * Bound service that listens for SMS only while a client is bound. onBind creates and registers a
 * fresh SmsReceiver for SMS_RECEIVED and returns a binder whose getService hands the caller this
 * instance. onUnbind unregisters that same receiver, so the receiver field must not be replaced
 * between the two calls.
 */
package com.syviria.fans.receiver;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.syviria.fans.util.LogUtil;

public class SmsService extends Service {
    private static final String TAG = SmsService.class.getSimpleName();

    private SmsReceiver receiver;
    private SmsServiceBinder binder = new SmsServiceBinder();

    public class SmsServiceBinder extends Binder {
        public SmsService getService() {
            return SmsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind");
        // dynamically register the receiver while bound
        receiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter ();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(receiver, filter);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(TAG, "onUnbind");
        unregisterReceiver(receiver);
        return super.onUnbind(intent);
    }
}
