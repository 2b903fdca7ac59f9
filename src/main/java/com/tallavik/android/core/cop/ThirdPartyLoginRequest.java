/*
 * Logs in with a third-party authorization code. The constructor puts the third-party id, the code
 * and the query values into a GET path, Execute sends it and parses the reply into a
 * LoginResponse, and the unparsed body is kept for GetRawResponse.
 */
package com.tallavik.android.core.cop;

import java.io.IOException;

public class ThirdPartyLoginRequest extends CopRequest
{
	protected String GetUrl()
	{
		return URL + m_url;
	}
	
	private LoginResponse m_response;
	private String m_url;
	private String m_rawResponse;
	
	public ThirdPartyLoginRequest(String thirdPartyId, String authCode, String thirdPartyName, String returnToken, String app)
	{
		super();
		m_url = String.format("/razerapi/%s/thirdpartycode/%s.xml?thirdparty_name=%s&return_token=%s&app=%s"
				, thirdPartyId, authCode, thirdPartyName, returnToken, app);		
		m_response = new LoginResponse();
	}

	public boolean Execute() throws IOException
	{		
		String response = m_rawResponse = ExecuteGetRequest();
		m_response.Parse(response);
		return m_response.IsSucces();
	}
	
	public LoginResponse GetResponse()
	{
		return m_response;
	}
	
	public String GetRawResponse()
	{
		return m_rawResponse; 
	}
}
