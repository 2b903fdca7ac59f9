/*
 * Builds and sends an XML body that writes a user's profile items and avatar to the version 1 user
 * post endpoint. The constructor turns each UserProfileItem into an element named after the item,
 * drops a fixed set of reserved names, and stores the finished text in m_request. Execute later
 * sends that text and parses the reply into m_response.
 */
package com.tallavik.android.core.cop;

import android.graphics.Bitmap;
import android.util.Base64;

import com.tallavik.android.core.IRazerUser;
import com.tallavik.android.core.Logger;
import com.tallavik.android.core.SynapseSDK;
import com.tallavik.android.core.UserProfile;
import com.tallavik.android.core.UserProfileItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class PutUserProfileRequest extends CopRequest
{
    private CopResponse m_response;

    public PutUserProfileRequest(IRazerUser user, UserProfile newProfile)
    {
        super();

        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        builder.append("    <ID>").append(user.GetId()).append("</ID>\n");
        builder.append("    <Token>").append(user.GetToken()).append("</Token>\n");

        // Items are written in list order. Reserved items return an empty string, so they simply
        // leave no trace in the body.
        int cout = newProfile.GetProfileItems().size();
        for(int i=0; i<cout; i++)
        {
            builder.append(BuildProfileString(newProfile.GetProfileItems().get(i)));
        }

        // This call is made unconditionally; a null avatar adds nothing.
        builder.append(BuildAvatarString(newProfile.GetAvatar()));
        builder.append("  </User>\n");
        builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        m_request = builder.toString();
        m_response = new CopResponse();
    }

    /**
     * IOException passes through to the caller; any other failure is logged and returns false.
     */
    public boolean Execute() throws IOException {
        try
        {
            final String raw_response = ExecuteRequest();
            m_response.Parse(raw_response);
            return m_response.IsSucces();
        } catch(IOException ex) {
            throw ex;
        } catch(Exception ex) {
            Logger.e("PutUserProfileRequest", "Execute failed", ex);
        }
        return false;
    }

    public CopResponse GetResponse() { return m_response; }

    @Override
    protected String GetUrl() { return URL + "/1/user/post"; }

    private String BuildProfileString(UserProfileItem profileItem)
    {
        // Items whose names match these entries, ignoring case, are never sent, so ZipCode and
        // PASSWORD are skipped just like their lowercase forms. The loop bound 9 equals the array
        // length, so both must change together.
        String array[] = {"contactemail","id","loginid","password","phone","phonetype","securityanswer","securityquestion","zipcode"};

        for(int i=0; i< 9; i++)
        {
            if (profileItem.Name.equalsIgnoreCase(array[i]))
                return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("    <").append(profileItem.Name);
        // UNDEFINED access omits the attribute entirely, and any other value adds an access
        // attribute. The name is used as the tag exactly as given; only the value passes through
        // Sanitize.
        if (profileItem.Access != UserProfileItem.AccessType.UNDEFINED)
            builder.append(" access=\"").append(GetAccessTypeAsString(profileItem.Access)).append("\"");
        builder.append(">").append(Sanitize(profileItem.Value)).append("</").append(profileItem.Name).append(">\n");
        return builder.toString();
    }

    /**
     * PUBLIC and FRIENDS map to their lowercase names, and every other value falls through to
     * private.
     */
    private String GetAccessTypeAsString(UserProfileItem.AccessType accessType)
    {
        switch (accessType)
        {
            case PUBLIC:
                return "public";
            case FRIENDS:
                return "friends";
            default:
                return "private";
        }
    }

    /**
     * Uses the same PNG-then-Base64 encoding as the other request builders, indented to sit inside
     * User.
     */
    private String BuildAvatarString(Bitmap avatar)
    {
        if (avatar==null)
            return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        StringBuilder builder = new StringBuilder();
        builder.append("    <Avatar>").append(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).append("</Avatar>\n");
        return builder.toString();
    }
}
