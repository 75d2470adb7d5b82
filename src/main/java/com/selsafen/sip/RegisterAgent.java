/*
 * Keeps a SIP registration for the stored username. send builds each REGISTER with the same
 * Call-ID and a rising CSeq, and processResponse answers a first 401 by resending with a digest
 * Authorization. A 2xx marks the binding, notifies, and starts a timer that registers again. A
 * request with Expires 0 removes the binding, and its responses are ignored apart from the
 * challenge.
 */
package com.selsafen.sip;

import com.selsafen.ui2.StartActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Registers the stored user at the registrar with MD5 digest authentication, refreshes the
 * binding, and removes it on unRegister().
 */
public class RegisterAgent {
	public static boolean registrationStatus = false;
	/**
	 * Seconds asked for in Expires; the refresh fires at half of this.
	 */
	static final int EXPIRES = 300;
	private final SipEngine engine;
	private CallIdHeader callId;
	/**
	 * Grows by one for each REGISTER sent on the one Call-ID, including the authorized resend.
	 */
	private long cseq = 1;
	private boolean bound;
	private Timer refresh;

	RegisterAgent(SipEngine engine) {
		this.engine = engine;
	}

	public void register() {
		send(EXPIRES, null);
	}

	/** Sends REGISTER with Expires 0 when a binding is held; the user is offline. */
	public void unRegister() {
		if (refresh != null)
			refresh.cancel();
		if (bound) {
			bound = false;
			send(0, null);
		}
		registrationStatus = false;
		engine.status(1001);
	}

	private synchronized void send(int expires, Response challenge) {
		try {
			if (callId == null)
				callId = engine.provider.getNewCallId();
			String user = SipEngine.prefs().getString(StartActivity.PREF_USERNAME, "");
			Request r = engine.request(Request.REGISTER, user, engine.registrar(), callId, cseq++);
			r.addHeader(engine.headerFactory.createExpiresHeader(expires));
			engine.route(r);
			if (challenge != null)
				authorize(r, user, (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME));
			engine.provider.getNewClientTransaction(r).sendRequest();
		} catch (Exception e) {
			// A failure to send an unregister stays silent, because unRegister has already
			// reported offline.
			if (expires > 0)
				engine.status(1001);
		}
	}

	private void authorize(Request r, String user, WWWAuthenticateHeader w) throws Exception {
		String pass = SipEngine.prefs().getString(StartActivity.PREF_PASSWORD, "");
		// Digest without qop: HA1 covers user, realm and password, HA2 covers method and URI, and
		// the response covers HA1, nonce and HA2.
		String ha1 = md5(user + ":" + w.getRealm() + ":" + pass);
		String ha2 = md5(r.getMethod() + ":" + r.getRequestURI());
		AuthorizationHeader a = engine.headerFactory.createAuthorizationHeader("Digest");
		a.setUsername(user);
		a.setRealm(w.getRealm());
		a.setNonce(w.getNonce());
		a.setURI(r.getRequestURI());
		a.setAlgorithm("MD5");
		a.setResponse(md5(ha1 + ":" + w.getNonce() + ":" + ha2));
		r.addHeader(a);
	}

	static String md5(String s) throws Exception {
		// %032x pads to 32 hex digits because BigInteger drops leading zeros: a digest starting
		// with byte 0x0a would otherwise print only 31.
		return String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	private static boolean removing(Request r) {
		return ((ExpiresHeader) r.getHeader(ExpiresHeader.NAME)).getExpires() == 0;
	}

	void processResponse(ResponseEvent e) {
		Request sent = e.getClientTransaction().getRequest();
		Response r = e.getResponse();
		int code = r.getStatusCode();
		// Only an unauthorized request is retried; a 401 to the authorized resend falls to the
		// last branch and reports 403.
		if (code == 401 && sent.getHeader(AuthorizationHeader.NAME) == null) {
			send(removing(sent) ? 0 : EXPIRES, r);
		} else if (code < 200 || removing(sent)) {
			return;
		} else if (code < 300) {
			registrationStatus = bound = true;
			engine.status(1000);
			engine.notifyRegistered();
			scheduleRefresh();
		} else {
			registrationStatus = false;
			// 403 or 401 gives 403 (Wrong password), 402 gives 2016, 503 or any 3xx gives 2018,
			// and other codes give 1001.
			engine.status(code == 403 || code == 401 ? 403 : code == 402 ? 2016
					: code == 503 || code < 400 ? 2018 : 1001);
		}
	}

	void processTimeout(TimeoutEvent e) {
		// A lost unregister stays silent.
		if (!removing(e.getClientTransaction().getRequest())) {
			registrationStatus = false;
			engine.status(2019);
		}
	}

	private synchronized void scheduleRefresh() {
		if (refresh != null)
			refresh.cancel();
		// A daemon timer, so it does not keep the process alive; the old one is cancelled first so
		// only one refresh is pending.
		refresh = new Timer(true);
		refresh.schedule(new TimerTask() {
			public void run() {
				register();
			}
		}, EXPIRES * 500L);
	}
}
