package com.tallavik.android.core;

/** The account has no two-factor method set up: status 4329. */
public class TfaNotSetupException extends WSException
{
    public TfaNotSetupException() { super(4329, "Two-factor authentication is not set up"); }
}
