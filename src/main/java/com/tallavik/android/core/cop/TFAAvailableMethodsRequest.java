/*
 * Runs the COP calls that list a user's two-factor methods, request an ad-hoc OTP and exchange a
 * verified code for an OTPToken. Each static helper builds the XML body, picks the endpoint in
 * m_url and calls Execute. Execute sends the body and feeds it to a TFAAvailableMethodsResponse,
 * turning a >4329< reply into TfaNotSetupException before the success flag is read. The helpers
 * then read the raw body back from that response object and parse it with JDOM. Failures surface
 * as WSException carrying the raw body, or as a more specific exception chosen by substring
 * matching on an error code.
 */
package com.tallavik.android.core.cop;

import android.text.TextUtils;
import android.util.Log;

import com.tallavik.android.core.InvalidOtpCode;
import com.tallavik.android.core.SmsOtpLimitExeededException;
import com.tallavik.android.core.SynapseSDK;
import com.tallavik.android.core.TfaNotSetupException;
import com.tallavik.android.core.WSException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class TFAAvailableMethodsRequest extends CopRequest {

	private String m_url;
	private TFAAvailableMethodsResponse mResponse;

	private TFAAvailableMethodsRequest() {
		super();
		mResponse = new TFAAvailableMethodsResponse();
		// Default endpoint, used only by getTFAAvailableMethods; every other helper overwrites it.
		m_url = "/7/tfamethod/get";
	}

    /**
     * Asks the server to send an OTP for the fixed purpose tfa-adhoc-otp and returns the
     * transaction id of the kind getOtpTokenEmailOrSMS takes. A failed call with a >4320< marker
     * becomes SmsOtpLimitExeededException. Any other failure, or a success body that JDOM cannot
     * parse, becomes WSException with code 0 and the raw body as its message.
     */
    public static String requestForOTPCode(String mUserId, String mToken) throws IOException, TfaNotSetupException, WSException, SmsOtpLimitExeededException {
	    TFAAvailableMethodsRequest tfaAvailableMethodsRequest = new TFAAvailableMethodsRequest();
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("<User>");
        builder.append("<ID>"+escapeXml(mUserId)+"</ID>");
        builder.append("<Token>"+escapeXml(mToken)+"</Token>");
        builder.append("</User>");
        builder.append("  <auth-opts>\n");
        builder.append("    <transaction>\n");
        builder.append("      <purpose>"+ "tfa-adhoc-otp" +"</purpose>\n");
        builder.append("    </transaction>\n");
        builder.append("    </auth-opts>\n");
        builder.append("  <ServiceCode>").append(
                String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
                .append("</ServiceCode>\n");
        builder.append("</COP>\n");

        tfaAvailableMethodsRequest.m_url = "/7/totp/get";
        tfaAvailableMethodsRequest.m_request = builder.toString();

        if (tfaAvailableMethodsRequest.Execute()) {
            SAXBuilder saxBuilder = new SAXBuilder();
            try {
                org.jdom2.Document document = saxBuilder.build(new StringReader(tfaAvailableMethodsRequest.mResponse.getRawResponse()));
                Element userElement = document.getRootElement();
                // The auth-opts, transaction and id elements must all be present, and getValue
                // returns the full text content of id, including any nested text.
                return userElement.getChild("auth-opts").getChild("transaction")
                        .getChild("id").getValue();
            } catch (JDOMException e) {
                e.printStackTrace();
                throw new WSException(0, tfaAvailableMethodsRequest.mResponse.getRawResponse());
            }
        } else {
            // 4320 sms otp limit exceeded
            if (tfaAvailableMethodsRequest.mResponse.getRawResponse().contains(">4320<")) {
                try {
                    org.jdom2.Document document = new SAXBuilder().build(
                            new StringReader(tfaAvailableMethodsRequest.mResponse.getRawResponse()));
                    Element transaction = document.getRootElement().getChild("auth-opts").getChild("transaction");
                    // remaining_secs must be a whole number, e.g. 45, which becomes the first
                    // argument of the exception thrown below.
                    int timeout = Integer.parseInt(transaction.getChildText("remaining_secs"));
                    String lastTransactionId = transaction.getChildText("last_transaction_id");
                    // Thrown inside the try, but only JDOMException is caught there, so this
                    // exception reaches the caller.
                    throw new SmsOtpLimitExeededException(timeout, lastTransactionId);
                } catch (JDOMException e) {
                    e.printStackTrace();
                    throw new WSException(0, tfaAvailableMethodsRequest.mResponse.getRawResponse());
                }
            } else {
                throw new WSException(0, tfaAvailableMethodsRequest.mResponse.getRawResponse());
            }
        }
    }

    /**
     * Verifies an authenticator-app code for the given session by posting it to the totp/post
     * endpoint, and returns the OTPToken from the reply's User element. Any failure while reading
     * a success body, including a missing User element, becomes WSException with code 0. A failed
     * call whose body contains >4512< becomes InvalidOtpCode.
     */
    public static String getOtpTokenAuthenticator(String mUserId,
                                                  String mToken,
                                                  String totpCode) throws IOException, TfaNotSetupException, WSException, InvalidOtpCode {

        TFAAvailableMethodsRequest tfaAvailableMethodsRequest = new TFAAvailableMethodsRequest();
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("    <User>\n");
        builder.append("      <ID>" + escapeXml(mUserId) + "</ID>\n");
        builder.append("      <Token>" + escapeXml(mToken) + "</Token>\n");
        builder.append("    </User>\n");
        builder.append("<auth-opts>");
        builder.append("<authenticator>");
        // Sent as an empty element rather than omitted, unlike the TFAAuthenticate builders, which
        // skip an empty auth_id.
        builder.append("<auth_id></auth_id>");
        builder.append("<token>"+ escapeXml(totpCode) +"</token>");
        builder.append("</authenticator>");
        builder.append("</auth-opts>");
        builder.append("  <ServiceCode>").append(
                String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
                .append("</ServiceCode>\n");
        builder.append("</COP>\n");

        tfaAvailableMethodsRequest.m_request = builder.toString();
        tfaAvailableMethodsRequest.m_url = "/7/totp/post";

        if (tfaAvailableMethodsRequest.Execute()) {
            SAXBuilder saxBuilder = new SAXBuilder();
            Element userElement = null;
            try {
                org.jdom2.Document document = saxBuilder.build(
                        new StringReader(tfaAvailableMethodsRequest.mResponse.getRawResponse()));
                userElement = document.getRootElement();
                Element userTokenElement = userElement.getChild("User");
                // getChildText yields null when OTPToken is absent, so a success reply without it
                // returns null instead of throwing.
                String otpToken = userTokenElement.getChildText("OTPToken");
                System.out.print("");
                return otpToken;
            } catch (Exception e) {
                throw new WSException(0, tfaAvailableMethodsRequest.mResponse.getRawResponse());
            }
        } else {
            // 4512 authenticator validation failed
            if (tfaAvailableMethodsRequest.mResponse.getRawResponse().contains(">4512<")) {
                throw new InvalidOtpCode();
            } else {

                throw new WSException(0, tfaAvailableMethodsRequest.mResponse.getRawResponse());
            }
        }
    }

    /**
     * Same exchange and error mapping as getOtpTokenAuthenticator, but the code is checked against
     * an SMS or email transaction. The transaction id, such as the one requestForOTPCode returns,
     * and the code go into transaction as id and totp.
     */
    public static String getOtpTokenEmailOrSMS(String mUserId,
                                               String mToken,
                                               String transactionId,
                                               String totp) throws IOException, TfaNotSetupException, WSException, InvalidOtpCode {

        TFAAvailableMethodsRequest tfaAvailableMethodsRequest = new TFAAvailableMethodsRequest();
        StringBuilder builder = new StringBuilder();
        builder.append("<COP>\n");
        builder.append("    <User>\n");
        builder.append("      <ID>" + escapeXml(mUserId) + "</ID>\n");
        builder.append("      <Token>" + escapeXml(mToken) + "</Token>\n");
        builder.append("    </User>\n");
        builder.append("<auth-opts>");
        builder.append("<transaction>");
        builder.append("<id>"+ escapeXml(transactionId) +"</id>");
        builder.append("<totp>"+ escapeXml(totp) +"</totp>");
        builder.append("</transaction>");
        builder.append("</auth-opts>");
        builder.append("  <ServiceCode>").append(
                String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
                .append("</ServiceCode>\n");
        builder.append("</COP>\n");

        tfaAvailableMethodsRequest.m_request = builder.toString();
        tfaAvailableMethodsRequest.m_url = "/7/totp/post";

        if (tfaAvailableMethodsRequest.Execute()) {
            SAXBuilder saxBuilder = new SAXBuilder();
            Element userElement = null;
            try {
                org.jdom2.Document document = saxBuilder.build(
                        new StringReader(tfaAvailableMethodsRequest.mResponse.getRawResponse()));
                userElement = document.getRootElement();
                Element userTokenElement = userElement.getChild("User");
                String otpToken = userTokenElement.getChildText("OTPToken");
                System.out.print("");
                return otpToken;
            } catch (Exception e) {
                throw new WSException(0, tfaAvailableMethodsRequest.mResponse.getRawResponse());
            }
        } else {
            // 4512 OTP validation failed
            if (tfaAvailableMethodsRequest.mResponse.getRawResponse().contains(">4512<")) {
                throw new InvalidOtpCode();
            } else {

                throw new WSException(0, tfaAvailableMethodsRequest.mResponse.getRawResponse());
            }
        }
    }

    /**
     * Returns one JSONObject per tfa-methods child, mapping each sub-element name to its text.
     * Execute's result is ignored, so the body is parsed even when the call failed. A 4329 reply,
     * or a malformed body or one without auth-opts (the list is still empty then), raises
     * TfaNotSetupException.
     */
    public static List<JSONObject> getTFAAvailableMethods(
			String mUserId,
			String mToken) throws IOException, TfaNotSetupException {
		
		 TFAAvailableMethodsRequest tfaAvailableMethodsRequest = new TFAAvailableMethodsRequest();		 
		 
		 StringBuilder builder = new StringBuilder();
		 builder.append("<COP>\n");
		 builder.append("    <User>\n");
		 builder.append("      <ID>" + escapeXml(mUserId) + "</ID>\n");
		 builder.append("      <Token>" + escapeXml(mToken) + "</Token>\n");
		 builder.append("    </User>\n");
		 builder.append("  <ServiceCode>").append(
	                String.format(Locale.ENGLISH, "%04d", SynapseSDK.GetInstance().GetServiceCode()))
	                .append("</ServiceCode>\n");
		 builder.append("</COP>\n");
		 tfaAvailableMethodsRequest.m_request = builder.toString();

        // Created before parsing so the catch below can tell whether any method was collected.
        List<JSONObject> tfaAvailableMethods = new ArrayList<JSONObject>();
        tfaAvailableMethodsRequest.Execute();

        SAXBuilder saxBuilder = new SAXBuilder();
        try {
            JSONObject method = null;
            org.jdom2.Document document = saxBuilder.build(new StringReader(tfaAvailableMethodsRequest.mResponse.getRawResponse()));
            Element userElement = document.getRootElement();
            List<Element> tmpTfaElem = userElement.getChild("auth-opts").getChild("tfa-methods").getChildren();

            for (Element child : tmpTfaElem) {
                method = new JSONObject();
                List<Element> childList = child.getChildren();
                for (Element attribElement : childList) {
                    try {
                        // Keys are child element names and values their full text. If two children
                        // share a name, the later one overwrites the earlier, e.g. two type
                        // children leave only the second value.
                        method.put(attribElement.getName(), attribElement.getValue());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                tfaAvailableMethods.add(method);
            }
        } catch (JDOMException | NullPointerException e) {
            Log.e("exceptionCaught", "exception:" + e.getMessage());
            if (tfaAvailableMethods.size() == 0)
                throw new TfaNotSetupException();
        }

        return tfaAvailableMethods;
    }	
	
	/**
	 * Appends the default or overwritten m_url to the base URL each time a request is sent.
	 */
	protected String GetUrl()
	{
		return URL + m_url;
	}

	/**
	 * Same escaping as in TFAAuthenticate: markup characters become entities, and null stays null.
	 */
	private static String escapeXml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Sends m_request to GetUrl, parses the reply into mResponse and returns its success flag. The
	 * >4329< check runs after Parse and before the flag is read, so that code raises
	 * TfaNotSetupException even when the response would otherwise count as a success. The catch
	 * only rethrows IOException, and unchecked exceptions from the request or Parse reach the
	 * caller unchanged.
	 */
	public boolean Execute() throws IOException, TfaNotSetupException {
		try {
			String response = ExecuteRequest();
			mResponse.Parse(response);

			if (response.contains(">4329<")) {
				throw new TfaNotSetupException();
			}


            return mResponse.IsSucces();
		}

		catch (IOException e) {
			throw e;
		}
	}

	public TFAAvailableMethodsResponse GetResponse() {
		return mResponse;
	}
}
