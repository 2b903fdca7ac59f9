package com.tallavik.android.core;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Raw calls to the account service that check the HTTP status. */
public class ApiRequestHelper
{
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * POSTs body (JSON when isJson, else XML) with the extra headers, if any, and returns the reply
     * body when the HTTP status is expectedStatus. Otherwise 401 throws UnauthorizedException, any
     * other 4xx UsageException, and anything else WSException; each carries the reply body.
     */
    public static String rawPostRawUrl(String url, int expectedStatus, String body, boolean isJson,
            Map<String, String> headers) throws WSException, UsageException, UnauthorizedException, IOException
    {
        Request.Builder builder = new Request.Builder().url(url)
                .post(RequestBody.create(body, isJson ? JSON : XML));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                builder.header(header.getKey(), header.getValue());
        }
        try (Response response = HttpUtility.getInstance().execute(builder.build())) {
            String reply = response.body().string();
            int status = response.code();
            if (status == expectedStatus)
                return reply;
            if (status == 401)
                throw new UnauthorizedException(reply);
            if (status >= 400 && status < 500)
                throw new UsageException(status, reply);
            throw new WSException(status, reply);
        }
    }
}
