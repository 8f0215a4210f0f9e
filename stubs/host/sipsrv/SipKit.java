package sipsrv;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.SipFactory;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * What the SIP stand-ins (the app's SIP stack and the SIP server) share: JAIN-SIP's factories,
 * SDP offers with one L16/8000 audio stream, digest answers and RTP packets.
 */
public final class SipKit {
	public static final SipFactory FACTORY = SipFactory.getInstance();
	public static final AddressFactory ADDRESSES;
	public static final HeaderFactory HEADERS;
	public static final MessageFactory MESSAGES;
	public static final int PAYLOAD_TYPE = 96;

	static {
		FACTORY.setPathName("gov.nist");
		try {
			ADDRESSES = FACTORY.createAddressFactory();
			HEADERS = FACTORY.createHeaderFactory();
			MESSAGES = FACTORY.createMessageFactory();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private SipKit() {
	}

	public static SipStack stack(String name) throws Exception {
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", name);
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
		return FACTORY.createSipStack(p);
	}

	/** An SDP offer or answer: audio at host:port, direction sendrecv, sendonly, recvonly or inactive. */
	public static String sdp(String host, int port, String direction) {
		long session = System.currentTimeMillis();
		return "v=0\r\no=- " + session + " " + session + " IN IP4 " + host + "\r\ns=call\r\nc=IN IP4 " + host
				+ "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP " + PAYLOAD_TYPE + "\r\na=rtpmap:" + PAYLOAD_TYPE
				+ " L16/8000\r\na=" + direction + "\r\n";
	}

	public static InetSocketAddress sdpAddress(String sdp) {
		Matcher host = Pattern.compile("c=IN IP4 (\\S+)").matcher(sdp);
		Matcher port = Pattern.compile("m=audio (\\d+)").matcher(sdp);
		if (!host.find() || !port.find()) {
			return null;
		}
		return new InetSocketAddress(host.group(1), Integer.parseInt(port.group(1)));
	}

	public static String sdpDirection(String sdp) {
		Matcher m = Pattern.compile("a=(sendrecv|sendonly|recvonly|inactive)").matcher(sdp);
		return m.find() ? m.group(1) : "sendrecv";
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** RFC 2617 digest answer without qop. */
	public static String digest(String user, String realm, String password, String method, String uri, String nonce) {
		return md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
	}

	/** An RTP packet carrying little-endian PCM as L16 (network byte order). */
	public static byte[] rtp(int seq, long timestamp, int ssrc, byte[] pcm, int length) {
		byte[] packet = new byte[12 + length];
		packet[0] = (byte) 0x80;
		packet[1] = (byte) PAYLOAD_TYPE;
		packet[2] = (byte) (seq >> 8);
		packet[3] = (byte) seq;
		for (int i = 0; i < 4; i++) {
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		for (int i = 0; i + 1 < length; i += 2) {
			packet[12 + i] = pcm[i + 1];
			packet[13 + i] = pcm[i];
		}
		return packet;
	}

	/** The little-endian PCM of an RTP packet's payload, written to pcm; its length. */
	public static int pcm(byte[] packet, int packetLength, byte[] pcm) {
		// Treats the payload as starting at byte 12, which is the size of an RTP header with no
		// CSRC list and no header extension. The CSRC count and extension bit that RFC 3550
		// defines in the first byte are not read here.
		int length = Math.min(packetLength - 12, pcm.length) & ~1;
		for (int i = 0; i < length; i += 2) {
			pcm[i] = packet[13 + i];
			pcm[i + 1] = packet[12 + i];
		}
		return Math.max(length, 0);
	}
}
