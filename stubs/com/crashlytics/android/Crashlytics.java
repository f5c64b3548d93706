// Stand-in for the Crashlytics crash-reporting service, which is not rebuilt here: start() only
// lets MainActivity run, and nothing is reported anywhere.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {}
}
