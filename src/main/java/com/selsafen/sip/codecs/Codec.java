package com.selsafen.sip.codecs;

/**
 * An audio codec offered in SDP: its RTP payload type and sample rate. The native library does
 * the coding.
 */
public class Codec {
	private final int number;
	private final String name;

	public Codec(int number, String name) {
		this.number = number;
		this.name = name;
	}

	public int number() {
		return number;
	}

	public String name() {
		return name;
	}

	public int samp_rate() {
		return 8000;
	}
}
