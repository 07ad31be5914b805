/* Stand-in for the Flurry analytics SDK, which no registry serves: takes the calls and sends nothing. */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }
}
