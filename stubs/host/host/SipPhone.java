package host;

import static sipsrv.SipKit.ADDRESSES;
import static sipsrv.SipKit.HEADERS;
import static sipsrv.SipKit.MESSAGES;

import com.rallanex.asip.general.general;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import sipsrv.SipKit;

/**
 * Stand-in for the native SIP stack libasip (see GeneralShadow): SIP through JAIN-SIP on this
 * machine's port given to callsysteminit, audio frames as RTP (L16/8000) on the RTP port, and
 * general's callbacks (onRegister, onIncomingCall, onConnectedCall, onHangupCall, onBusyCall,
 * onInvalidNumberCall) called as the native library calls them.
 */
final class SipPhone implements SipListener {
	private static final String HOST = "127.0.0.1";
	private static SipPhone phone;

	private final SipProvider provider;
	private final int port;
	private final DatagramSocket rtp;
	private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>(50);
	private final Map<Integer, Registration> registrations = new ConcurrentHashMap<>();
	private int nextRegistration = 0;
	private int nextCall = 1;
	private volatile Call call;
	private int seq;

	private static final class Registration {
		int id;
		String host;
		String user;
		String display;
		String auth;
		String password;
		int expires;
		CallIdHeader callId;
		long cseq = 1;
		boolean answeredChallenge;
	}

	private static final class Call {
		int id;
		int regid;
		boolean outgoing;
		String number;
		String domain;
		ClientTransaction invite;
		ServerTransaction incoming;
		Dialog dialog;
		volatile boolean established;
		volatile boolean held;
		volatile InetSocketAddress peer;
	}

	private SipPhone(int port, int rtpPort) throws Exception {
		this.port = port;
		SipStack stack = SipKit.stack("asip");
		provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, ListeningPoint.UDP));
		provider.addSipListener(this);
		rtp = new DatagramSocket(new InetSocketAddress(HOST, rtpPort));
		Thread receiver = new Thread(this::receive, "asip-rtp");
		receiver.setDaemon(true);
		receiver.start();
	}

	/** The process's stack, made on the first callsysteminit. */
	static synchronized SipPhone init(int port, int rtpPort) throws Exception {
		if (phone == null) {
			phone = new SipPhone(port, rtpPort);
		}
		return phone;
	}

	static SipPhone get() {
		return phone;
	}

	synchronized void reset() {
		call = null;
		registrations.clear();
		received.clear();
	}

	private static void callback(String name, ClassParameter<?>... args) {
		ReflectionHelpers.callStaticMethod(general.class, name, args);
	}

	private static String tag() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	private static String callId(javax.sip.message.Message message) {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private static String hostPart(String host) {
		int colon = host.indexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}

	private SipURI uri(String user, String host) throws Exception {
		SipURI uri = ADDRESSES.createSipURI(user, hostPart(host));
		int colon = host.indexOf(':');
		if (colon >= 0) {
			uri.setPort(Integer.parseInt(host.substring(colon + 1)));
		}
		return uri;
	}

	private Request request(String method, javax.sip.address.URI target, Address from, Address to,
			CallIdHeader callId, long cseq) throws Exception {
		List<ViaHeader> via = new ArrayList<>();
		via.add(HEADERS.createViaHeader(HOST, port, "udp", null));
		Request request = MESSAGES.createRequest(target, method, callId, HEADERS.createCSeqHeader(cseq, method),
				HEADERS.createFromHeader(from, tag()), HEADERS.createToHeader(to, null), via,
				HEADERS.createMaxForwardsHeader(70));
		request.addHeader(contact(((SipURI) from.getURI()).getUser()));
		return request;
	}

	private javax.sip.header.ContactHeader contact(String user) throws Exception {
		SipURI uri = ADDRESSES.createSipURI(user, HOST);
		uri.setPort(port);
		return HEADERS.createContactHeader(ADDRESSES.createAddress(uri));
	}

	private String sdp(String direction) {
		return SipKit.sdp(HOST, rtp.getLocalPort(), direction);
	}

	// registration

	synchronized int register(String host, String user, String display, String auth, String password, int expires) {
		Registration r = new Registration();
		r.id = nextRegistration++;
		r.host = host;
		r.user = user;
		r.display = display;
		r.auth = auth;
		r.password = password;
		r.expires = expires;
		r.callId = provider.getNewCallId();
		registrations.put(r.id, r);
		// the request leaves from the stack's own thread, after the id is handed back
		Thread sender = new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			sendRegister(r, null);
		}, "asip-register");
		sender.setDaemon(true);
		sender.start();
		return r.id;
	}

	void unregister(int regid) {
		Registration r = registrations.remove(regid);
		if (r != null) {
			r.expires = 0;
			sendRegister(r, null);
		}
	}

	private void sendRegister(Registration r, WWWAuthenticateHeader challenge) {
		try {
			Address address = ADDRESSES.createAddress(ADDRESSES.createSipURI(r.user, hostPart(r.host)));
			address.setDisplayName(r.display == null || r.display.isEmpty() ? null : r.display);
			SipURI target = uri(null, r.host);
			Request request = request(Request.REGISTER, target, address, address, r.callId, r.cseq++);
			request.addHeader(HEADERS.createExpiresHeader(r.expires));
			if (challenge != null) {
				AuthorizationHeader auth = HEADERS.createAuthorizationHeader("Digest");
				auth.setUsername(r.auth);
				auth.setRealm(challenge.getRealm());
				auth.setNonce(challenge.getNonce());
				auth.setURI(target);
				auth.setAlgorithm("MD5");
				auth.setResponse(SipKit.digest(r.auth, challenge.getRealm(), r.password, Request.REGISTER,
						target.toString(), challenge.getNonce()));
				request.addHeader(auth);
			}
			ClientTransaction tx = provider.getNewClientTransaction(request);
			tx.setApplicationData(r);
			tx.sendRequest();
		} catch (Exception e) {
			registered(r, 503, e.toString());
		}
	}

	private void registered(Registration r, int code, String reason) {
		if (r.expires == 0) {
			return;
		}
		boolean ok = code == Response.OK;
		callback("onRegister", ClassParameter.from(int.class, ok ? r.id : -1), ClassParameter.from(int.class, ok ? 0 : 1),
				ClassParameter.from(int.class, code), ClassParameter.from(String.class, reason));
	}

	// calls

	synchronized int makeCall(int regid, String url) {
		Registration r = registrations.get(regid);
		if (r == null || url == null || !url.startsWith("sip:") || call != null) {
			return -1;
		}
		try {
			SipURI target = (SipURI) ADDRESSES.createURI(url);
			Call c = new Call();
			c.id = nextCall++;
			c.regid = regid;
			c.outgoing = true;
			c.number = target.getUser();
			c.domain = target.getHost() + (target.getPort() > 0 ? ":" + target.getPort() : "");
			Address from = ADDRESSES.createAddress(ADDRESSES.createSipURI(r.user, hostPart(r.host)));
			Request invite = request(Request.INVITE, target, from, ADDRESSES.createAddress(target),
					provider.getNewCallId(), 1);
			invite.setContent(sdp("sendrecv"), HEADERS.createContentTypeHeader("application", "sdp"));
			c.invite = provider.getNewClientTransaction(invite);
			c.dialog = c.invite.getDialog();
			received.clear();
			call = c;
			c.invite.sendRequest();
			return c.id;
		} catch (Exception e) {
			call = null;
			return -1;
		}
	}

	synchronized void answer(int callid, boolean accept) {
		Call c = call;
		if (c == null || c.outgoing || c.id != callid) {
			return;
		}
		try {
			Request invite = c.incoming.getRequest();
			if (accept) {
				Response ok = MESSAGES.createResponse(Response.OK, invite);
				((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(c.dialog.getLocalTag());
				ok.addHeader(contact(((SipURI) ((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser()));
				ok.setContent(sdp("sendrecv"), HEADERS.createContentTypeHeader("application", "sdp"));
				c.established = true;
				c.incoming.sendResponse(ok);
				callback("onConnectedCall", ClassParameter.from(String.class, c.number),
						ClassParameter.from(int.class, c.regid), ClassParameter.from(int.class, c.id));
			} else {
				decline(c);
			}
		} catch (Exception e) {
			call = null;
		}
	}

	private void decline(Call c) throws Exception {
		Response decline = MESSAGES.createResponse(Response.DECLINE, c.incoming.getRequest());
		((ToHeader) decline.getHeader(ToHeader.NAME)).setTag(c.dialog.getLocalTag());
		c.incoming.sendResponse(decline);
		call = null;
	}

	synchronized void hangUp() {
		Call c = call;
		call = null;
		if (c == null) {
			return;
		}
		try {
			if (c.dialog != null && javax.sip.DialogState.CONFIRMED.equals(c.dialog.getState())) {
				c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
			} else if (c.outgoing) {
				provider.getNewClientTransaction(c.invite.createCancel()).sendRequest();
			} else if (c.established) {
				// answered, ACK not yet in: BYE once the dialog confirms
				c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
			} else {
				decline(c);
			}
		} catch (Exception e) {
			// the call is gone either way
		}
	}

	synchronized void hold(boolean hold) {
		Call c = call;
		if (c == null || !c.established) {
			return;
		}
		try {
			c.held = hold;
			Request reinvite = c.dialog.createRequest(Request.INVITE);
			reinvite.setContent(sdp(hold ? "sendonly" : "sendrecv"), HEADERS.createContentTypeHeader("application", "sdp"));
			c.dialog.sendRequest(provider.getNewClientTransaction(reinvite));
		} catch (Exception e) {
			// the call goes on unchanged
		}
	}

	synchronized void transfer(String target, int callid) {
		Call c = call;
		if (c == null || !c.established || target == null || target.isEmpty()) {
			return;
		}
		try {
			String url = target.startsWith("sip:") ? target : "sip:" + target + "@" + c.domain;
			Request refer = c.dialog.createRequest(Request.REFER);
			refer.addHeader(HEADERS.createReferToHeader(ADDRESSES.createAddress(url)));
			c.dialog.sendRequest(provider.getNewClientTransaction(refer));
		} catch (Exception e) {
			// the call goes on unchanged
		}
	}

	synchronized int dtmf(int callid, String digit) {
		Call c = call;
		if (c == null || !c.established) {
			return -1;
		}
		try {
			Request info = c.dialog.createRequest(Request.INFO);
			info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
					HEADERS.createContentTypeHeader("application", "dtmf-relay"));
			c.dialog.sendRequest(provider.getNewClientTransaction(info));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	// audio

	private void receive() {
		byte[] buffer = new byte[2048];
		while (!rtp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				rtp.receive(packet);
				Call c = call;
				if (c == null || !c.established) {
					continue;
				}
				byte[] pcm = new byte[packet.getLength() - 12];
				SipKit.pcm(buffer, packet.getLength(), pcm);
				if (!received.offer(pcm)) {
					received.poll();
					received.offer(pcm);
				}
			} catch (Exception e) {
				// next packet
			}
		}
	}

	void write(byte[] pcm, int size) {
		Call c = call;
		if (c == null || !c.established || c.held || c.peer == null) {
			return;
		}
		try {
			byte[] packet = SipKit.rtp(seq++, seq * 160L, c.id, pcm, Math.min(size, pcm.length));
			rtp.send(new DatagramPacket(packet, packet.length, c.peer));
		} catch (Exception e) {
			// frame lost
		}
	}

	int read(byte[] pcm, int size) {
		try {
			byte[] frame = received.poll(20, TimeUnit.MILLISECONDS);
			if (frame == null) {
				return 0;
			}
			int length = Math.min(Math.min(size, pcm.length), frame.length);
			System.arraycopy(frame, 0, pcm, 0, length);
			return length;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
	}

	// SipListener

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		try {
			ServerTransaction tx = event.getServerTransaction();
			if (tx == null && !Request.ACK.equals(request.getMethod())) {
				tx = provider.getNewServerTransaction(request);
			}
			Call c = call;
			boolean ours = c != null && c.dialog != null && callId(request).equals(c.dialog.getCallId().getCallId());
			switch (request.getMethod()) {
			case Request.INVITE:
				if (ours) {
					Response ok = MESSAGES.createResponse(Response.OK, request);
					ok.setContent(sdp(c.held ? "sendonly" : "sendrecv"), HEADERS.createContentTypeHeader("application", "sdp"));
					tx.sendResponse(ok);
				} else if (c != null) {
					tx.sendResponse(MESSAGES.createResponse(Response.BUSY_HERE, request));
				} else {
					incoming(request, tx);
				}
				break;
			case Request.ACK:
				break;
			case Request.BYE:
				tx.sendResponse(MESSAGES.createResponse(Response.OK, request));
				if (ours) {
					ended(c);
					callback("onHangupCall", ClassParameter.from(int.class, c.id));
				}
				break;
			case Request.CANCEL:
				tx.sendResponse(MESSAGES.createResponse(Response.OK, request));
				if (c != null && !c.outgoing && callId(request).equals(callId(c.incoming.getRequest()))) {
					Response terminated = MESSAGES.createResponse(Response.REQUEST_TERMINATED, c.incoming.getRequest());
					((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag(c.dialog.getLocalTag());
					c.incoming.sendResponse(terminated);
					ended(c);
					callback("onHangupCall", ClassParameter.from(int.class, c.id));
				}
				break;
			default:
				// Any other method, REFER included, gets 200 OK and is otherwise ignored. RFC 3515
				// has a REFER recipient answer 202 and report the referred call in NOTIFY
				// requests.
				tx.sendResponse(MESSAGES.createResponse(Response.OK, request));
			}
		} catch (Exception e) {
			// the far end retransmits or gives up
		}
	}

	private synchronized void ended(Call c) {
		if (call == c) {
			call = null;
		}
	}

	private void incoming(Request request, ServerTransaction tx) throws Exception {
		Call c = new Call();
		synchronized (this) {
			c.id = nextCall++;
		}
		FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
		SipURI fromUri = (SipURI) from.getAddress().getURI();
		String toUser = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
		c.regid = 0;
		for (Registration r : registrations.values()) {
			if (r.user.equals(toUser)) {
				c.regid = r.id;
			}
		}
		c.number = fromUri.getUser();
		c.domain = fromUri.getHost();
		c.incoming = tx;
		c.peer = SipKit.sdpAddress(new String(request.getRawContent(), StandardCharsets.UTF_8));
		Response ringing = MESSAGES.createResponse(Response.RINGING, request);
		((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(tag());
		tx.sendResponse(ringing);
		c.dialog = tx.getDialog();
		received.clear();
		call = c;
		String display = from.getAddress().getDisplayName();
		callback("onIncomingCall", ClassParameter.from(String.class, display == null ? c.number : display),
				ClassParameter.from(String.class, c.number), ClassParameter.from(int.class, c.id),
				ClassParameter.from(int.class, c.regid));
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		int status = response.getStatusCode();
		try {
			if (Request.REGISTER.equals(cseq.getMethod())) {
				Registration r = (Registration) event.getClientTransaction().getApplicationData();
				if (status == Response.UNAUTHORIZED && !r.answeredChallenge) {
					r.answeredChallenge = true;
					sendRegister(r, (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME));
				} else if (status >= 200) {
					r.answeredChallenge = false;
					registered(r, status, response.getReasonPhrase());
				}
				return;
			}
			Call c = call;
			if (!Request.INVITE.equals(cseq.getMethod()) || c == null || c.dialog == null
					|| !callId(response).equals(c.dialog.getCallId().getCallId())) {
				return;
			}
			if (status == Response.OK) {
				Dialog dialog = event.getDialog();
				dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
				if (!c.established) {
					c.dialog = dialog;
					c.peer = SipKit.sdpAddress(new String(response.getRawContent(), StandardCharsets.UTF_8));
					c.established = true;
					callback("onConnectedCall", ClassParameter.from(String.class, c.number),
							ClassParameter.from(int.class, c.regid), ClassParameter.from(int.class, c.id));
				}
			} else if (status >= 300 && !c.established) {
				ended(c);
				if (status == Response.BUSY_HERE || status == Response.BUSY_EVERYWHERE || status == Response.DECLINE) {
					callback("onBusyCall", ClassParameter.from(int.class, c.id));
				} else if (status == Response.NOT_FOUND || status == Response.ADDRESS_INCOMPLETE
						|| status == Response.TEMPORARILY_UNAVAILABLE) {
					callback("onInvalidNumberCall", ClassParameter.from(int.class, c.id));
				} else if (status != Response.REQUEST_TERMINATED) {
					callback("onHangupCall", ClassParameter.from(int.class, c.id));
				}
			}
		} catch (Exception e) {
			// the transaction times out
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		ClientTransaction tx = event.getClientTransaction();
		if (tx != null && tx.getApplicationData() instanceof Registration) {
			registered((Registration) tx.getApplicationData(), Response.REQUEST_TIMEOUT, "Request Timeout");
		}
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
