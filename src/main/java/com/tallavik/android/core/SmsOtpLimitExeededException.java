package com.tallavik.android.core;

/**
 * Too many one-time codes were asked for: status 4320. The previous transaction stays valid, and
 * a new code can be asked for after the remaining seconds.
 */
public class SmsOtpLimitExeededException extends WSException
{
    private final int m_remainingSecs;
    private final String m_lastTransactionId;

    public SmsOtpLimitExeededException(int remainingSecs, String lastTransactionId)
    {
        super(4320, "OTP limit exceeded, retry in " + remainingSecs + " s");
        m_remainingSecs = remainingSecs;
        m_lastTransactionId = lastTransactionId;
    }

    public int getRemainingSecs() { return m_remainingSecs; }

    public String getLastTransactionId() { return m_lastTransactionId; }
}
