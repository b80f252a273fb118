// Stand-in for Google Maps' MapsInitializer: remembers the application context that
// BitmapDescriptorFactory resolves icons with.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static Context context;

    public static synchronized void initialize(Context context) {
        MapsInitializer.context = context.getApplicationContext();
    }

    /** The application context given to initialize, or null before it. */
    public static synchronized Context getContext() {
        return context;
    }
}
