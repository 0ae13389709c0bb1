/*
 * Reacts to power and boot broadcasts by reading the current charging source from the last
 * battery-status broadcast. It shows a toast for USB, and for AC when AC autostart is on. On power
 * connected or boot complete, it opens MainActivity if the autostart setting for that source is
 * on. Power disconnected does nothing.
 */
package com.evtavik.evtavik_map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

public class PlugInControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){
        boolean isAC = false;
        boolean isUSB = false;
        App app = (App)context.getApplicationContext();

        String action = intent.getAction();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and returns the last sticky battery-changed
        // intent.
        Intent batteryStatus = app.registerReceiver(null, ifilter);

        // How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        isUSB = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        isAC = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        // дополнительные действия
        if (app.set.AutoStartAC && isAC)
        { Toast.makeText(context, "AC подключена", Toast.LENGTH_LONG).show();
        }
        if (isUSB)
        {
            Toast.makeText(context, "USB подключена", Toast.LENGTH_LONG).show();
        }
        if (action.equals(Intent.ACTION_POWER_CONNECTED) ||  action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // автозапуск при подключении питания или загрузке
            if (app.set.AutoStartAC && isAC || app.set.AutoStartUSB&&isUSB) {
                Intent i = new Intent(context, MainActivity.class);
                // A new task is required to start an activity from a receiver's context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
        else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
        }
    }
}
