package com.tallavik.android.core.cop;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of the token service to a revoke: success unless it carries an "error". */
public class RevokeTokenResponse
{
    private boolean m_success;
    private String m_error;

    public void Parse(String raw) throws JSONException
    {
        m_success = false;
        m_success = !new JSONObject(raw).has("error");
    }

    public boolean IsSuccess() { return m_success; }

    public void SetError(String error) { m_error = error; }
}
