package com.tallavik.android.core.cop;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * The account service's reply: an XML document whose root holds Status (0 on success, else the
 * error code), Message on an error, and the call's payload. A reply that is not such a document is
 * unsuccessful.
 */
public class CopResponse
{
    protected String m_rawResponse;
    private Element m_root;
    private int m_status = -1;

    public CopResponse() { }

    public void Parse(String raw)
    {
        m_rawResponse = raw;
        m_root = null;
        m_status = -1;
        try {
            m_root = new SAXBuilder().build(new StringReader(raw)).getRootElement();
            m_status = Integer.parseInt(m_root.getChildTextTrim("Status"));
        } catch (Exception e) {
            // not a COP document: unsuccessful
        }
    }

    public boolean IsSucces() { return m_status == 0; }

    /** The status code of the reply; -1 before Parse and for a reply without one. */
    public int GetStatus() { return m_status; }

    public String GetMessage() { return GetText("Message"); }

    public String GetRawResponse() { return m_rawResponse; }

    /** User/ID of the reply, or null. */
    public String GetId() { return GetText("User", "ID"); }

    /** User/Token of the reply, or null. */
    public String GetToken() { return GetText("User", "Token"); }

    /** Text of the element at path under the root, or null when there is none. */
    protected String GetText(String... path)
    {
        Element element = m_root;
        for (int i = 0; element != null && i < path.length; i++)
            element = element.getChild(path[i]);
        return element == null ? null : element.getText();
    }
}
