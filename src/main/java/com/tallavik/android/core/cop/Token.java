/*
 * Holds an OAuth token set and converts it to and from JSON, keeping the expiry as an absolute
 * epoch time in milliseconds rather than the relative seconds found in the JSON.
 */
package com.tallavik.android.core.cop;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Token
{
	private final static String REFRESH_TOKEN 	= "refresh_token";
	private final static String ACCESS_TOKEN  	= "access_token";
	private final static String TOKEN_TYPE  	= "token_type";	
	private final static String SCOPE  			= "scope";	
	private final static String EXPIRES_IN		= "expires_in";
	
	public String accessToken;
	public String refreshToken;
	public long expiry;
	public String scope;
	public String tokenType;

	public Token() {
		accessToken = "";
		refreshToken = "";
		expiry = 0;
		scope = "";
		tokenType = "";
	}

	public Token(String jsonString) throws JSONException {
		JSONObject obj;
		obj = new JSONObject(jsonString);

		refreshToken = obj.optString(REFRESH_TOKEN);
		accessToken = obj.optString(ACCESS_TOKEN);
		tokenType = obj.optString(TOKEN_TYPE);
		scope = obj.optString(SCOPE);		
		// Relative expires_in seconds become an absolute deadline, e.g. 3600 at a clock of
		// 1,000,000 ms gives 4,600,000. A missing field reads as 0, so expiry equals the current
		// time, and missing strings become empty.
		expiry = TimeUnit.SECONDS.toMillis(obj.optLong(EXPIRES_IN)) + System.currentTimeMillis();	
	}

	public Token(JSONObject jsonObject) throws JSONException 		
	{
		refreshToken = jsonObject.optString(REFRESH_TOKEN);
		accessToken = jsonObject.optString(ACCESS_TOKEN);
		tokenType = jsonObject.optString(TOKEN_TYPE);
		scope = jsonObject.optString(SCOPE);		
		expiry = TimeUnit.SECONDS.toMillis(jsonObject.optLong(EXPIRES_IN)) + System.currentTimeMillis();	
	}
	
	public String getJsonString() {
		JSONObject obj = new JSONObject();

		try {
			obj.put(REFRESH_TOKEN, refreshToken);
			obj.put(ACCESS_TOKEN, accessToken);
			obj.put(TOKEN_TYPE, tokenType);
			obj.put(SCOPE, scope);
			// Writes the seconds remaining rather than the deadline, so parsing the result again
			// restores roughly the same expiry; once more than a second has passed the deadline,
			// the value is negative.
			obj.put(EXPIRES_IN, TimeUnit.MILLISECONDS.toSeconds(expiry - System.currentTimeMillis()));
		} catch (JSONException e) {
			Log.e("exceptionCaught", "exception:" + e.getMessage());
		}

		return obj.toString();
	}



}
