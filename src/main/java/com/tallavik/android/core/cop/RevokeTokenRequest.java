/*
 * Revokes an OAuth refresh token with a GET to the revoke endpoint that carries the token as a
 * query parameter. The okhttp request is built once in the constructor, and Execute runs it and
 * parses the reply.
 */
package com.tallavik.android.core.cop;

import android.net.Uri;

import com.tallavik.android.core.HttpUtility;
import com.tallavik.android.core.Logger;

import okhttp3.Request;

public class RevokeTokenRequest extends OAuthRequest{
    private static final String TAG = "RevokeTokenRequest";
    private static final String REFRESH_TOKEN = "refresh_token";

    RevokeTokenResponse m_response;

    Request request = null;

    public RevokeTokenRequest(Token token) {
        super();
        m_response = new RevokeTokenResponse();

        // Uri.Builder percent-encodes the token value, so characters such as + or / survive in the
        // query string.
        String reqUrl= Uri.parse(URL+"/revoke").buildUpon()
                .appendQueryParameter(REFRESH_TOKEN, token.refreshToken)
                .build()
                .toString();

        request = createRequestBuilder().url(reqUrl).get().build();
    }

    /**
     * Never throws: any exception is logged, and the result comes from the response's own success
     * flag. When the parsed reply is not a success, the raw body is kept as the error text.
     */
    public boolean Execute() {
        try
        {
            String raw_response = HttpUtility.getInstance().getStringResponse(request);
            m_response.Parse(raw_response);
            if (!m_response.IsSuccess()) m_response.SetError(raw_response);
        } catch(Exception ex) {
            Logger.e(TAG, "Execute failed", ex);
        }

        return m_response.IsSuccess();
    }
}
