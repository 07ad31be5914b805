/*
 * Stand-in for the old C2DM client helper, which no registry serves: no push service answers a
 * registration here, so the registration id stays empty.
 */
package com.google.android.c2dm;

import android.content.Context;

public final class C2DMessaging {
    private C2DMessaging() {
    }

    public static void register(Context context, String senderId) {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }
}
