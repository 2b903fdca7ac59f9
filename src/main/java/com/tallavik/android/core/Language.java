package com.tallavik.android.core;

/** A profile language and the code the account service takes for it. */
public enum Language
{
    English("en"),
    German("de"),
    French("fr"),
    Spanish("es"),
    Japanese("ja");

    private final String m_copValue;

    Language(String copValue) { m_copValue = copValue; }

    public String GetCopValue() { return m_copValue; }
}
