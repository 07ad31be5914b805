/* Stand-in for the Crashlytics crash reports kit, which no registry serves: reports nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
