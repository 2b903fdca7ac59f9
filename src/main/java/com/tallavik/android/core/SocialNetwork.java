package com.tallavik.android.core;

import android.text.TextUtils;

/** A social network sign-in to link at signup: the network's name and the token it issued. */
public class SocialNetwork
{
    private final String m_name;
    private final String m_token;

    public SocialNetwork(String name, String token)
    {
        m_name = name;
        m_token = token;
    }

    /** The child elements of a signup's sns element, one per line. */
    public String BuidXml()
    {
        return "<name>" + TextUtils.htmlEncode(m_name) + "</name>\n"
                + "<token>" + TextUtils.htmlEncode(m_token) + "</token>\n";
    }
}
