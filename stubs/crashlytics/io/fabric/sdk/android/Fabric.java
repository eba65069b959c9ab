// Stand-in for Fabric, the Crashlytics SDK host: nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Kits are never started here, unlike the real with(), which initializes them.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
