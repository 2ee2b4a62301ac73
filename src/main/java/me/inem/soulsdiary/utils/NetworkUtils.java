/*
 * Reports whether the device currently has an active network in the CONNECTED state.
 */
package me.inem.soulsdiary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络相关工具类
 */
public class NetworkUtils {
    /**
     * 判断网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Returns false if there is no active network or its state is anything other than
            // CONNECTED, such as CONNECTING.
            return null != info && info.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }
}
