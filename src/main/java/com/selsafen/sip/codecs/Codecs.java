package com.selsafen.sip.codecs;

/**
 * The codecs the engine offers: G.711 µ-law (0) and A-law (8).
 */
public class Codecs {
	public static final Codec PCMU = new Codec(0, "PCMU"), PCMA = new Codec(8, "PCMA");

	/** The payload type chosen for a call, with its codec. */
	public static class Map {
		public Codec codec;

		public Map(Codec codec) {
			this.codec = codec;
		}
	}

	/** The codec for a payload type, or null when it is not offered. */
	public static Codec get(int payloadType) {
		return payloadType == 0 ? PCMU : payloadType == 8 ? PCMA : null;
	}
}
