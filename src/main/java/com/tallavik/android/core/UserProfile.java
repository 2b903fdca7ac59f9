/*
 * Holds a user's profile as separate nullable fields, each with a setter, a getter and a Has...
 * test, plus a list of named profile items. A string field counts as set only when it is
 * non-empty. Every other field, whether an object or a boxed number, counts as set when it is not
 * null.
 */
package com.tallavik.android.core;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A user's profile: the free-form items of a profile update, and the fields a signup sends. A
 * field is sent only when it is set (Has...).
 */
public class UserProfile
{
    /**
     * Created once and never replaced. GetProfileItems hands out this same list, so callers add
     * and remove items by changing what it returns.
     */
    private final List<UserProfileItem> m_items = new ArrayList<>();
    private Bitmap m_avatar;
    private String m_razerId;
    private String m_lastName;
    private String m_firstName;
    private String m_nickname;
    private String m_locale;
    private Gender m_gender;
    private Date m_birthdate;
    /**
     * Boxed so that null can mean unset; a weight or height of 0f still makes HasWeight or
     * HasHeight true.
     */
    private Float m_weight;
    private Float m_height;
    private FitnessUnit m_fitnessUnit;
    private Language m_language;

    public List<UserProfileItem> GetProfileItems() { return m_items; }

    public boolean HasAvatar() { return m_avatar != null; }
    public Bitmap GetAvatar() { return m_avatar; }
    public void SetAvatar(Bitmap avatar) { m_avatar = avatar; }

    /**
     * SetRazerId("") reads back as unset through HasRazerId, while GetRazerId still returns the
     * empty string.
     */
    public boolean HasRazerId() { return !TextUtils.isEmpty(m_razerId); }
    public String GetRazerId() { return m_razerId; }
    public void SetRazerId(String razerId) { m_razerId = razerId; }

    public boolean HasLastName() { return !TextUtils.isEmpty(m_lastName); }
    public String GetLastName() { return m_lastName; }
    public void SetLastName(String lastName) { m_lastName = lastName; }

    public boolean HasFirstName() { return !TextUtils.isEmpty(m_firstName); }
    public String GetFirstName() { return m_firstName; }
    public void SetFirstName(String firstName) { m_firstName = firstName; }

    public boolean HasNickname() { return !TextUtils.isEmpty(m_nickname); }
    public String GetNickname() { return m_nickname; }
    public void SetNickname(String nickname) { m_nickname = nickname; }

    public boolean HasLocale() { return !TextUtils.isEmpty(m_locale); }
    public String GetLocale() { return m_locale; }
    public void SetLocale(String locale) { m_locale = locale; }

    public boolean HasGender() { return m_gender != null; }
    public Gender GetGender() { return m_gender; }
    public void SetGender(Gender gender) { m_gender = gender; }

    public boolean HasBirthdate() { return m_birthdate != null; }
    /**
     * Returns the stored Date itself, so changing that Date afterwards changes this profile too;
     * the avatar Bitmap is likewise held by reference.
     */
    public Date GetBirthdate() { return m_birthdate; }
    public void SetBirthdate(Date birthdate) { m_birthdate = birthdate; }

    public boolean HasWeight() { return m_weight != null; }
    public Float GetWeight() { return m_weight; }
    public void SetWeight(Float weight) { m_weight = weight; }

    public boolean HasHeight() { return m_height != null; }
    public Float GetHeight() { return m_height; }
    public void SetHeight(Float height) { m_height = height; }

    public boolean HasFitnessUnit() { return m_fitnessUnit != null; }
    public FitnessUnit GetFitnessUnit() { return m_fitnessUnit; }
    public void SetFitnessUnit(FitnessUnit unit) { m_fitnessUnit = unit; }

    public boolean HasLanguage() { return m_language != null; }
    public Language GetLanguage() { return m_language; }
    public void SetLanguage(Language language) { m_language = language; }
}
