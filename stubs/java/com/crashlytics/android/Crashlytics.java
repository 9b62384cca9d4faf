/*
 * Stand-in for the Crashlytics SDK (crash reports), which no registry serves: only the members
 * this app calls. It sends no reports.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
