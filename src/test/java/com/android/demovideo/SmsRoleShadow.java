/*
 * Shadows the hidden SmsApplication so that setting the default SMS app only writes the package
 * name into the secure setting sms_default_application, through the given context's content
 * resolver.
 */
package com.android.demovideo;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no SMS role holder list, so choosing the default SMS app records the choice where
 * Android keeps it.
 */
@Implements(className = "com.android.internal.telephony.SmsApplication", isInAndroidSdk = false)
public class SmsRoleShadow {
    @Implementation
    protected static void setDefaultApplication(String packageName, Context context) {
        Settings.Secure.putString(context.getContentResolver(), "sms_default_application", packageName);
    }
}
