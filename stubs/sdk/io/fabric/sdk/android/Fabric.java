// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the Fabric SDK is not served from Maven Central).
// Fabric.with keeps the application context and the kits it was given; there is no Fabric service
// behind it.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    /**
     * The first call sets Fabric up; later calls return the same instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext(),
                    new ArrayList<>(Arrays.asList(kits)));
        }
        return singleton;
    }
}
