package com.tallavik.android.core;

import com.tallavik.android.core.cop.CopRequest;
import com.tallavik.android.core.cop.OAuthRequest;

/**
 * Settings of the account client: the app's service code (sent in every COP request), its OAuth
 * client id and scope, and the base URLs of the account service and of the token service. Init
 * sets them before any request is built.
 */
public class SynapseSDK
{
    private static final SynapseSDK s_instance = new SynapseSDK();

    private int m_serviceCode;
    private String m_oauthClientId = "";
    private String m_scope = "";

    private SynapseSDK() { }

    public static SynapseSDK GetInstance() { return s_instance; }

    public void Init(int serviceCode, String oauthClientId, String scope, String copUrl, String oauthUrl)
    {
        m_serviceCode = serviceCode;
        m_oauthClientId = oauthClientId;
        m_scope = scope;
        CopRequest.SetUrl(copUrl);
        OAuthRequest.SetUrl(oauthUrl);
    }

    public int GetServiceCode() { return m_serviceCode; }

    public String GetOAuthClientId() { return m_oauthClientId; }

    public String GetScope() { return m_scope; }
}
