/*
 * Logs the action of each broadcast it receives under DeviceInfo.TAG. NetState reports the current
 * network by passing the given context, cast to an Activity, to DeviceInfo.getNetwrokState.
 */
package npc.sdk.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import platform.datatracking.DeviceInfo;
import platform.datatracking.LogUtil;

/**
 * Follows network changes and names the current network (DeviceInfo.Network_*).
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(DeviceInfo.TAG, "net change:" + intent.getAction());
    }

    public String NetState(Context context) {
        return DeviceInfo.getNetwrokState((Activity) context);
    }
}
