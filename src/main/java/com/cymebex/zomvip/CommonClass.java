/*
 * Two static checks made through Android system services. One checks whether the active network is
 * connected. The other checks whether ServerPushService is listed among the services the
 * ActivityManager reports as running.
 */
package com.cymebex.zomvip;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonClass {

    // 是否有网络连接
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network (null) and a network that is still connecting both count as offline.
        return info != null && info.isConnected();
    }

    // 推送服务是否在运行
    public static boolean isServiceWorked(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and the match is by fully qualified class
        // name, so another class with the same simple name does not count.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (ServerPushService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
