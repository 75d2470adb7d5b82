/*
 * Stand-in for the MjSIP client transaction (org.zoolu.sip.transaction.TransactionClient): it
 * holds the JAIN-SIP client transaction that a callback is about.
 */
package org.zoolu.sip.transaction;

import javax.sip.ClientTransaction;

public class TransactionClient {
	private final ClientTransaction transaction;

	public TransactionClient(ClientTransaction transaction) {
		this.transaction = transaction;
	}
}
