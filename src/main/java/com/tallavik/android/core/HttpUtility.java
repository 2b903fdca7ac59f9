package com.tallavik.android.core;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The one HTTP client of the account client. Calls block: run them off the main thread. */
public class HttpUtility
{
    private static final HttpUtility s_instance = new HttpUtility();

    private final OkHttpClient m_client = new OkHttpClient();

    private HttpUtility() { }

    public static HttpUtility getInstance() { return s_instance; }

    /** Sends the request and returns the reply body, also when the HTTP status is an error. */
    public String getStringResponse(Request request) throws IOException
    {
        try (Response response = execute(request)) {
            return response.body().string();
        }
    }

    /** Sends the request; the caller closes the response. */
    Response execute(Request request) throws IOException
    {
        return m_client.newCall(request).execute();
    }
}
