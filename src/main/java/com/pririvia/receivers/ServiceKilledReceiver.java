/*
 * Restarts StepCounterService whenever it receives a broadcast; StepCounterService sends it one
 * from onDestroy so counting goes on.
 */
package com.pririvia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvia.services.StepCounterService;

public class ServiceKilledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, StepCounterService.class);
        context.startService(serviceIntent);
    }
}
