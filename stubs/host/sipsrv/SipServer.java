package sipsrv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import talksrv.TalkServer;

import static sipsrv.SipKit.ADDRESSES;
import static sipsrv.SipKit.HEADERS;
import static sipsrv.SipKit.MESSAGES;

/**
 * Stand-in for the SIP provider (sip.provider.example, sip.callcard.example,
 * sip.dialservice.example, port 5070): a registrar that checks each account's digest against
 * the password the backend stand-in holds, and the far end of the app's calls. It answers a
 * number after a short ring and echoes its audio, takes BYE, hold, DTMF (INFO) and REFER, answers
 * 404 for a number it cannot route (not 6 to 15 digits) and 486 for a busy one, and can call a
 * registered user. It prints one line per event.
 */
public final class SipServer implements SipListener {
	private static final String REALM = "callcard";
	private static SipServer instance;

	/** Numbers that answer busy. */
	public static final Set<String> busyNumbers = ConcurrentHashMap.newKeySet();
	/** Numbers that ring and never answer. */
	public static final Set<String> silentNumbers = ConcurrentHashMap.newKeySet();
	/** Every event line printed so far. */
	public static final List<String> events = new CopyOnWriteArrayList<>();

	private final String host;
	private final SipProvider provider;
	private final Map<String, SipURI> bindings = new ConcurrentHashMap<>();
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();

	/** One call with the far end. */
	private final class Call {
		final String user;
		final String number;
		Dialog dialog;
		ServerTransaction invite;
		ClientTransaction calling;
		DatagramSocket rtp;
		volatile InetSocketAddress peer;
		volatile boolean held;

		Call(String user, String number) throws Exception {
			this.user = user;
			this.number = number;
			rtp = new DatagramSocket(new InetSocketAddress(host, 0));
			Thread echo = new Thread(this::echo, "sipsrv-echo");
			echo.setDaemon(true);
			echo.start();
		}

		private void echo() {
			byte[] buffer = new byte[2048];
			while (!rtp.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					rtp.receive(packet);
					if (!held) {
						rtp.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
					}
				} catch (Exception e) {
					return;
				}
			}
		}

		String sdp(String direction) {
			return SipKit.sdp(host, rtp.getLocalPort(), direction);
		}

		void end() {
			rtp.close();
		}
	}

	private SipServer(String host, int port) throws Exception {
		this.host = host;
		javax.sip.SipStack stack = SipKit.stack("sipsrv");
		provider = stack.createSipProvider(stack.createListeningPoint(host, port, ListeningPoint.UDP));
		provider.addSipListener(this);
	}

	public static synchronized void start() throws Exception {
		if (instance == null) {
			instance = new SipServer(System.getProperty("sipsrv.address", "127.0.0.2"),
					Integer.getInteger("sipsrv.port", 5070));
			log("listening on " + instance.host + ":5070 (udp)");
		}
	}

	private static void log(String line) {
		events.add(line);
		System.out.println("sipsrv: " + line);
	}

	/** Whether the user has a registration. */
	public static boolean registered(String user) {
		return instance != null && instance.bindings.containsKey(user);
	}

	/** Calls the registered user from the number; false when the user has no registration. */
	public static boolean call(String user, String from) throws Exception {
		return instance.invite(user, from);
	}

	/** The far end hangs up every call it has with the user. */
	public static void hangUp(String user) throws Exception {
		for (Map.Entry<String, Call> entry : instance.calls.entrySet()) {
			Call call = entry.getValue();
			if (call.user.equals(user)) {
				instance.calls.remove(entry.getKey());
				call.end();
				if (call.dialog != null && javax.sip.DialogState.CONFIRMED.equals(call.dialog.getState())) {
					Request bye = call.dialog.createRequest(Request.BYE);
					call.dialog.sendRequest(instance.provider.getNewClientTransaction(bye));
					log("BYE to " + user + " (" + call.number + " hangs up)");
				} else if (call.invite != null) {
					call.invite.sendResponse(MESSAGES.createResponse(Response.REQUEST_TERMINATED, call.invite.getRequest()));
					log("CANCEL to " + user + " (" + call.number + " hangs up)");
				} else if (call.calling != null) {
					log("caller " + call.number + " gives up calling " + user);
					instance.provider.getNewClientTransaction(call.calling.createCancel()).sendRequest();
				}
			}
		}
	}

	private static String user(Address address) {
		return ((SipURI) address.getURI()).getUser();
	}

	private static String tag() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	private ServerTransaction transaction(RequestEvent event) throws Exception {
		ServerTransaction tx = event.getServerTransaction();
		return tx != null ? tx : provider.getNewServerTransaction(event.getRequest());
	}

	private Response response(int status, Request request) throws Exception {
		Response response = MESSAGES.createResponse(status, request);
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		if (to.getTag() == null && status > 100) {
			to.setTag(tag());
		}
		return response;
	}

	private ContactHeader contact(String user) throws Exception {
		SipURI uri = ADDRESSES.createSipURI(user, host);
		uri.setPort(provider.getListeningPoint(ListeningPoint.UDP).getPort());
		return HEADERS.createContactHeader(ADDRESSES.createAddress(uri));
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		try {
			switch (request.getMethod()) {
			case Request.REGISTER:
				register(event);
				break;
			case Request.INVITE:
				if (event.getDialog() != null && calls.containsKey(callId(request))) {
					reinvite(event);
				} else {
					incoming(event);
				}
				break;
			case Request.BYE: {
				transaction(event).sendResponse(response(Response.OK, request));
				Call call = calls.remove(callId(request));
				if (call != null) {
					call.end();
					log("BYE from " + call.user + ": call to " + call.number + " ended");
				}
				break;
			}
			case Request.CANCEL: {
				transaction(event).sendResponse(response(Response.OK, request));
				Call call = calls.remove(callId(request));
				if (call != null) {
					call.end();
					if (call.invite != null) {
						call.invite.sendResponse(response(Response.REQUEST_TERMINATED, call.invite.getRequest()));
					}
					log("CANCEL from " + call.user + ": call to " + call.number + " given up");
				}
				break;
			}
			case Request.INFO: {
				transaction(event).sendResponse(response(Response.OK, request));
				String body = request.getRawContent() == null ? "" : new String(request.getRawContent(), StandardCharsets.UTF_8);
				Call call = calls.get(callId(request));
				for (String line : body.split("\r?\n")) {
					if (line.startsWith("Signal=")) {
						log("DTMF " + line.substring(7).trim() + " from " + (call == null ? "?" : call.user));
					}
				}
				break;
			}
			case Request.REFER: {
				// The REFER is answered 202 Accepted, but no NOTIFY follows and the transfer
				// target is never called, whereas RFC 3515 has the recipient report the referred
				// call's progress in NOTIFY requests. Here the target is only logged, and a known
				// call is ended with a BYE on the dialog.
				transaction(event).sendResponse(response(Response.ACCEPTED, request));
				Call call = calls.remove(callId(request));
				String target = request.getHeader("Refer-To").toString().replaceFirst("(?i)^Refer-To:\\s*", "").trim();
				log("REFER from " + (call == null ? "?" : call.user) + ": call to "
						+ (call == null ? "?" : call.number) + " transferred to " + target);
				if (call != null) {
					call.end();
					Request bye = event.getDialog().createRequest(Request.BYE);
					event.getDialog().sendRequest(provider.getNewClientTransaction(bye));
				}
				break;
			}
			case Request.ACK:
				break;
			default:
				transaction(event).sendResponse(response(Response.METHOD_NOT_ALLOWED, request));
			}
		} catch (Exception e) {
			log("error on " + request.getMethod() + ": " + e);
		}
	}

	private static String callId(javax.sip.message.Message message) {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private void register(RequestEvent event) throws Exception {
		Request request = event.getRequest();
		ServerTransaction tx = transaction(event);
		String user = user(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress());
		AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
		if (auth == null || !nonces.contains(auth.getNonce())) {
			Response challenge = response(Response.UNAUTHORIZED, request);
			String nonce = UUID.randomUUID().toString().replace("-", "");
			nonces.add(nonce);
			javax.sip.header.WWWAuthenticateHeader www = HEADERS.createWWWAuthenticateHeader("Digest");
			www.setRealm(REALM);
			www.setNonce(nonce);
			www.setAlgorithm("MD5");
			challenge.addHeader(www);
			tx.sendResponse(challenge);
			return;
		}
		String password = TalkServer.sipPassword(auth.getUsername());
		String expected = password == null ? null
				: SipKit.digest(auth.getUsername(), REALM, password, Request.REGISTER, auth.getURI().toString(), auth.getNonce());
		if (expected == null || !expected.equals(auth.getResponse())) {
			tx.sendResponse(response(Response.FORBIDDEN, request));
			log("REGISTER " + user + ": 403 Forbidden (wrong password)");
			return;
		}
		nonces.remove(auth.getNonce());
		ExpiresHeader expires = request.getExpires();
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		Response ok = response(Response.OK, request);
		// A REGISTER with no Contact header removes the user's binding here. In RFC 3261, such a
		// REGISTER only fetches the current bindings and leaves them unchanged.
		if ((expires != null && expires.getExpires() == 0) || contact == null) {
			bindings.remove(user);
			log("REGISTER " + user + ": unregistered");
		} else {
			// Each user keeps a single contact: a new REGISTER replaces the stored one instead of
			// adding to it. The requested lifetime is not kept, so the binding lasts until an
			// unregistering REGISTER, whereas an RFC 3261 registrar drops a binding once its
			// expiry passes.
			bindings.put(user, (SipURI) contact.getAddress().getURI());
			ok.addHeader(contact);
			log("REGISTER " + user + ": 200 OK at " + contact.getAddress().getURI());
		}
		tx.sendResponse(ok);
	}

	private void incoming(RequestEvent event) throws Exception {
		Request request = event.getRequest();
		ServerTransaction tx = transaction(event);
		String user = user(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress());
		String number = ((SipURI) request.getRequestURI()).getUser().replaceFirst("^\\+", "");
		if (!bindings.containsKey(user)) {
			tx.sendResponse(response(Response.FORBIDDEN, request));
			log("INVITE from " + user + " to " + number + ": 403 (not registered)");
			return;
		}
		if (!number.matches("\\d{6,15}")) {
			tx.sendResponse(response(Response.NOT_FOUND, request));
			log("INVITE from " + user + " to " + number + ": 404 Not Found");
			return;
		}
		if (busyNumbers.contains(number)) {
			tx.sendResponse(response(Response.BUSY_HERE, request));
			log("INVITE from " + user + " to " + number + ": 486 Busy Here");
			return;
		}
		Call call = new Call(user, number);
		call.invite = tx;
		call.peer = SipKit.sdpAddress(new String(request.getRawContent(), StandardCharsets.UTF_8));
		calls.put(callId(request), call);
		Response ringing = response(Response.RINGING, request);
		String toTag = ((ToHeader) ringing.getHeader(ToHeader.NAME)).getTag();
		tx.sendResponse(ringing);
		log("INVITE from " + user + " to " + number + ": ringing");
		if (silentNumbers.contains(number)) {
			return;
		}
		Thread answer = new Thread(() -> {
			try {
				Thread.sleep(300);
				if (calls.get(callId(request)) != call) {
					return;
				}
				Response ok = response(Response.OK, request);
				((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(toTag);
				ok.addHeader(contact(number));
				ok.setContent(call.sdp("sendrecv"), HEADERS.createContentTypeHeader("application", "sdp"));
				call.dialog = tx.getDialog();
				call.invite = null;
				tx.sendResponse(ok);
				log("call from " + user + " to " + number + " answered");
			} catch (Exception e) {
				log("answer failed: " + e);
			}
		}, "sipsrv-answer");
		answer.setDaemon(true);
		answer.start();
	}

	private void reinvite(RequestEvent event) throws Exception {
		Request request = event.getRequest();
		Call call = calls.get(callId(request));
		String direction = SipKit.sdpDirection(new String(request.getRawContent(), StandardCharsets.UTF_8));
		call.held = !"sendrecv".equals(direction);
		Response ok = response(Response.OK, request);
		ok.addHeader(contact(call.number));
		// Any offer other than sendrecv is answered recvonly, including an inactive one, whereas
		// RFC 3264 requires an inactive answer to an inactive offer.
		ok.setContent(call.sdp(call.held ? "recvonly" : "sendrecv"), HEADERS.createContentTypeHeader("application", "sdp"));
		transaction(event).sendResponse(ok);
		log((call.held ? "hold" : "unhold") + " from " + call.user + " on call to " + call.number);
	}

	private boolean invite(String user, String from) throws Exception {
		SipURI target = bindings.get(user);
		if (target == null) {
			log("call from " + from + " to " + user + ": not registered");
			return false;
		}
		String domain = "sip.provider.example";
		Address fromAddress = ADDRESSES.createAddress(ADDRESSES.createSipURI(from, domain));
		fromAddress.setDisplayName(from);
		Address toAddress = ADDRESSES.createAddress(ADDRESSES.createSipURI(user, domain));
		CallIdHeader callId = provider.getNewCallId();
		List<ViaHeader> via = new ArrayList<>();
		via.add(HEADERS.createViaHeader(host, provider.getListeningPoint(ListeningPoint.UDP).getPort(), "udp", null));
		Request request = MESSAGES.createRequest(target, Request.INVITE, callId,
				HEADERS.createCSeqHeader(1L, Request.INVITE), HEADERS.createFromHeader(fromAddress, tag()),
				HEADERS.createToHeader(toAddress, null), via, HEADERS.createMaxForwardsHeader(70));
		request.addHeader(contact(from));
		Call call = new Call(user, from);
		request.setContent(call.sdp("sendrecv"), HEADERS.createContentTypeHeader("application", "sdp"));
		ClientTransaction tx = provider.getNewClientTransaction(request);
		call.dialog = tx.getDialog();
		call.calling = tx;
		calls.put(callId.getCallId(), call);
		tx.sendRequest();
		log("INVITE from " + from + " to " + user + " at " + target);
		return true;
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		if (!Request.INVITE.equals(cseq.getMethod())) {
			return;
		}
		Call call = calls.get(callId(response));
		if (call == null) {
			return;
		}
		try {
			int status = response.getStatusCode();
			if (status == Response.RINGING) {
				log(call.user + " is ringing");
			} else if (status == Response.OK) {
				Dialog dialog = event.getDialog();
				call.dialog = dialog;
				dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
				call.peer = SipKit.sdpAddress(new String(response.getRawContent(), StandardCharsets.UTF_8));
				log(call.user + " answered the call from " + call.number);
			} else if (status >= 300) {
				calls.remove(callId(response));
				call.end();
				log(call.user + " declined the call from " + call.number + ": " + status);
			}
		} catch (Exception e) {
			log("error on response " + response.getStatusCode() + ": " + e);
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
