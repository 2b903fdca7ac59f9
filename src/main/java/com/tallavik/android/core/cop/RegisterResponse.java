package com.tallavik.android.core.cop;

import com.tallavik.android.core.IRazerUser;

/** Reply to a signup: the new user, and the key that asks for the login's verification. */
public class RegisterResponse extends CopResponse implements IRazerUser
{
    public String GetRegistrationKey() { return GetText("User", "registration-key"); }
}
