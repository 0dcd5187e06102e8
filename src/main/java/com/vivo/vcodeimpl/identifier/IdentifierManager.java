/*
 * Hands out device identifiers from CommonParamsStore through one shared instance. GUID and AAID
 * are filled lazily: each getter reads the stored value and, when it is empty, derives one, stores
 * it and returns it, so later calls and later processes see the same value. VAID and OAID are only
 * read.
 */
package com.vivo.vcodeimpl.identifier;

import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.prefs.PrefsStore.CommonParamsStore;

import java.util.UUID;

/**
 * The device identifiers, kept in CommonParamsStore. GUID is generated here and AAID is the
 * app-scoped Android id; VAID and OAID come from the phone's identifier service and stay as
 * stored (empty where there is none). No advertising id service is present, so there is no
 * AdInfo.
 */
public class IdentifierManager {
    private static final IdentifierManager INSTANCE = new IdentifierManager();

    public static IdentifierManager getInstance() {
        return INSTANCE;
    }

    public String getVAID() {
        return CommonParamsStore.getCommonVaid();
    }

    public String getOAID() {
        return CommonParamsStore.getCommonOaid();
    }

    /**
     * Synchronized, as is getGUID, so two first callers cannot each derive and store a value of
     * their own.
     */
    public synchronized String getAAID() {
        String aaid = CommonParamsStore.getCommonAaid();
        if (TextUtils.isEmpty(aaid)) {
            aaid = Settings.Secure.getString(TrackerConfigImpl.getInstance().getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // An empty Android id is returned but not stored, so the next call asks Settings
            // again.
            if (!TextUtils.isEmpty(aaid)) {
                CommonParamsStore.setCommonAaid(aaid);
            }
        }
        return aaid;
    }

    public synchronized String getGUID() {
        String guid = CommonParamsStore.getCommonGuid();
        if (TextUtils.isEmpty(guid)) {
            // A random type-4 UUID in its 36-character text form.
            guid = UUID.randomUUID().toString();
            CommonParamsStore.setCommonGuid(guid);
        }
        return guid;
    }

    public AdInfo getAdInfo() {
        return null;
    }
}
