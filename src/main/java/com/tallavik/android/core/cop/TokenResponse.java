package com.tallavik.android.core.cop;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of the token service: a token, or an "error" with its description. */
public class TokenResponse
{
    private Token m_token;
    private String m_error;

    public void Parse(String raw) throws JSONException
    {
        m_token = null;
        JSONObject obj = new JSONObject(raw);
        m_error = obj.optString("error", null);
        if (m_error == null)
            m_token = new Token(obj);
    }

    /** False before Parse, for an error reply and for a reply without an access token. */
    public boolean IsSuccess() { return m_token != null && !m_token.accessToken.isEmpty(); }

    public Token GetToken() { return m_token; }
}
