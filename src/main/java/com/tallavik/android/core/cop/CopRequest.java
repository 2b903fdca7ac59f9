package com.tallavik.android.core.cop;

import android.text.TextUtils;

import com.tallavik.android.core.HttpUtility;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A call to the account service (COP): an XML document, built by the subclass into m_request, sent
 * to the subclass's GetUrl under the base URL. The reply is an XML document too.
 */
public abstract class CopRequest
{
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");

    /** Base URL of the account service, set by SynapseSDK.Init. */
    protected static volatile String URL = "https://cop.vendor.example";

    protected String m_request;

    public static void SetUrl(String url) { URL = url; }

    protected abstract String GetUrl();

    /** POSTs m_request and returns the reply body, also when the HTTP status is an error. */
    protected String ExecuteRequest() throws IOException
    {
        Request request = new Request.Builder().url(GetUrl()).post(RequestBody.create(m_request, XML)).build();
        return HttpUtility.getInstance().getStringResponse(request);
    }

    /** GETs GetUrl and returns the reply body, also when the HTTP status is an error. */
    protected String ExecuteGetRequest() throws IOException
    {
        return HttpUtility.getInstance().getStringResponse(new Request.Builder().url(GetUrl()).get().build());
    }

    /** One element with the escaped text of value and a line end; a null value gives an empty element. */
    protected static String BuildTag(String name, Object value)
    {
        return "<" + name + ">" + (value == null ? "" : Sanitize(String.valueOf(value))) + "</" + name + ">\n";
    }

    /** Escapes a text value for XML; null gives "". */
    protected static String Sanitize(String value)
    {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }
}
