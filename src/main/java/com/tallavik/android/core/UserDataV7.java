/*
 * Holds the extra fields of a version-7 user update on top of the inherited profile fields. Each
 * field has a setter and a getter, and each field except the three switches also has a Has... test
 * that tells whether it is set.
 */
package com.tallavik.android.core;

import android.text.TextUtils;

/**
 * The fields of a version-7 user update: the profile fields, plus where the user lives, separate
 * units for weight and height, and the fitness settings (time zone and three switches).
 */
public class UserDataV7 extends UserProfile
{
    private String m_city;
    private String m_country;
    private String m_timezone;
    private String m_aboutMe;
    /**
     * Unit for weight and unit for height, kept apart from the single unit UserProfile holds; null
     * means unset.
     */
    private FitnessUnit m_weightUnit;
    private FitnessUnit m_heightUnit;
    /**
     * The three switches have no Has... test and start false, so an object whose switches were
     * never set reports all three as off.
     */
    private boolean m_pushNotifications;
    private boolean m_autoTimezone;
    private boolean m_autoLocation;

    /**
     * TextUtils.isEmpty is true for both null and "", so SetCity("") leaves HasCity false; the
     * same holds for country, time zone and about-me.
     */
    public boolean HasCity() { return !TextUtils.isEmpty(m_city); }
    public String GetCity() { return m_city; }
    public void SetCity(String city) { m_city = city; }

    public boolean HasCountry() { return !TextUtils.isEmpty(m_country); }
    public String GetCountry() { return m_country; }
    public void SetCountry(String country) { m_country = country; }

    public boolean HasTimezone() { return !TextUtils.isEmpty(m_timezone); }
    public String GetTimezone() { return m_timezone; }
    public void SetTimezone(String timezone) { m_timezone = timezone; }

    public boolean HasAboutMe() { return !TextUtils.isEmpty(m_aboutMe); }
    public String GetAboutMe() { return m_aboutMe; }
    public void SetAboutMe(String aboutMe) { m_aboutMe = aboutMe; }

    public boolean HasWeightFitnessUnit() { return m_weightUnit != null; }
    public FitnessUnit GetWeightFitnessUnit() { return m_weightUnit; }
    public void SetWeightFitnessUnit(FitnessUnit unit) { m_weightUnit = unit; }

    public boolean HasHeightFitnessUnit() { return m_heightUnit != null; }
    public FitnessUnit GetHeightFitnessUnit() { return m_heightUnit; }
    public void SetHeightFitnessUnit(FitnessUnit unit) { m_heightUnit = unit; }

    public boolean IsPushNotificationEnabled() { return m_pushNotifications; }
    public void SetPushNotificationEnabled(boolean enabled) { m_pushNotifications = enabled; }

    public boolean IsAutoTimezoneEnabled() { return m_autoTimezone; }
    public void SetAutoTimezoneEnabled(boolean enabled) { m_autoTimezone = enabled; }

    public boolean IsAutoLocationEnabled() { return m_autoLocation; }
    public void SetAutoLocationEnabled(boolean enabled) { m_autoLocation = enabled; }
}
