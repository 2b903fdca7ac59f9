package com.tallavik.android.core;

/** What a login name is: an e-mail address, a phone number or a user name. */
public enum LoginType
{
    Email,
    Phone,
    RazerId
}
