// Stand-in for the companion territories app, another program that is not installed here. The
// S-10 summary asks it for its territory counts with an ordered broadcast (action
// "com.servico.territorios.S10", addressed to com.servico.territorios.AlarmReceiver, extra
// "ServiceYear"); it answers in the result extras with S10_TERRITORIES_TOTAL and
// S10_TERRITORIES_NOTWORKED. This receiver answers with the counts it was given. Register it where
// the companion would be:
// context.registerReceiver(new AlarmReceiver(total, notWorked), new IntentFilter("com.servico.territorios.S10"), Context.RECEIVER_EXPORTED)
// (Robolectric delivers the app's addressed broadcast to it because the class names match).
package com.servico.territorios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver {

    public final int territoriesTotal;
    public final int territoriesNotWorked;

    public AlarmReceiver(int territoriesTotal, int territoriesNotWorked) {
        this.territoriesTotal = territoriesTotal;
        this.territoriesNotWorked = territoriesNotWorked;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.servico.territorios.S10".equals(intent.getAction())) {
            Bundle extras = getResultExtras(true);
            extras.putInt("S10_TERRITORIES_TOTAL", territoriesTotal);
            extras.putInt("S10_TERRITORIES_NOTWORKED", territoriesNotWorked);
        }
    }
}
