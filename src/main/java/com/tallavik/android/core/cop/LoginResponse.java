package com.tallavik.android.core.cop;

import com.tallavik.android.core.IRazerUser;

/** Reply to a sign-in: the signed-in user (User/ID and User/Token). */
public class LoginResponse extends CopResponse implements IRazerUser
{
    public void SetRawResponse(String raw) { m_rawResponse = raw; }
}
