// Stands for Crashlytics: reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
