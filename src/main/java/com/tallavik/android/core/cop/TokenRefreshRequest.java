/*
 * Exchanges a refresh token for a new token set. The constructor builds a form-encoded POST to the
 * token endpoint, and Execute sends it through HttpUtility and parses the reply into the
 * TokenResponse that GetResponse returns.
 */
package com.tallavik.android.core.cop;

import com.tallavik.android.core.HttpUtility;
import com.tallavik.android.core.InvalidAccessTokenException;
import com.tallavik.android.core.InvalidRefreshTokenException;
import com.tallavik.android.core.Logger;
import com.tallavik.android.core.SynapseSDK;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONException;

public class TokenRefreshRequest extends OAuthRequest
{
	private final static String TAG = "TokenRefreshRequest";

	Request request = null;
	TokenResponse m_response;

	private final static String GRANT_TYPE		= "grant_type";
	private final static String CLIENT_ID 		= "client_id";
	private final static String REFRESH_TOKEN 	= "refresh_token";
	private final static String SCOPE			= "scope";

	public TokenRefreshRequest(String refreshToken, String clientId, String scope)
	{
		super();

		m_response = new TokenResponse();

		// A null or empty client id or scope falls back to the SDK-wide value, so callers may pass
		// either as null; the refresh token has no such fallback.
		if (clientId == null || clientId.isEmpty())
			clientId = SynapseSDK.GetInstance().GetOAuthClientId();

		if (scope == null || scope.isEmpty())
			scope = SynapseSDK.GetInstance().GetScope();

		FormBody formBody = new FormBody.Builder()
				.add(GRANT_TYPE, "refresh_token")
				.add(REFRESH_TOKEN, refreshToken)
				.add(CLIENT_ID, clientId)
				.add(SCOPE, scope)
				.build();

		Request.Builder builder = createRequestBuilder().url(URL + "/token").post(formBody);
		builder.addHeader("CONTENT_TYPE", "application/x-www-form-urlencoded");
		request = builder.build();
	}

	/**
	 * Returns the TokenResponse success flag on every path. A JSON parse failure becomes
	 * InvalidAccessTokenException inside the outer try, so the outer catch logs it together with
	 * network errors instead of passing it to the caller. The flag then reflects whatever
	 * m_response held beforehand.
	 */
	public boolean Execute() throws InvalidRefreshTokenException {
		try {
			String message = HttpUtility.getInstance().getStringResponse(request);
			try {
				m_response.Parse(message);
			} catch (JSONException e) {
				throw new InvalidAccessTokenException();
			}

			if (!m_response.IsSuccess()) {
				Logger.e("Server returned error: " + message);
			}
		}
		catch (Exception e) {
			Logger.e(TAG, "Execute failed", e);
		}
		return m_response.IsSuccess();
	}

	public TokenResponse GetResponse() { return m_response; }
}
