package com.tallavik.android.core;

/** The service refused the user's credentials (HTTP 401). */
public class UnauthorizedException extends WSException
{
    public UnauthorizedException(String message) { super(401, message); }
}
