/*
 * Stand-in for the MjSIP message class (org.zoolu.sip.message.Message), whose jar is not served:
 * it wraps a JAIN-SIP message and hands on to it.
 */
package org.zoolu.sip.message;

import org.zoolu.sip.header.Header;

public class Message {
	private final javax.sip.message.Message message;

	public Message(javax.sip.message.Message message) {
		this.message = message;
	}

	/** The first header of that name, or null. */
	public Header getHeader(String name) {
		javax.sip.header.Header h = message.getHeader(name);
		return h == null ? null : new Header(h);
	}
}
