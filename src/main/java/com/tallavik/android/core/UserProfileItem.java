package com.tallavik.android.core;

/**
 * One named profile value and who may see it. The name is the element name the account service
 * knows it by (for example "Nickname"); UNDEFINED access leaves the service's setting as it is.
 */
public class UserProfileItem
{
    public enum AccessType { UNDEFINED, PUBLIC, FRIENDS, PRIVATE }

    public String Name;
    public String Value;
    public AccessType Access;

    public UserProfileItem(String name, String value, AccessType access)
    {
        Name = name;
        Value = value;
        Access = access;
    }
}
