/*
 * Starts PetService in the foreground after boot or an update of this app, but only when boot
 * start is enabled and the user has not stopped the pet; any failure is swallowed.
 */
package com.ds.dspet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "DSHPet";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx == null) return;
        try {
            // A null intent yields a null action, which matches neither broadcast.
            String action = intent == null ? null : intent.getAction();
            boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
            boolean upd  = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
            if (!boot && !upd) return;

            if (!Prefs.getBootStart(ctx)) return;

            if (Prefs.isUserStopped(ctx)) return;

            ctx.startForegroundService(new Intent(ctx, PetService.class));
        } catch (Throwable t) {
        }
    }
}
