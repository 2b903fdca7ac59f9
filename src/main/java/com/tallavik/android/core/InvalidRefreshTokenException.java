package com.tallavik.android.core;

/** The refresh token was refused by the token service. */
public class InvalidRefreshTokenException extends Exception
{
    public InvalidRefreshTokenException() { super("Invalid refresh token"); }
}
