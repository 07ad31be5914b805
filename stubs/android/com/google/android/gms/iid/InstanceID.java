/*
 * Stand-in for Play services' InstanceID, which no registry serves: hands out one token per
 * context's application, made here, since no push service is rebuilt.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

public class InstanceID {

    private static InstanceID sInstance;
    private final String mId = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope) {
        return authorizedEntity + ":" + scope + ":" + mId;
    }
}
