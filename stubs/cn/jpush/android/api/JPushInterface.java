/* Stand-in for the JPush push service: there is no push server here, so init does nothing. */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void init(Context context) {
    }
}
