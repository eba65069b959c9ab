// Stand-in for Crashlytics, the crash-reporting service: nothing is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
