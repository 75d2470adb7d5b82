/*
 * Runs a single SIP stack bound to one local UDP address, shared by the registration and call
 * agents and by the provisioning request. init or fetchOpcode starts the stack, and the agents
 * build their requests through request, route and contact. The stack's callbacks come back here
 * and are routed by the method of the client transaction: OPTIONS to the provisioning receiver,
 * REGISTER to RegisterAgent, and the rest to CallAgent. Status codes go out as broadcasts. halt
 * ends the call and the registration before stopping the stack.
 */
package com.selsafen.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.orbit.telecom.app.R;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.SipTransReceiver;
import com.selsafen.ui2.StartActivity;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

/**
 * The SIP engine: one SIP stack on a local UDP port, the provisioning request, registration and
 * calls. Its status goes to the screens as broadcasts with an int extra "status".
 */
public class SipEngine extends Service implements SipListener {
	/** Preference that overrides the string resource opcode_server (host:port). */
	public static String OPCODE_SERVER = "opcode_server";
	/**
	 * One id, so each notifyRegistered replaces the earlier notification and clearNotify removes
	 * it.
	 */
	private static final int NOTIFY_ID = 1;
	private static SipEngine instance;

	SipStack stack;
	SipProvider provider;
	AddressFactory addressFactory;
	HeaderFactory headerFactory;
	MessageFactory messageFactory;
	String localIp;
	int localPort;
	/**
	 * From tag used on every request this engine builds.
	 */
	private final String tag = Long.toHexString(new Random().nextLong());
	private final CallAgent callAgent = new CallAgent(this);
	private final RegisterAgent registerAgent = new RegisterAgent(this);
	private SipTransReceiver provisioning;

	/** The one engine; it works before or without the system creating the service. */
	public static synchronized SipEngine getInstance() {
		// The engine is made with new rather than by the system, so it reads its context and
		// preferences through StartActivity.startActivity rather than from the service itself.
		if (instance == null)
			instance = new SipEngine();
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public CallAgent getCallAgent() {
		return callAgent;
	}

	public RegisterAgent getRegisterAgent() {
		return registerAgent;
	}

	static Context context() {
		return StartActivity.startActivity;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** Starts the stack on a free UDP port of the local address that reaches host. */
	synchronized void start(String host) throws Exception {
		// The stack starts once per engine; a later call with another host keeps the first local
		// address.
		if (provider != null)
			return;
		DatagramSocket probe = new DatagramSocket();
		// Connecting a UDP socket sends nothing, but it makes the system choose the local address
		// on the route to host. That address and the probe's free port become the listening point
		// once the probe is closed.
		probe.connect(InetAddress.getByName(host), 5060);
		localIp = probe.getLocalAddress().getHostAddress();
		localPort = probe.getLocalPort();
		probe.close();
		SipFactory factory = SipFactory.getInstance();
		// Selects the NIST implementation of JAIN SIP.
		factory.setPathName("gov.nist");
		Properties p = new Properties();
		// A name unique per start, so each engine gets its own stack.
		p.setProperty("javax.sip.STACK_NAME", "dialer" + System.nanoTime());
		stack = factory.createSipStack(p);
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();
		provider = stack.createSipProvider(stack.createListeningPoint(localIp, localPort, "udp"));
		provider.addSipListener(this);
	}

	/** Reads the stored account, starts the stack and registers. */
	public void init() {
		try {
			start(prefs().getString(StartActivity.PREF_HOST, ""));
			registerAgent.register();
		} catch (Exception e) {
			// Any failure, from name lookup to sending, reports Offline.
			status(1001);
		}
	}

	/** Asks the opcode server for the operator's settings; StartActivity gets the answer. */
	public void fetchOpcode(String op) {
		// Responses to this OPTIONS are handed to this receiver in processResponse and
		// processTimeout.
		provisioning = StartActivity.thisStartActivity;
		try {
			String server = prefs().getString(OPCODE_SERVER, context().getString(R.string.opcode_server));
			// Only the host part of host:port is used to pick the local address; the full value
			// becomes the request's host and port.
			start(server.split(":")[0]);
			Request r = request(Request.OPTIONS, op, server, provider.getNewCallId(), 1);
			provider.getNewClientTransaction(r).sendRequest();
		} catch (Exception e) {
			// A failure is reported as a timeout with no transaction.
			provisioning.onTransTimeout(null);
		}
	}

	/** The registrar as host:port. */
	String registrar() {
		// E.g. with no port stored, the registrar is the stored host plus :5060.
		return prefs().getString(StartActivity.PREF_HOST, "") + ":"
				+ prefs().getString(StartActivity.PREF_PORT, "5060");
	}

	Address address(String user, String hostPort) throws Exception {
		return addressFactory.createAddress("sip:" + user + "@" + hostPort);
	}

	ContactHeader contact() throws Exception {
		return headerFactory.createContactHeader(address(
				prefs().getString(StartActivity.PREF_USERNAME, ""), localIp + ":" + localPort));
	}

	/**
	 * A request from the stored user to toUser at hostPort, with the stored display_name as the
	 * From display name. A REGISTER goes to the host itself.
	 */
	Request request(String method, String toUser, String hostPort, CallIdHeader callId, long cseq)
			throws Exception {
		// From and To share hostPort; only From carries the engine tag, and To is left without one
		// for the far end to set.
		Address from = address(prefs().getString(StartActivity.PREF_USERNAME, ""), hostPort);
		String name = prefs().getString(StartActivity.PREF_DISP_NAME, "");
		if (name.length() > 0)
			from.setDisplayName(name);
		Address to = address(toUser, hostPort);
		ArrayList<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headerFactory.createViaHeader(localIp, localPort, "udp", null));
		// REGISTER targets the registrar itself, sip:host:port, while other methods target the
		// callee's URI.
		Request r = messageFactory.createRequest(
				method.equals(Request.REGISTER) ? addressFactory.createURI("sip:" + hostPort) : to.getURI(),
				method, callId, headerFactory.createCSeqHeader(cseq, method),
				headerFactory.createFromHeader(from, tag), headerFactory.createToHeader(to, null), via,
				headerFactory.createMaxForwardsHeader(70));
		r.addHeader(contact());
		return r;
	}

	/** Sends the request through the stored outbound proxy, when there is one. */
	void route(Request r) throws Exception {
		String out = prefs().getString(StartActivity.OUTBOUND_HOST, "");
		if (out.length() > 0)
			r.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress("<sip:" + out
					+ ":" + prefs().getString(StartActivity.OUTBOUND_PORT, "5060") + ";lr>")));
	}

	void status(int code) {
		// Screens listen for this action; the int extra status is a code such as 1000 for Online.
		context().sendBroadcast(new Intent(SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER)
				.putExtra("status", code));
	}

	/** Shows that the user is registered. */
	void notifyRegistered() {
		Context c = context();
		NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
		// Creating the channel again with the same id is allowed, so this can run on each
		// registration.
		nm.createNotificationChannel(new NotificationChannel("sip", "Registration",
				NotificationManager.IMPORTANCE_LOW));
		// Ongoing, so the user cannot swipe it away while registered.
		nm.notify(NOTIFY_ID, new Notification.Builder(c, "sip").setSmallIcon(R.drawable.online)
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(SettingsPreferenceActivity.getMsg(1000)).setOngoing(true).build());
	}

	public void clearNotify() {
		((NotificationManager) context().getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
	}

	/** Ends the call, unregisters and stops the stack; the next getInstance() makes a new engine. */
	public void halt() {
		// The call and the registration end first, while the stack can still send the BYE and the
		// Expires 0 REGISTER.
		callAgent.hangup();
		registerAgent.unRegister();
		clearNotify();
		// getInstance holds the same class lock, so a new engine is not created halfway through;
		// instance is only cleared if it is still this engine.
		synchronized (SipEngine.class) {
			if (stack != null)
				stack.stop();
			if (instance == this)
				instance = null;
		}
	}

	@Override
	public void processRequest(RequestEvent e) {
		callAgent.processRequest(e);
	}

	@Override
	public void processResponse(ResponseEvent e) {
		ClientTransaction ct = e.getClientTransaction();
		// A response without a client transaction matches no request of ours and is dropped.
		if (ct == null)
			return;
		String method = ct.getRequest().getMethod();
		int code = e.getResponse().getStatusCode();
		if (method.equals(Request.OPTIONS)) {
			// The provisioning receiver takes zoolu types, so the JAIN transaction and response
			// are wrapped.
			TransactionClient tc = new TransactionClient(ct);
			Message m = new Message(e.getResponse());
			// 1xx is provisional, 2xx is success, and everything else is failure.
			if (code < 200)
				provisioning.onTransProvisionalResponse(tc, m);
			else if (code < 300)
				provisioning.onTransSuccessResponse(tc, m);
			else
				provisioning.onTransFailureResponse(tc, m);
		} else if (method.equals(Request.REGISTER))
			registerAgent.processResponse(e);
		else
			callAgent.processResponse(e);
	}

	@Override
	public void processTimeout(TimeoutEvent e) {
		// Server transaction timeouts have no client transaction to route by.
		if (e.isServerTransaction())
			return;
		String method = e.getClientTransaction().getRequest().getMethod();
		if (method.equals(Request.OPTIONS))
			provisioning.onTransTimeout(new TransactionClient(e.getClientTransaction()));
		else if (method.equals(Request.REGISTER))
			registerAgent.processTimeout(e);
		else
			callAgent.processTimeout(e);
	}

	@Override
	public void processIOException(IOExceptionEvent e) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent e) {
	}
}
