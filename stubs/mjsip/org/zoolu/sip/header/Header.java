/*
 * Stand-in for the MjSIP header class (org.zoolu.sip.header.Header): a JAIN-SIP header read as
 * name and value.
 */
package org.zoolu.sip.header;

public class Header {
	private final javax.sip.header.Header header;

	public Header(javax.sip.header.Header header) {
		this.header = header;
	}

	/** The text after "Name:", trimmed. */
	public String getValue() {
		String s = header.toString();
		return s.substring(s.indexOf(':') + 1).trim();
	}
}
