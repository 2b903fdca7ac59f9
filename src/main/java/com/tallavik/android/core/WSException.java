package com.tallavik.android.core;

/**
 * A call to the account web service failed. The code is the service's status code (for example
 * 4114, invalid token) or the HTTP status, and 0 when neither is known; the message is the
 * service's message or the raw reply.
 */
public class WSException extends Exception
{
    private final int m_code;

    public WSException(int code, String message)
    {
        super(message);
        m_code = code;
    }

    public int getCode() { return m_code; }
}
