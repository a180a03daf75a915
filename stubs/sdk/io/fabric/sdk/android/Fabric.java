// Stand-in for the Fabric SDK (not served by the registry): logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "with " + Arrays.toString(kits));
        return INSTANCE;
    }
}
