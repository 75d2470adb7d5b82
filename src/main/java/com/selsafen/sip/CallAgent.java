/*
 * Drives a single SIP voice call over the engine's stack, in either direction. call() sends an
 * INVITE with an SDP offer, and processResponse finishes it with an ACK and starts the audio. An
 * incoming INVITE is answered 180 and parked in incomingTx until acceptIncoming or rejectIncoming
 * runs, or until a CANCEL clears it. The active flag, the dialog and the player are shared between
 * these synchronized entry points and the stack's callbacks. The engine's status codes report each
 * step to the screens.
 */
package com.selsafen.sip;

import android.content.Context;
import android.content.Intent;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.IncomingCallActivity;

import java.net.DatagramSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.TimeoutEvent;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * One call at a time: the outgoing INVITE with its answer, an incoming INVITE until it is
 * accepted or rejected, BYE, CANCEL and DTMF by INFO. Audio runs in an RtpPlayer while the call
 * is answered.
 */
public class CallAgent {
	/**
	 * User part of the From URI of the last INVITE that was put on ringing.
	 */
	public static String incomming_Call_No;
	private final SipEngine engine;
	/**
	 * Set as the To tag on every response this agent builds.
	 */
	private final String tag = Long.toHexString(System.nanoTime());
	private ClientTransaction inviteTx;
	private ServerTransaction incomingTx;
	private Dialog dialog;
	private RtpPlayer player;
	private int rtpPort;
	private boolean active;

	CallAgent(SipEngine engine) {
		this.engine = engine;
	}

	public boolean isActiveCall() {
		return active;
	}

	public synchronized void call(String number) {
		try {
			// The port goes into the offer now; the player binds it only once the call is
			// answered.
			rtpPort = freePort();
			Request r = engine.request(Request.INVITE, number, engine.registrar(),
					engine.provider.getNewCallId(), 1);
			engine.route(r);
			// Offers PCMU then PCMA; with an example port of 40000 the audio line reads m=audio
			// 40000 RTP/AVP 0 8.
			r.setContent(sdp(Codecs.PCMU, Codecs.PCMA),
					engine.headerFactory.createContentTypeHeader("application", "sdp"));
			inviteTx = engine.provider.getNewClientTransaction(r);
			dialog = inviteTx.getDialog();
			// active is raised before sending so that a hangup during ringing takes the CANCEL
			// branch.
			active = true;
			inviteTx.sendRequest();
			engine.status(2011);
		} catch (Exception e) {
			active = false;
			engine.status(2003);
		}
	}

	/** Ends the call: BYE once answered, CANCEL while it rings; stops the audio. */
	public synchronized void hangup() {
		try {
			// Only a confirmed dialog can carry BYE; before that, a pending INVITE is cancelled
			// instead. Errors are swallowed, so the state below is always reset.
			if (active && dialog != null && dialog.getState() == DialogState.CONFIRMED)
				dialog.sendRequest(engine.provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
			else if (active && inviteTx != null)
				engine.provider.getNewClientTransaction(inviteTx.createCancel()).sendRequest();
		} catch (Exception e) {
		}
		active = false;
		stopMedia();
	}

	public synchronized void acceptIncoming() {
		try {
			Request invite = incomingTx.getRequest();
			// Picks the caller's first codec that Codecs knows. When no INVITE is pending,
			// incomingTx is null and the swallowed exception leaves all state unchanged.
			Codec codec = offered(invite.getRawContent());
			rtpPort = freePort();
			Response ok = response(Response.OK, invite);
			ok.setContent(sdp(codec), engine.headerFactory.createContentTypeHeader("application", "sdp"));
			incomingTx.sendResponse(ok);
			dialog = incomingTx.getDialog();
			// Cleared so that CANCEL handling and rejectIncoming no longer act on the answered
			// INVITE.
			incomingTx = null;
			active = true;
			startMedia(invite.getRawContent());
			engine.status(2011);
			engine.status(2008);
		} catch (Exception e) {
		}
	}

	public synchronized void rejectIncoming() {
		try {
			incomingTx.sendResponse(response(Response.DECLINE, incomingTx.getRequest()));
		} catch (Exception e) {
		}
		// Cleared even when sending the 603 failed, so the agent can take the next INVITE.
		incomingTx = null;
	}

	public void sendDTMF(String digit) {
		try {
			// Needs an established dialog; before any call, dialog is null and the catch drops the
			// digit.
			Request info = dialog.createRequest(Request.INFO);
			// Body in the dtmf-relay form, e.g. digit 5 gives Signal=5 and Duration=160.
			info.setContent("Signal=" + digit + "\r\nDuration=160",
					engine.headerFactory.createContentTypeHeader("application", "dtmf-relay"));
			dialog.sendRequest(engine.provider.getNewClientTransaction(info));
		} catch (Exception e) {
		}
	}

	private static int freePort() throws Exception {
		// A socket made without a port gets a free one from the system; the port is read and
		// released so the player can bind it later.
		DatagramSocket s = new DatagramSocket();
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private String sdp(Codec... codecs) {
		StringBuilder m = new StringBuilder(), a = new StringBuilder();
		for (Codec c : codecs) {
			// Each codec adds its payload type to the m= line and adds an rtpmap line; PCMA gives
			// a=rtpmap:8 PCMA/8000.
			m.append(' ').append(c.number());
			a.append("a=rtpmap:").append(c.number()).append(' ').append(c.name()).append('/')
					.append(c.samp_rate()).append("\r\n");
		}
		String ip = engine.localIp;
		return "v=0\r\no=- 1 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
				+ rtpPort + " RTP/AVP" + m + "\r\n" + a;
	}

	private static final Pattern CONNECTION = Pattern.compile("c=IN IP4 (\\S+)"),
			MEDIA = Pattern.compile("m=audio (\\d+) RTP/AVP([ \\d]*)");

	/** The first codec of the session description's audio line that the engine has. */
	private static Codec offered(byte[] sdp) {
		Matcher m = MEDIA.matcher(new String(sdp));
		// Without an audio line, group below throws and the caller's catch ends the step.
		m.find();
		// Payload types are tried in the caller's order: for RTP/AVP 8 0 101, type 8 is known
		// first, so PCMA is chosen; null comes back when none is 0 or 8.
		for (String pt : m.group(2).trim().split(" +"))
			if (Codecs.get(Integer.parseInt(pt)) != null)
				return Codecs.get(Integer.parseInt(pt));
		return null;
	}

	private void startMedia(byte[] sdp) {
		// The remote address comes from the c= line and the remote port from the m= line of the
		// other side's description.
		Matcher c = CONNECTION.matcher(new String(sdp)), m = MEDIA.matcher(new String(sdp));
		c.find();
		m.find();
		RtpPlayer.isMute = true;
		player = new RtpPlayer(rtpPort, c.group(1), Integer.parseInt(m.group(1)),
				new Codecs.Map(offered(sdp)), 101, 0);
		player.start();
	}

	private void stopMedia() {
		if (player != null)
			player.stop();
		// Cleared so processResponse treats the next 2xx as a fresh answer.
		player = null;
	}

	private Response response(int code, Request req) throws Exception {
		// Tags the To header and adds our Contact, so the far end can send in-dialog requests back
		// here.
		Response r = engine.messageFactory.createResponse(code, req);
		((ToHeader) r.getHeader(ToHeader.NAME)).setTag(tag);
		r.addHeader(engine.contact());
		return r;
	}

	synchronized void processResponse(ResponseEvent e) {
		Response r = e.getResponse();
		int code = r.getStatusCode();
		CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
		// Only answers to the current INVITE matter; responses to BYE, CANCEL or INFO, and to
		// older INVITEs, stop here.
		if (!cseq.getMethod().equals(Request.INVITE) || e.getClientTransaction() != inviteTx)
			return;
		try {
			if (code == Response.RINGING || code == Response.SESSION_PROGRESS) {
				engine.status(2009);
			} else if (code < 300 && player == null) {
				Dialog d = e.getDialog();
				// The ACK is sent even when the call was hung up meanwhile, so the dialog is
				// confirmed and can take the BYE just below.
				d.sendAck(d.createAck(cseq.getSeqNumber()));
				if (!active) {
					d.sendRequest(engine.provider.getNewClientTransaction(d.createRequest(Request.BYE)));
					return;
				}
				dialog = d;
				startMedia(r.getRawContent());
				engine.status(2008);
			} else if (code >= 300 && active) {
				active = false;
				engine.status(code == 403 ? 2017 : code == 486 || code == 600 || code == 603 ? 2004 : 2003);
			}
		} catch (Exception ex) {
		}
	}

	synchronized void processTimeout(TimeoutEvent e) {
		// Only a timeout on the current, still unanswered INVITE fails the call.
		if (e.getClientTransaction() == inviteTx && active && player == null) {
			active = false;
			engine.status(2003);
		}
	}

	synchronized void processRequest(RequestEvent e) {
		Request req = e.getRequest();
		String method = req.getMethod();
		// ACK gets no response, so no transaction is needed.
		if (method.equals(Request.ACK))
			return;
		try {
			ServerTransaction st = e.getServerTransaction();
			// A request outside an existing transaction needs one made here before any response
			// can be sent.
			if (st == null)
				st = engine.provider.getNewServerTransaction(req);
			if (method.equals(Request.INVITE)) {
				// A second INVITE while a call runs or rings is answered 486 and left alone.
				if (active || incomingTx != null) {
					st.sendResponse(response(Response.BUSY_HERE, req));
					return;
				}
				incomingTx = st;
				incomming_Call_No = ((SipURI) ((FromHeader) req.getHeader(FromHeader.NAME))
						.getAddress().getURI()).getUser();
				st.sendResponse(response(Response.RINGING, req));
				Context c = SipEngine.context();
				// The incoming call screen is started as a new task.
				c.startActivity(new Intent(c, IncomingCallActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else if (method.equals(Request.CANCEL)) {
				// The CANCEL itself gets 200, then the pending INVITE gets 487.
				st.sendResponse(engine.messageFactory.createResponse(Response.OK, req));
				if (incomingTx != null) {
					incomingTx.sendResponse(response(Response.REQUEST_TERMINATED, incomingTx.getRequest()));
					incomingTx = null;
					engine.status(2005);
				}
			} else {
				// BYE, INFO and other methods all get 200; only a BYE during an active call tears
				// down the audio.
				st.sendResponse(engine.messageFactory.createResponse(Response.OK, req));
				if (method.equals(Request.BYE) && active) {
					active = false;
					stopMedia();
					engine.status(2007);
				}
			}
		} catch (Exception ex) {
		}
	}
}
