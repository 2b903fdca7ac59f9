package com.tallavik.android.core;

/** Sent to the account service by name. */
public enum Gender
{
    Male,
    Female,
    Other
}
