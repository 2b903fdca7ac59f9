package com.tallavik.android.core;

/** The one-time code (SMS, e-mail or authenticator) was rejected: status 4512. */
public class InvalidOtpCode extends WSException
{
    public InvalidOtpCode() { super(4512, "Invalid OTP code"); }
}
