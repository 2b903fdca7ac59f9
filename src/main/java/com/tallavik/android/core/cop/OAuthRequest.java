package com.tallavik.android.core.cop;

import android.os.Build;

import okhttp3.Request;

/** A call to the OAuth token service; the replies are JSON. */
public abstract class OAuthRequest
{
    /** Base URL of the token service, set by SynapseSDK.Init; read when a request is built. */
    protected static volatile String URL = "https://oauth.vendor.example";

    public static void SetUrl(String url) { URL = url; }

    protected Request.Builder createRequestBuilder()
    {
        return new Request.Builder().header("Accept", "application/json");
    }

    /** The name a trusted device is listed under. */
    static String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
