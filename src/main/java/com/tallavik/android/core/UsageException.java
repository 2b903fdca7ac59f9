package com.tallavik.android.core;

/** The service refused the request as malformed (an HTTP 4xx other than 401). */
public class UsageException extends WSException
{
    public UsageException(int code, String message) { super(code, message); }
}
