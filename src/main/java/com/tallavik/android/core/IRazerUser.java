package com.tallavik.android.core;

/** A signed-in account: its user id and the session token the account service issued. */
public interface IRazerUser
{
    String GetId();

    String GetToken();
}
