/*
 * Builds the XML body for creating or completing a user account and sends it to one of several
 * user put endpoints. Each constructor writes a different body shape into m_request and records
 * its own path in m_url, which GetUrl appends to URL. Three constructors pair the request with a
 * RegisterResponse, while the ID-based one uses a plain CopResponse. Execute sends the prepared
 * body, parses the reply into that response object, and reports success.
 */
package com.tallavik.android.core.cop;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.tallavik.android.core.Logger;
import com.tallavik.android.core.SignupRequest;
import com.tallavik.android.core.SynapseSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class RegisterRequest extends CopRequest
{
    private CopResponse m_response;
    /**
     * The constructor chooses this path suffix: /7/user/put for the two email forms, /1/user/put
     * for the ID form, and /5/user/put for the SignupRequest form.
     */
    private String m_url;

    /**
     * Minimal email signup: email and password pass through Sanitize, and the language is fixed to
     * en.
     */
    public RegisterRequest(String email, String password)
    {
        super();

        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        builder.append("    <email>").append(Sanitize(email)).append("</email>\n");
        builder.append("    <password>").append(Sanitize(password)).append("</password>\n");
        builder.append("    <Language>en</Language>\n");
        builder.append("  </User>\n");
        builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        m_request = builder.toString();
        m_response = new RegisterResponse();
        m_url = "/7/user/put";
    }

	/**
	 * Email signup with optional extras. ID and Token are written only when non-empty, and the
	 * Newsletter flag is always sent as 1 or 0. Nickname and razer-id are skipped when empty.
	 */
	public RegisterRequest(String email, String password, boolean optIn,
			String razerId, String nickname, String readToken,
			String consentToken, String id, String token) {
		super();

		StringBuilder builder = new StringBuilder();
		builder.append("<COP>\n");
		builder.append("  <User>\n");
        if (!TextUtils.isEmpty(id)) {
            builder.append("    <ID>").append(id).append("</ID>\n");
        }
        if (!TextUtils.isEmpty(token)) {
            builder.append("    <Token>").append(token).append("</Token>\n");
        }
		builder.append("    <email>").append(Sanitize(email)).append("</email>\n");
		builder.append("    <password>").append(Sanitize(password)).append("</password>\n");
		builder.append("\t<Newsletter>").append(optIn ? "1" : "0").append("</Newsletter>\n");
		if (!TextUtils.isEmpty(nickname)) {
			builder.append("    <Nickname>").append(Sanitize(nickname)).append("</Nickname>\n");
		}
		if (!TextUtils.isEmpty(razerId)) {
			builder.append("    <razer-id>").append(Sanitize(razerId)).append("</razer-id>\n");
		}
        builder.append("    <Language>en</Language>\n");
		builder.append("  </User>\n");
        // The terms block is sent only when both tokens are present; if only one is given, the
        // block is left out entirely. The tokens are written as given, without Sanitize.
        if (!TextUtils.isEmpty(readToken) && !TextUtils.isEmpty(consentToken)) {
            builder.append("  <Tos>\n");
            builder.append("<read-token>").append(readToken).append("</read-token>");
            builder.append("<consent-token>").append(consentToken).append("</consent-token>");
            builder.append("  </Tos>\n");
        }
		builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		builder.append("</COP>\n");

		m_request = builder.toString();
		m_response = new RegisterResponse();
        m_url = "/7/user/put";
	}

    /**
     * Completes an account identified by ID, with two password fields and an optional razer-id and
     * nickname. This form targets the version 1 endpoint and pairs with a plain CopResponse.
     */
    public RegisterRequest(String id, String razerId, String nickname, String password1, String password2)
    {
        super();

        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        builder.append("    <ID>").append(Sanitize(id)).append("</ID>\n");
        builder.append("    <Password1>").append(Sanitize(password1)).append("</Password1>\n");
        builder.append("    <Password2>").append(Sanitize(password2)).append("</Password2>\n");
        if (!TextUtils.isEmpty(razerId)) {
            builder.append("    <razer-id>").append(Sanitize(razerId)).append("</razer-id>\n");
        }
        if (!TextUtils.isEmpty(nickname)) {
            builder.append("    <Nickname>").append(Sanitize(nickname)).append("</Nickname>\n");
        }
        builder.append("    <Language>en</Language>\n");
        builder.append("  </User>\n");
        builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        m_request = builder.toString();
        m_response = new CopResponse();
        m_url = "/1/user/put";
    }

    /**
     * Builds from a SignupRequest. Password, email and phone are always written, and each profile
     * field is written only when its Has check passes.
     */
    public RegisterRequest(SignupRequest signupRequest)
    {
        super();

        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        if (signupRequest.UserProfile.HasRazerId()) {
            builder.append("    ").append(BuildTag("razer-id", signupRequest.UserProfile.GetRazerId()));
        }
        builder.append("    ").append(BuildTag("password", signupRequest.GetPassword()));
        builder.append("    ").append(BuildTag("email", signupRequest.GetEmail()));
        builder.append("    ").append(BuildTag("phone", signupRequest.GetPhone()));
        // The conflict-check flag is the inverse of the transfer choice, so asking to transfer the
        // phone sends false here.
        builder.append("    ").append(BuildTag("phone-conflict-check", !signupRequest.GetTrasnferPhone()));
        if (signupRequest.HasSocialNetwork())
        {
            // Indents the nested network XML by adding six spaces after every newline, then trims
            // the trailing indentation. For "<a>\n<b/>\n" this gives "<a>\n      <b/>\n      ",
            // which trims to "<a>\n      <b/>".
            String xml = signupRequest.GetSocialNetwork().BuidXml().replaceAll("\n", "\n      ").trim();
            // After trim the text can never end in a newline, so one is always appended here
            // before the closing sns tag.
            if (!xml.endsWith("\n"))
                xml += "\n";
            builder.append("    <sns>\n");
            builder.append("      ").append(xml);
            builder.append("    </sns>\n");
        }
        if (signupRequest.UserProfile.HasLastName()) {
            builder.append("    ").append(BuildTag("LastName", signupRequest.UserProfile.GetLastName()));
        }
        if (signupRequest.UserProfile.HasFirstName()) {
            builder.append("    ").append(BuildTag("FirstName", signupRequest.UserProfile.GetFirstName()));
        }
        if (signupRequest.UserProfile.HasNickname()) {
            builder.append("    ").append(BuildTag("Nickname", signupRequest.UserProfile.GetNickname()));
        }
        if (signupRequest.UserProfile.HasGender())
            builder.append("    ").append(BuildTag("Gender", signupRequest.UserProfile.GetGender().name()));

        // Calendar.getInstance follows the default time zone and locale. MONTH is zero-based, so a
        // July date reads as 6 and is sent as 7.
        if (signupRequest.UserProfile.HasBirthdate()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(signupRequest.UserProfile.GetBirthdate());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);
            builder.append("    ").append(BuildTag("BirthYear", year));
            builder.append("    ").append(BuildTag("BirthMonth", month));
            builder.append("    ").append(BuildTag("BirthDay", day));
        }
        // Signup carries a single unit tag covering both weight and height, and it sends no time
        // zone or switch tags.
        if (signupRequest.UserProfile.HasWeight() || signupRequest.UserProfile.HasHeight() || signupRequest.UserProfile.HasFitnessUnit()) {
            builder.append("    <fitnessInfo>\n");
            if (signupRequest.UserProfile.HasWeight())
            {
                builder.append("      ").append(BuildTag("weight", signupRequest.UserProfile.GetWeight()));
            }
            if (signupRequest.UserProfile.HasHeight())
            {
                builder.append("      ").append(BuildTag("height", signupRequest.UserProfile.GetHeight()));
            }
            if (signupRequest.UserProfile.HasFitnessUnit()) {
                builder.append("      ").append(BuildTag("unit", signupRequest.UserProfile.GetFitnessUnit()
                        .name().toLowerCase(Locale.US)));
            }
            builder.append("    </fitnessInfo>\n");
        }
        if (signupRequest.UserProfile.HasLanguage())
            builder.append("    ").append(BuildTag("Language", signupRequest.UserProfile.GetLanguage().GetCopValue()));
        if (signupRequest.UserProfile.HasLocale())
            builder.append("    ").append(BuildTag("Locale", signupRequest.UserProfile.GetLocale()));
        // The avatar is written last inside User and supplies its own indentation and newline.
        if (signupRequest.UserProfile.HasAvatar())
            builder.append(BuildAvatarString(signupRequest.UserProfile.GetAvatar()));
        builder.append("  </User>\n");
        builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        m_request = builder.toString();
        m_response = new RegisterResponse();
        m_url = "/5/user/put";
    }

    /**
     * IOException is rethrown; anything else, including a failure inside Parse, is logged and
     * turns into false.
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
            Logger.e("RegisterRequest", "Execute failed", ex);
        }
        return false;
    }

    public CopResponse GetResponse() { return m_response; }
    
    /**
     * The cast succeeds only after the email and SignupRequest constructors, which create a
     * RegisterResponse. After the ID-based constructor, the response is a plain CopResponse and
     * the cast throws ClassCastException.
     */
    public RegisterResponse GetV5Response() { return (RegisterResponse) m_response; }

    @Override
    protected String GetUrl() { return URL + m_url; }

    /**
     * Uses the same PNG-then-Base64 encoding as the profile builders; a null bitmap yields an
     * empty string.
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
