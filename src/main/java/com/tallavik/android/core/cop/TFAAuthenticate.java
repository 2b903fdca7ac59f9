/*
 * Builds XML COP request bodies for two-factor steps (recovery email, SMS resend, trusted-device
 * removal, SMS or authenticator verification and backup-code generation) and sends them through
 * the inherited request machinery. Each static factory creates an instance and writes the XML into
 * m_request. All of them except the two verification builders also replace the default endpoint in
 * m_url, and GetUrl joins that path to the base URL. Execute or executeGenerateBackupCode then
 * sends the body. Execute keeps the parsed LoginResponse and, on success, any
 * auth-opts/transaction/id value, which getTransactionId returns afterwards. Caller-supplied
 * values pass through escapeXml before they are placed between tags.
 */
package com.tallavik.android.core.cop;

import android.text.TextUtils;
import android.util.Log;

import com.tallavik.android.core.Logger;
import com.tallavik.android.core.SynapseSDK;
import com.tallavik.android.core.WSException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class TFAAuthenticate extends CopRequest
{
	protected String GetUrl()
	{
		// Joins the base URL constant with the endpoint path held in m_url, so whatever a factory
		// left in m_url decides where the body is sent.
		return URL + m_url;
	}
	
	private LoginResponse m_response;
	private String m_url;
	private String mTransactionId;
	
	private TFAAuthenticate()
	{
		super();
		m_response = new LoginResponse();
		// Default endpoint; the SMS and authenticator verification builders keep it, while the
		// other factories overwrite it.
		m_url = "/7/token/get";
	}

    /**
     * Builds a request asking for a reset link to be sent to the given email.
     *
     * @param email the email to send the recovery link to
     * @return the prepared request
     */
	public static TFAAuthenticate createRecoveryEmailRequest(String email) {
        TFAAuthenticate request = new TFAAuthenticate();
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <recovery>\n");
        builder.append("    <email>"+ escapeXml(email) +"</email>\n");
        builder.append("    <method>RESET_LINK_PRIMARY</method>\n");
        builder.append("  </recovery>\n");
        // The service code is zero-padded to four digits, e.g. 12 becomes 0012; Locale.ENGLISH
        // keeps the digits ASCII whatever the device locale is, and every builder formats it the
        // same way.
        builder.append("  <ServiceCode>").append(
                String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
                .append("</ServiceCode>\n");
        builder.append("</COP>\n");

        request.m_url = "/7/recovery/get";

        request.m_request = builder.toString();
        return request;
    }

    public static TFAAuthenticate createResendSMSRequest(String transaction_id, String purpose) {
        TFAAuthenticate request = new TFAAuthenticate();
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <auth-opts>\n");
        builder.append("    <transaction>\n");
        builder.append("      <id>"+ escapeXml(transaction_id) +"</id>\n");
        builder.append("      <purpose>"+ escapeXml(purpose) +"</purpose>\n");
        builder.append("    </transaction>\n");
        builder.append("    </auth-opts>\n");
        builder.append("  <ServiceCode>").append(
                String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
                .append("</ServiceCode>\n");
        builder.append("</COP>\n");

        request.m_url = "/7/totp/get";

        request.m_request = builder.toString();
        return request;
    }

    public static TFAAuthenticate createRemoveTrustedDeviceRequest(String userId, String token, String fingerprint) {
        TFAAuthenticate request = new TFAAuthenticate();
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("    <User>\n");
        builder.append("      <ID>" + escapeXml(userId) + "</ID>\n");
        builder.append("      <Token>" + escapeXml(token) + "</Token>\n");
        builder.append("    </User>\n");
        builder.append("  <auth-opts>\n");
        builder.append("    <machines>\n");
        builder.append("        <machine>\n");
        builder.append("        <fingerprint>"+ escapeXml(fingerprint) +"</fingerprint>\n");
        builder.append("        </machine>\n");
        builder.append("    </machines>\n");
        builder.append("    </auth-opts>\n");
        builder.append("  <ServiceCode>").append(
                String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
                .append("</ServiceCode>\n");
        builder.append("</COP>\n");

        request.m_url = "/7/authmachine/delete";

        request.m_request = builder.toString();
        return request;
    }

	/**
	 * The third parameter is the transaction id and the fifth the auth id, the reverse of
	 * createAuthenticatorReqest, so arguments must not be swapped between the two. A null or empty
	 * auth id or transaction id is left out entirely. The OTP goes into code when isSmsRequest is
	 * true and into totp otherwise, all inside a transaction element.
	 */
	public static TFAAuthenticate createSMSAuthenticatorReqest(boolean isSmsRequest, String otp, String transaction_id, String thumb_print, String auth_id) {

        TFAAuthenticate request = new TFAAuthenticate();
		StringBuilder builder = new StringBuilder();
		builder.append("<COP>\n");
		builder.append("  <auth-opts>\n");
        builder.append("    <transaction>\n");
        if (!TextUtils.isEmpty(auth_id))
            builder.append("<auth_id>" + escapeXml(auth_id) + "</auth_id>\n");
        if (!TextUtils.isEmpty(transaction_id))
            builder.append("      <id>" + escapeXml(transaction_id) + "</id>\n");
        if (isSmsRequest) {
            builder.append("      <code>" + escapeXml(otp) + "</code>\n");
        } else {
            builder.append("      <totp>" + escapeXml(otp) + "</totp>\n");
        }
        builder.append("    </transaction>\n");
		// The machine block, including the device nickname from OAuthRequest, is written only when
		// a fingerprint is given.
		if (!TextUtils.isEmpty(thumb_print)) {
            builder.append("    <machine>\n");
            builder.append("      <fingerprint>"+ escapeXml(thumb_print) +"</fingerprint>\n");
            builder.append("      <nickname>"+ escapeXml(OAuthRequest.getDeviceName()) +"</nickname>\n");
            builder.append("    </machine>\n");
        }
		builder.append("    </auth-opts>\n");
		builder.append("  <ServiceCode>").append(
				String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
				.append("</ServiceCode>\n");
		builder.append("</COP>\n");

		// m_url is left untouched, so this body goes to the default token endpoint.
		request.m_request = builder.toString();


        return request;
	}

	/**
	 * Needs the user's ID, the session token and an OTPToken such as the one
	 * getOtpTokenAuthenticator or getOtpTokenEmailOrSMS returns; the body is sent to the
	 * securitycode endpoint.
	 */
	public static TFAAuthenticate generateBackupCodes(String userId, String token, String oTPToken) {
        TFAAuthenticate request = new TFAAuthenticate();
		StringBuilder builder = new StringBuilder();
		builder.append("<COP>\n");
		builder.append("  <User>\n");
		builder.append("    <ID>");
		builder.append(escapeXml(userId));
		builder.append("</ID>\n");
		builder.append("    <Token>");
		builder.append(escapeXml(token));
		builder.append("</Token>\n");
		builder.append("    <OTPToken>"+ escapeXml(oTPToken) +"</OTPToken>\n");
		builder.append("  </User>\n");
		builder.append("  <ServiceCode>").append(
				String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
				.append("</ServiceCode>\n");
		builder.append("</COP>\n");

        request.m_url = "/7/securitycode/put";

		request.m_request = builder.toString();
		return request;
	}

	/**
	 * Sends the body and returns the text of each value element under recovery/codes, in document
	 * order. Error codes are spotted by substring before any parsing: >4599< and >4114< become
	 * WSException with those numbers. A malformed body, or a missing recovery, codes or value
	 * element, is only logged, and the codes collected up to that point are returned, possibly
	 * none. An IOException from the request or from SAXBuilder propagates.
	 */
	public ArrayList executeGenerateBackupCode() throws IOException, WSException {
		ArrayList<String> backupCodes = new ArrayList<>();
		String response = ExecuteRequest();

		if(response.contains(">4599<")) {
			throw new WSException(4599, "Invalid OTPToken");
		} else if (response.contains(">4114<")) {
		    throw new WSException(4114, "Invalid token");
        }

        SAXBuilder saxBuilder = new SAXBuilder();
		Element userElement = null;
		try {
			org.jdom2.Document document = saxBuilder.build(new StringReader(response));
			userElement = document.getRootElement();
			List<Element> recoveryCodes = userElement.getChild("recovery")
					.getChild("codes").getChildren();

			for (Element childElement : recoveryCodes) {
				backupCodes.add(childElement.getChild("value").getText());		
			}

		} catch (JDOMException | NullPointerException e) {
			Log.e("exceptionCaught", "exception:" + e.getMessage());
		}

        return backupCodes;
    }
	
	/**
	 * Puts the OTP into code for SMS and into token otherwise, inside an authenticator element
	 * rather than transaction. An empty id or auth_id is omitted, and the default endpoint is
	 * kept.
	 */
	public static TFAAuthenticate createAuthenticatorReqest(boolean isSmsRequest, String otp, String auth_id, String thumb_print, String transaction_id) {

        TFAAuthenticate request = new TFAAuthenticate();

        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("  <auth-opts>\n");
        builder.append("    <authenticator>\n");
        if (!TextUtils.isEmpty(transaction_id))
            builder.append("      <id>"+ escapeXml(transaction_id) +"</id>\n");
        if (!TextUtils.isEmpty(auth_id))
            builder.append("      <auth_id>" + escapeXml(auth_id) + "</auth_id>\n");
        if (isSmsRequest) {
            builder.append("      <code>" + escapeXml(otp) + "</code>\n");
        } else {
            builder.append("      <token>" + escapeXml(otp) + "</token>\n");
        }
        builder.append("    </authenticator>\n");
        if (!TextUtils.isEmpty(thumb_print)) {
            builder.append("    <machine>\n");
            builder.append("      <fingerprint>" + escapeXml(thumb_print) + "</fingerprint>\n");
            builder.append("      <nickname>" + escapeXml(OAuthRequest.getDeviceName()) + "</nickname>\n");
            builder.append("    </machine>\n");
        }
        builder.append("  </auth-opts>\n");
        builder.append("  <ServiceCode>").append(
                String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
                .append("</ServiceCode>\n");
        builder.append("</COP>\n");
        request.m_request = builder.toString();
        return request;
	}

	/**
	 * Returns the success flag of the parsed LoginResponse. On success the raw body is parsed a
	 * second time to read auth-opts/transaction/id. If any of those elements is absent, the
	 * NullPointerException is swallowed and mTransactionId keeps its previous value. IOException
	 * is rethrown to the caller, while XML or other failures are logged and yield false.
	 */
	public boolean Execute() throws IOException {
		try {
			String response = ExecuteRequest();
			// The raw text is handed over before Parse because the success branch below reads it
			// back through GetRawResponse.
			m_response.SetRawResponse(response);
			m_response.Parse(response);

            if (m_response.IsSucces()) {
                SAXBuilder sb= new SAXBuilder();
                org.jdom2.Document document = sb.build(new StringReader(m_response.GetRawResponse()));
                Element rootElement= document.getRootElement();
                try {
                    mTransactionId = rootElement.getChild("auth-opts")
                                      .getChild("transaction").getChild("id").getText();
                } catch (Exception e) {
                    // the response carries no transaction id
                }
            }


            return m_response.IsSucces();
		}

		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			Logger.e("LoginRequest", "Execute failed", e);
		}
		return false;
	}
	
	public LoginResponse GetResponse() {
		return m_response;
	}
	
	/**
	 * Null until an Execute call succeeds with a reply that carries a transaction id.
	 */
	public String getTransactionId() {
	    return mTransactionId;
    }

    /**
     * Escapes markup characters with TextUtils.htmlEncode, e.g. a&b becomes a&amp;b; a null value
     * stays null, and string concatenation then writes it as the text null.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
