/*
 * Stand-in for SoLoader: the real one throws at init under Robolectric, and the Conceal
 * replacement in this folder loads no native library, so there is nothing to load.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
