package com.tallavik.android.core;

/**
 * What a version-5 signup sends: the login (e-mail and/or phone) and password, optionally a social
 * network to link, and the new user's profile. A phone number already on another account is moved
 * to the new one only when transferPhone is set.
 */
public class SignupRequest
{
    public UserProfile UserProfile = new UserProfile();

    private final String m_email;
    private final String m_phone;
    private final String m_password;
    private final boolean m_transferPhone;
    private SocialNetwork m_socialNetwork;

    public SignupRequest(String email, String phone, String password, boolean transferPhone)
    {
        m_email = email;
        m_phone = phone;
        m_password = password;
        m_transferPhone = transferPhone;
    }

    public String GetEmail() { return m_email; }

    public String GetPhone() { return m_phone; }

    public String GetPassword() { return m_password; }

    public boolean GetTrasnferPhone() { return m_transferPhone; }

    public boolean HasSocialNetwork() { return m_socialNetwork != null; }

    public SocialNetwork GetSocialNetwork() { return m_socialNetwork; }

    public void SetSocialNetwork(SocialNetwork socialNetwork) { m_socialNetwork = socialNetwork; }
}
