/* A stand-in for the operator's softswitch (SIP provisioning, registrar, call end point with RTP echo)
 * and subscriber REST API, written for this project's tests and tries. Binds and sends on 127.0.0.1 only.
 * State comes from a properties file and is changed in memory by the requests. */
package softswitch;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.*;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.sip.*;
import javax.sip.address.*;
import javax.sip.address.URI;
import javax.sip.header.*;
import javax.sip.message.*;

public class Softswitch implements SipListener, HttpHandler {
	static final String REALM = "softswitch", LO = "127.0.0.1";

	static class Sub {
		String pwd; BigDecimal bal; boolean expired; volatile int calls; volatile String contact, display = "";
		volatile Call call; final AtomicInteger rtp = new AtomicInteger(); final StringBuffer dtmf = new StringBuffer();
	}
	static class Call {
		String user, tag; DatagramSocket echo; volatile Dialog dialog; ServerTransaction st; ClientTransaction ct;
		boolean answered, over;
	}

	final Properties data = new Properties();
	final Map<String, Sub> subs = new ConcurrentHashMap<>();
	final Map<String, Call> calls = new ConcurrentHashMap<>(); // by Call-ID
	final Set<String> usedPins = ConcurrentHashMap.newKeySet();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	final Random rnd = new Random();
	SipStack stack; SipProvider sip; MessageFactory mf; HeaderFactory hf; AddressFactory af; HttpServer http; int sipPort;

	public static Softswitch start(int sipPort, int httpPort, String dataFile) throws Exception {
		Softswitch s = new Softswitch();
		try (Reader r = new InputStreamReader(new FileInputStream(dataFile), UTF_8)) { s.data.load(r); }
		for (String k : s.data.stringPropertyNames())
			if (k.startsWith("sub.")) {
				String[] v = s.data.getProperty(k).split(",");
				Sub u = new Sub(); u.pwd = v[0].trim(); u.bal = money(v[1]);
				u.expired = Boolean.parseBoolean(v[2].trim()); u.calls = Integer.parseInt(v[3].trim());
				s.subs.put(k.substring(4), u);
			}
		s.http = HttpServer.create(new InetSocketAddress(LO, httpPort), 0);
		s.http.createContext("/", s);
		s.http.start();
		if (sipPort == 0) try (DatagramSocket d = new DatagramSocket(0, InetAddress.getByName(LO))) { sipPort = d.getLocalPort(); }
		SipFactory f = SipFactory.getInstance();
		f.setPathName("gov.nist");
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "softswitch" + System.nanoTime());
		s.stack = f.createSipStack(p);
		s.mf = f.createMessageFactory(); s.hf = f.createHeaderFactory(); s.af = f.createAddressFactory();
		s.sip = s.stack.createSipProvider(s.stack.createListeningPoint(LO, sipPort, "udp"));
		s.sip.addSipListener(s);
		s.sipPort = sipPort;
		s.stack.start();
		return s;
	}

	public int sipPort() { return sipPort; }
	public int httpPort() { return http.getAddress().getPort(); }

	public void stop() {
		for (Call c : calls.values()) c.echo.close();
		timer.shutdownNow();
		http.stop(0);
		stack.stop();
	}

	public int rtpPackets(String user) { Sub s = subs.get(user); return s == null ? 0 : s.rtp.get(); }
	public String dtmf(String user) { Sub s = subs.get(user); return s == null ? "" : s.dtmf.toString(); }
	public String displayName(String user) { Sub s = subs.get(user); return s == null ? "" : s.display; }

	public static void main(String[] a) throws Exception {
		Softswitch s = start(a.length > 0 ? Integer.parseInt(a[0]) : 0, a.length > 1 ? Integer.parseInt(a[1]) : 0,
				a.length > 2 ? a[2] : "softswitch.properties");
		log("softswitch sip 127.0.0.1:" + s.sipPort() + " http 127.0.0.1:" + s.httpPort());
		Thread.currentThread().join();
	}

	// ---- SIP, requests from the app

	public void processRequest(RequestEvent ev) {
		Request rq = ev.getRequest();
		String m = rq.getMethod(), who = user(((FromHeader) rq.getHeader(FromHeader.NAME)).getAddress().getURI());
		String to = user(rq.getRequestURI());
		try {
			ServerTransaction st = ev.getServerTransaction();
			if (st == null && !m.equals(Request.ACK)) st = sip.getNewServerTransaction(rq);
			int code = handle(m, rq, st, who);
			log("SIP " + m + " " + who + (to != null && !to.equals(who) ? " to " + to : "") + " -> " + (code == 0 ? "-" : code));
		} catch (TransactionAlreadyExistsException e) { // a retransmission, the stack answers it
		} catch (Exception e) { log("SIP " + m + " " + who + " failed: " + e); }
	}

	int handle(String m, Request rq, ServerTransaction st, String who) throws Exception {
		Call c = calls.get(((CallIdHeader) rq.getHeader(CallIdHeader.NAME)).getCallId());
		Sub s = subs.get(c != null ? c.user : who == null ? "" : who);
		String display = ((FromHeader) rq.getHeader(FromHeader.NAME)).getAddress().getDisplayName();
		switch (m) {
			case Request.ACK: return 0;
			case Request.OPTIONS: {
				String op = user(rq.getRequestURI()), hd = data.getProperty("op." + op + ".hd");
				if (hd == null) return reply(st, rq, 404, null);
				String me = LO + ":" + sipPort;
				return reply(st, rq, 200, null, hf.createHeader("si", me), hf.createHeader("out", me),
						hf.createHeader("bal", "http://" + LO + ":" + httpPort() + "/balance?"), hf.createHeader("hd", hd),
						hf.createHeader("ft", data.getProperty("op." + op + ".ft", "-")));
			}
			case Request.REGISTER: {
				AuthorizationHeader a = (AuthorizationHeader) rq.getHeader(AuthorizationHeader.NAME);
				if (a == null) {
					WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
					w.setRealm(REALM); w.setNonce(tag() + tag()); w.setAlgorithm("MD5");
					return reply(st, rq, 401, null, w);
				}
				s = subs.get(a.getUsername());
				if (s == null || !md5(md5(a.getUsername() + ":" + REALM + ":" + s.pwd) + ":" + a.getNonce() + ":"
						+ md5("REGISTER:" + a.getURI())).equalsIgnoreCase(a.getResponse())) return reply(st, rq, 403, null);
				if (s.expired) return reply(st, rq, 402, null);
				ContactHeader ch = (ContactHeader) rq.getHeader(ContactHeader.NAME);
				ExpiresHeader eh = rq.getExpires();
				int exp = ch != null && ch.getExpires() >= 0 ? ch.getExpires() : eh != null ? eh.getExpires() : 3600;
				if (exp == 0) s.contact = null;
				if (exp == 0 || ch == null) return reply(st, rq, 200, null);
				s.contact = ch.getAddress().getURI().toString();
				s.display = display == null ? "" : display;
				return reply(st, rq, 200, null, (Header) ch.clone(), hf.createExpiresHeader(exp));
			}
			case Request.INVITE: {
				if (s == null || s.contact == null) return reply(st, rq, 404, null);
				s.display = display == null ? "" : display;
				if (s.calls <= 0) return reply(st, rq, 403, null);
				s.calls--;
				Call n = newCall(who, ((CallIdHeader) rq.getHeader(CallIdHeader.NAME)).getCallId());
				n.st = st; n.tag = tag(); n.dialog = st.getDialog();
				reply(st, rq, 180, n.tag, contact());
				Matcher pt = Pattern.compile("m=audio \\d+ RTP/AVP(?: \\d+)*? ([08])\\b").matcher(body(rq)); // first of 0/8
				String ans = pt.find() ? pt.group(1) : "0";
				timer.schedule(() -> answer(n, rq, ans), 200, TimeUnit.MILLISECONDS);
				return 180;
			}
			case Request.CANCEL: {
				reply(st, rq, 200, null);
				if (c != null && c.st != null) {
					synchronized (c) { if (c.answered || c.over) return 200; c.over = true; }
					c.st.sendResponse(resp(c.st.getRequest(), 487, c.tag));
					log("SIP INVITE " + c.user + " -> 487");
					end(c);
				}
				return 200;
			}
			case Request.BYE: end(c); return reply(st, rq, 200, null);
			case Request.INFO: {
				ContentTypeHeader ct = (ContentTypeHeader) rq.getHeader(ContentTypeHeader.NAME);
				Matcher d = Pattern.compile("Signal=\\s*(\\S)").matcher(body(rq));
				if (s != null && ct != null && "dtmf-relay".equalsIgnoreCase(ct.getContentSubType()) && d.find())
					s.dtmf.append(d.group(1));
				return reply(st, rq, 200, null);
			}
			default: return reply(st, rq, 200, null);
		}
	}

	void answer(Call c, Request rq, String pt) {
		synchronized (c) { if (c.over) return; c.answered = true; }
		try {
			Response r = resp(rq, 200, c.tag);
			r.addHeader(contact());
			r.setContent(sdp(c.echo.getLocalPort(), pt), hf.createContentTypeHeader("application", "sdp"));
			c.st.sendResponse(r);
			subs.get(c.user).call = c;
			log("SIP INVITE " + c.user + " -> 200");
		} catch (Exception e) { log("SIP INVITE " + c.user + " answer failed: " + e); }
	}

	// ---- SIP, calls to the app

	public void call(String user, String from) {
		Sub s = subs.get(user);
		if (s == null || s.contact == null) { log("SIP call to " + user + ": not registered"); return; }
		try {
			CallIdHeader cid = sip.getNewCallId();
			Call c = newCall(user, cid.getCallId());
			Request rq = mf.createRequest(af.createURI(s.contact), Request.INVITE, cid, hf.createCSeqHeader(1L, Request.INVITE),
					hf.createFromHeader(af.createAddress(af.createSipURI(from, LO + ":" + sipPort)), tag()),
					hf.createToHeader(af.createAddress(af.createSipURI(user, LO + ":" + sipPort)), null),
					new ArrayList<>(List.of(hf.createViaHeader(LO, sipPort, "udp", "z9hG4bK" + tag()))),
					hf.createMaxForwardsHeader(70), hf.createContentTypeHeader("application", "sdp"),
					sdp(c.echo.getLocalPort(), "0", "8"));
			rq.addHeader(contact());
			c.ct = sip.getNewClientTransaction(rq);
			c.dialog = c.ct.getDialog();
			s.call = c;
			c.ct.sendRequest();
			log("SIP INVITE sent to " + user + " from " + from);
		} catch (Exception e) { log("SIP call to " + user + " failed: " + e); }
	}

	Call current(String user) { Sub s = subs.get(user); return s == null ? null : s.call; }

	public void cancel(String user) {
		Call c = current(user);
		if (c == null || c.ct == null || c.answered) return;
		try {
			sip.getNewClientTransaction(c.ct.createCancel()).sendRequest();
			log("SIP CANCEL sent to " + user);
		} catch (Exception e) { log("SIP CANCEL to " + user + " failed: " + e); }
	}

	public void bye(String user) {
		Call c = current(user);
		if (c == null || c.dialog == null) return;
		try {
			c.dialog.sendRequest(sip.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
			log("SIP BYE sent to " + user);
		} catch (Exception e) { log("SIP BYE to " + user + " failed: " + e); }
		end(c);
	}

	public void processResponse(ResponseEvent ev) {
		Response r = ev.getResponse();
		int code = r.getStatusCode();
		CSeqHeader cs = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
		Call c = calls.get(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
		log("SIP " + cs.getMethod() + " to " + (c == null ? "?" : c.user) + " <- " + code);
		if (c == null || !cs.getMethod().equals(Request.INVITE) || code < 200) return;
		if (code >= 300) { end(c); return; }
		try {
			Dialog d = ev.getDialog() != null ? ev.getDialog() : c.dialog;
			d.sendAck(d.createAck(cs.getSeqNumber()));
			c.dialog = d; c.answered = true;
		} catch (Exception e) { log("SIP ACK to " + c.user + " failed: " + e); }
	}

	public void processTimeout(TimeoutEvent ev) { log("SIP timeout"); }
	public void processIOException(IOExceptionEvent ev) {}
	public void processTransactionTerminated(TransactionTerminatedEvent ev) {}
	public void processDialogTerminated(DialogTerminatedEvent ev) {}

	// ---- calls, RTP echo, SIP helpers

	Call newCall(String user, String id) throws IOException {
		Call c = new Call();
		c.user = user; c.echo = new DatagramSocket(0, InetAddress.getByName(LO));
		Sub s = subs.get(user);
		calls.put(id, c);
		Thread t = new Thread(() -> {
			try {
				for (DatagramPacket p = new DatagramPacket(new byte[2048], 2048); ; p.setLength(2048)) {
					c.echo.receive(p);
					s.rtp.incrementAndGet();
					c.echo.send(p); // back to where it came from
				}
			} catch (IOException e) { /* socket closed: call over */ }
		}, "softswitch-echo");
		t.setDaemon(true);
		t.start();
		return c;
	}

	void end(Call c) {
		if (c == null) return;
		synchronized (c) { c.over = true; }
		c.echo.close();
		Sub s = subs.get(c.user);
		if (s != null && s.call == c) s.call = null;
	}

	Response resp(Request rq, int code, String tag) throws Exception {
		Response r = mf.createResponse(code, rq);
		ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
		if (to.getTag() == null) to.setTag(tag != null ? tag : tag());
		return r;
	}

	int reply(ServerTransaction st, Request rq, int code, String tag, Header... hs) throws Exception {
		Response r = resp(rq, code, tag);
		for (Header h : hs) r.addHeader(h);
		st.sendResponse(r);
		return code;
	}

	ContactHeader contact() throws Exception {
		return hf.createContactHeader(af.createAddress(af.createSipURI("softswitch", LO + ":" + sipPort)));
	}

	static String sdp(int port, String... pts) {
		StringBuilder b = new StringBuilder("v=0\r\no=softswitch 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n")
				.append("m=audio ").append(port).append(" RTP/AVP ").append(String.join(" ", pts)).append("\r\n");
		for (String p : pts) b.append("a=rtpmap:").append(p).append(p.equals("8") ? " PCMA/8000\r\n" : " PCMU/8000\r\n");
		return b.toString();
	}

	static String body(Request rq) { byte[] b = rq.getRawContent(); return b == null ? "" : new String(b, UTF_8); }

	static String user(URI u) { return u instanceof SipURI su ? su.getUser() : null; }
	String tag() { return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE); }
	static void log(String s) { System.out.println(s); }

	static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
	}

	// ---- HTTP subscriber API

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), op = path.substring(path.lastIndexOf('/') + 1), out;
		int status = 200;
		try {
			Map<String, String> p = new HashMap<>();
			form(x.getRequestURI().getRawQuery(), p);
			form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
			switch (op) {
				case "balance": {
					String k = new String(Base64.getMimeDecoder().decode(p.getOrDefault("key", "").replace(' ', '+')), UTF_8);
					Sub s = auth(field(k, "pin"), field(k, "password"));
					if (s != null) out = Base64.getEncoder().encodeToString(s.bal.toString().getBytes(UTF_8));
					else { status = 403; out = ""; }
					break;
				}
				case "transferamount": out = transfer(p); break;
				case "rechargepin": out = recharge(p); break;
				case "subscribe": out = subscribe(p); break;
				case "call": call(p.get("user"), p.get("from")); out = json(200, "ok"); break;
				case "cancel": cancel(p.get("user")); out = json(200, "ok"); break;
				case "bye": bye(p.get("user")); out = json(200, "ok"); break;
				default: status = 404; out = json(404, "Not found");
			}
		} catch (Exception e) { status = 500; out = json(500, String.valueOf(e)); }
		log("HTTP " + x.getRequestMethod() + " " + path + " -> " + status + " " + out);
		byte[] b = out.getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", out.startsWith("{") ? "application/json" : "text/plain");
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	synchronized String transfer(Map<String, String> p) {
		String id = p.get("subscriberId"), to = p.get("to");
		Sub s = auth(id, p.get("subscriberPwd"));
		if (s == null) return json(401, "Account Doesn't has MasterPin");
		if (id.equals(to)) return json(400, "You are trying to transfer the amount  yourself");
		BigDecimal a;
		try { a = money(p.get("amount")); } catch (Exception e) { a = BigDecimal.ZERO; }
		if (a.signum() <= 0) return json(400, "Negative / 0 Value is  not allowed");
		Sub t = to == null ? null : subs.get(to);
		if (t == null) return json(404, "INVALID USER");
		if (a.compareTo(s.bal) > 0) return json(402, "Insufficient Balance In Master Pin");
		s.bal = s.bal.subtract(a);
		t.bal = t.bal.add(a);
		return json(200, "Transferred " + a + " to " + to);
	}

	synchronized String recharge(Map<String, String> p) {
		Sub s = auth(p.get("subscriberId"), p.get("subscriberPwd"));
		if (s == null) return json(401, "INVALID USER");
		String pin = p.get("pin"), amount = data.getProperty("pin." + pin);
		if (pin == null || amount == null || !usedPins.add(pin)) return json(404, "Invalid PIN");
		BigDecimal a = money(amount);
		s.bal = s.bal.add(a);
		return json(200, "Recharged " + a + ", balance " + s.bal);
	}

	synchronized String subscribe(Map<String, String> p) {
		String u = p.getOrDefault("username", ""), pw = p.getOrDefault("password", "");
		if (u.isEmpty() || pw.isEmpty()) return json(400, "Missing username or password");
		if (subs.containsKey(u)) return json(409, "User already exists");
		Sub s = new Sub();
		s.pwd = pw; s.bal = money("0"); s.calls = 10; subs.put(u, s);
		return json(200, "Subscribed " + u);
	}

	Sub auth(String user, String pwd) {
		Sub s = user == null ? null : subs.get(user);
		return s != null && s.pwd.equals(pwd) ? s : null;
	}

	static BigDecimal money(String s) { return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP); }

	static String field(String k, String name) { // {code:1234,pin:'1001',password:'secret'}, quotes optional
		Matcher m = Pattern.compile("\\b" + name + "['\"]?\\s*:\\s*['\"]?([^'\",}]*)").matcher(k);
		return m.find() ? m.group(1).trim() : null;
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	static String json(int code, String msg) {
		return "{\"code\":" + code + ",\"message\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}
}
