/*
 * Holds the operator code given at construction; it never changes afterwards.
 */
package com.selsafen.object;

/**
 * The logged-in subscriber's operator.
 */
public class UserProfile {
	private final String opCode;

	public UserProfile(String opCode) {
		this.opCode = opCode;
	}

	public String getOpCode() {
		return opCode;
	}
}
