/* Stand-in for the Localytics analytics SDK, which no registry serves: tags nothing, uploads nothing. */
package com.localytics.android;

import android.content.Context;

import java.util.Map;

public class LocalyticsSession {
    public LocalyticsSession(Context context, String appKey) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }

    public void tagEvent(String event) {
    }

    public void tagEvent(String event, Map<String, String> attributes) {
    }
}
