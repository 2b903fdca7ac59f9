/*
 * Builds an XML body asking the server to send a login verification for an email address or phone
 * number, and posts it to the version 5 login verification endpoint. One constructor identifies
 * the caller by a registration key, the other by a signed-in user's ID and token. Both choose the
 * element name from the login type and store the finished body in m_request, and Execute sends it
 * and parses the reply.
 */
package com.tallavik.android.core.cop;

import com.tallavik.android.core.IRazerUser;
import com.tallavik.android.core.Logger;
import com.tallavik.android.core.LoginType;
import com.tallavik.android.core.SynapseSDK;

import java.io.IOException;
import java.util.Locale;

public class RequestVerificationRequest extends CopRequest
{
    private CopResponse m_response;

    public RequestVerificationRequest(String registrationKey, String userId, LoginType loginType)
    {
        super();

        // Only Email and Phone are accepted. Any other login type, null included, throws
        // IllegalArgumentException before any body is built.
        String field;
        if (loginType==LoginType.Email) {
            field = "email";
        } else if (loginType==LoginType.Phone) {
            field = "phone";
        } else {
            throw new IllegalArgumentException("Invalid login type");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        // The identifier goes under email or phone, depending on the type, after the registration
        // key.
        builder.append("    ").append(BuildTag("registration-key", registrationKey));
        builder.append("    ").append(BuildTag(field, userId));
        builder.append("  </User>\n");
        builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        m_request = builder.toString();
        m_response = new CopResponse();
    }

    public RequestVerificationRequest(IRazerUser user, String userId, LoginType loginType)
    {
        super();

        String field;
        if (loginType==LoginType.Email) {
            field = "email";
        } else if (loginType==LoginType.Phone) {
            field = "phone";
        } else {
            throw new IllegalArgumentException("Invalid login type");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <User>\n");
        // This variant authenticates with the user's ID and token instead of a registration key.
        builder.append("    ").append(BuildTag("ID", user.GetId()));
        builder.append("    ").append(BuildTag("Token", user.GetToken()));
        builder.append("    ").append(BuildTag(field, userId));
        builder.append("  </User>\n");
        builder.append("  <ServiceCode>").append(String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        builder.append("</COP>\n");

        m_request = builder.toString();
        m_response = new CopResponse();
    }

    /**
     * IOException is rethrown to the caller; any other exception is logged and gives false.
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
            Logger.e("RequestVerificationRequest", "Execute failed", ex);
        }
        return false;
    }

    public CopResponse GetResponse() { return m_response; }

    @Override
    protected String GetUrl() { return URL + "/5/loginverification/put"; }
}
