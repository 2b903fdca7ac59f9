package com.tallavik.android.core;

/** The token service's reply could not be read as a token. Unchecked. */
public class InvalidAccessTokenException extends RuntimeException
{
    public InvalidAccessTokenException() { super("Invalid access token reply"); }
}
