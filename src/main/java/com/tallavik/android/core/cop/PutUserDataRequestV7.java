/*
 * Builds the XML body that updates a signed-in user's account and profile, then posts it to the
 * version 7 user post endpoint. The constructor fills the inherited m_request once from an
 * IRazerUser and a UserDataV7, writing each optional field only when its Has check passes, so one
 * instance carries a fixed body. Execute sends that body and parses the reply into m_response,
 * which GetResponse exposes. Two static helpers build separate email add and remove bodies and
 * post them directly, returning the raw reply text instead of a parsed response.
 */
package com.tallavik.android.core.cop;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.tallavik.android.core.ApiRequestHelper;
import com.tallavik.android.core.IRazerUser;
import com.tallavik.android.core.Logger;
import com.tallavik.android.core.SynapseSDK;
import com.tallavik.android.core.UnauthorizedException;
import com.tallavik.android.core.UsageException;
import com.tallavik.android.core.UserDataV7;
import com.tallavik.android.core.WSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PutUserDataRequestV7 extends CopRequest
{
    /**
     * Created in the constructor and filled by Execute; until Execute runs it holds a freshly
     * constructed CopResponse with nothing parsed into it.
     */
    private CopResponse m_response;

    public PutUserDataRequestV7(IRazerUser user, String oldPassword, String password, UserDataV7 userData)
    {
        super();

        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        builder.append("    ").append(BuildTag("ID", user.GetId()));
        builder.append("    ").append(BuildTag("Token", user.GetToken()));

        // A password change is sent only when both passwords are non-empty and differ, so passing
        // the same value twice writes neither tag. When sent, the new value goes under
        // new-password first and the current one under password second.
        if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(password) && !TextUtils.equals(oldPassword, password)) {
            if (!TextUtils.isEmpty(password)) {
                builder.append("    ").append(BuildTag("new-password", password));
            }
            if (!TextUtils.isEmpty(oldPassword)) {
                builder.append("    ").append(BuildTag("password", oldPassword));
            }
        }

        if (userData.HasRazerId()) {
            builder.append("    ").append(BuildTag("razer-id", userData.GetRazerId()));
        }

        if (userData.HasLastName())
            builder.append("    ").append(BuildTag("LastName", userData.GetLastName()));

        if (userData.HasFirstName())
            builder.append("    ").append(BuildTag("FirstName", userData.GetFirstName()));

        if (userData.HasNickname())
            builder.append("    ").append(BuildTag("Nickname", userData.GetNickname()));

        if (userData.HasCity()) {
            builder.append("    ").append(BuildTag("City", userData.GetCity()));
        }

        if (userData.HasCountry()) {
            builder.append("    ").append(BuildTag("Country", userData.GetCountry()));
        }

        if (userData.HasGender())
            builder.append("    ").append(BuildTag("Gender", userData.GetGender().name()));

        // GregorianCalendar uses the device's default time zone, so the year, month and day sent
        // are those of the birthdate in that zone.
        if (userData.HasBirthdate()) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(userData.GetBirthdate());
            builder.append("    ").append(BuildTag("BirthYear", calendar.get(GregorianCalendar.YEAR)));
            // Calendar months are zero-based, so 1 is added: a March birthdate reads as 2 and is
            // written as BirthMonth 3.
            builder.append("    ").append(BuildTag("BirthMonth", (calendar.get(GregorianCalendar.MONTH) + 1)));
            builder.append("    ").append(BuildTag("BirthDay", calendar.get(GregorianCalendar.DATE)));
        }

        // The fitnessInfo block opens only if weight, height or either unit is set. Time zone and
        // the three switches below are written only inside it, so a user with just a time zone set
        // sends none of them.
        if (userData.HasWeight() || userData.HasHeight() || userData.HasWeightFitnessUnit() || userData.HasHeightFitnessUnit()) {
            builder.append("    ").append("<fitnessInfo>\n");
            if (userData.HasWeight())
            {
                builder.append("      ").append(BuildTag("weight", userData.GetWeight()));
            }
            if (userData.HasHeight())
            {
                builder.append("      ").append(BuildTag("height", userData.GetHeight()));
            }
            if (userData.HasWeightFitnessUnit()) {
                builder.append("      ").append(BuildTag("unit-weight", userData.GetWeightFitnessUnit()
                        .name().toLowerCase(Locale.US)));
            }
            if (userData.HasHeightFitnessUnit()) {
                builder.append("      ").append(BuildTag("unit-height", userData.GetHeightFitnessUnit()
                        .name().toLowerCase(Locale.US)));
            }
            if (userData.HasTimezone()) {
                builder.append("      ").append(BuildTag("time-zone", userData.GetTimezone()));
            }
            // Once the block exists these three switches are always sent, as 1 for enabled and 0
            // otherwise, whether or not the caller changed them.
            builder.append("      ").append(BuildTag("push-notifications", userData.IsPushNotificationEnabled() ? "1" : "0"));
            builder.append("      ").append(BuildTag("automatic-time-zone", userData.IsAutoTimezoneEnabled() ? "1" : "0"));
            builder.append("      ").append(BuildTag("automatic-location", userData.IsAutoLocationEnabled() ? "1" : "0"));
            builder.append("    ").append("</fitnessInfo>\n");
        }

        if (userData.HasLanguage())
            builder.append("    ").append(BuildTag("Language", userData.GetLanguage().GetCopValue()));

        if (userData.HasLocale())
            builder.append("    ").append(BuildTag("Locale", userData.GetLocale()));

        // BuildAvatarString adds its own indentation and newline, and returns an empty string for
        // a null bitmap.
        if (userData.HasAvatar())
            builder.append(BuildAvatarString(userData.GetAvatar()));

        if (userData.HasAboutMe())
            builder.append("    ").append(BuildTag("AboutMe", userData.GetAboutMe()));

        builder.append("  </User>\n");
        // The service code is zero-padded to four digits under an English locale so the digits
        // stay ASCII; a code of 7 becomes 0007, while values above 9999 print in full.
        builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        m_request = builder.toString();
        m_response = new CopResponse();
    }

	/**
	 * Builds a body that adds an email as the primary login and posts it at once, returning the
	 * reply text as received. IO, web-service, usage and authorization failures propagate to the
	 * caller. The email is HTML-encoded, while ID and token are inserted as given, and these lines
	 * carry no newlines.
	 */
	public static String postEmailChange(IRazerUser user, String email) throws WSException, UsageException, UnauthorizedException, IOException {

		StringBuilder builder = new StringBuilder();
		builder.append("<COP>\n");
		builder.append("  <User>\n");
		builder.append("    <ID>" + user.GetId() + "</ID>");
		builder.append("    <Token>" + user.GetToken() + "</Token>");
        builder.append("    <login>").append("<email>" + TextUtils.htmlEncode(email) + "</email><method>add</method><primary>1</primary></login>");

		builder.append("  </User>\n");
		builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		builder.append("</COP>\n");

		String request = builder.toString();

	        return ApiRequestHelper.rawPostRawUrl(URL + "/7/user/post", 200, request, false, null);
	}

    /**
     * Same shape as postEmailChange but with method remove and no primary flag. It posts to the
     * same path and returns the raw reply.
     */
    public static String postRemoveEmail(IRazerUser user, String email) throws WSException, UsageException, UnauthorizedException, IOException {

        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        builder.append("    <ID>" + user.GetId() + "</ID>");
        builder.append("    <Token>" + user.GetToken() + "</Token>");
        builder.append("    <login>").append("<email>" + TextUtils.htmlEncode(email) + "</email><method>remove</method></login>");

        builder.append("  </User>\n");
        builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        String request = builder.toString();

        return ApiRequestHelper.rawPostRawUrl(URL + "/7/user/post", 200, request, false, null);
    }

    /**
     * The static email helpers post to this same path, but they build it themselves rather than
     * calling this method.
     */
    @Override
    protected String GetUrl() {
        return URL + "/7/user/post";
    }

    /**
     * Sends the body built in the constructor and reports the parsed success flag. IOException is
     * rethrown so callers can tell a network failure from a rejection; any other exception, for
     * example one from Parse, is logged and yields false.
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
            Logger.e("PutUserDataRequest", "Execute failed", ex);
        }
        return false;
    }

    public CopResponse GetResponse() { return m_response; }

    /**
     * Encodes the bitmap as PNG, where the quality value 100 has no effect because the format is
     * lossless. The bytes are then Base64 encoded with DEFAULT flags, which insert line breaks
     * inside the Avatar element.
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
