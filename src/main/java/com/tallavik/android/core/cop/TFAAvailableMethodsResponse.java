package com.tallavik.android.core.cop;

/** Reply to a two-factor call; the request reads its payload from the raw text. */
public class TFAAvailableMethodsResponse extends CopResponse
{
    public String getRawResponse() { return m_rawResponse; }
}
