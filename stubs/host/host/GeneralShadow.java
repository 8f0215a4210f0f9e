package host;

import com.rallanex.asip.general.general;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native SIP stack libasip: general's native methods, served by SipPhone
 * (JAIN-SIP and RTP on this machine).
 */
@Implements(general.class)
public class GeneralShadow {
	/** A new process starts with a stack that has no registration and no call. */
	static void reset() {
		if (SipPhone.get() != null) {
			SipPhone.get().reset();
		}
	}

	@Implementation
	protected static int initcallback() {
		return 0;
	}

	/** Starts the stack on the local SIP port and RTP port; nonzero when it runs. */
	@Implementation
	protected static int callsysteminit(String logfile, String wav, String stun, String proxy,
			String outproxy, String local, String rtp, int ec) {
		try {
			SipPhone.init(Integer.parseInt(local), Integer.parseInt(rtp));
			return 1;
		} catch (Exception e) {
			System.out.println("asip: callsysteminit failed: " + e);
			return 0;
		}
	}

	@Implementation
	protected static int callsystemrestart() {
		return SipPhone.get() == null ? 0 : 1;
	}

	@Implementation
	protected static void enablelog(int logstate) {
	}

	@Implementation
	protected static int callregister(String host, String user, String disp, String authuser,
			String passwd, String proxy, String realm, int tport, int secure) {
		SipPhone phone = SipPhone.get();
		return phone == null ? -1 : phone.register(host, user, disp, authuser, passwd, tport);
	}

	@Implementation
	protected static int callunregister(int regid) {
		if (SipPhone.get() != null) {
			SipPhone.get().unregister(regid);
		}
		return 0;
	}

	@Implementation
	protected static int makecall(int regid, String url) {
		return SipPhone.get() == null ? -1 : SipPhone.get().makeCall(regid, url);
	}

	@Implementation
	protected static void answercall(int callid, boolean accept) {
		SipPhone.get().answer(callid, accept);
	}

	@Implementation
	protected static void hangupcall() {
		SipPhone.get().hangUp();
	}

	@Implementation
	protected static void holdcall() {
		SipPhone.get().hold(true);
	}

	@Implementation
	protected static void unholdcall() {
		SipPhone.get().hold(false);
	}

	@Implementation
	protected static void transfercall(String url, int callid) {
		SipPhone.get().transfer(url, callid);
	}

	@Implementation
	protected static int senddtmf(int callid, String digit) {
		return SipPhone.get().dtmf(callid, digit);
	}

	@Implementation
	protected static void audiowritetopjsip(byte[] audiodata, int size) {
		SipPhone.get().write(audiodata, size);
	}

	@Implementation
	protected static int audioreadfrompjsip(byte[] audiodata, int size) {
		return SipPhone.get().read(audiodata, size);
	}

	/** The stand-in reaches the server directly and sends L16 only: STUN and codec choices change nothing. */
	@Implementation
	protected static int setstunserver(String serverip) {
		return 0;
	}

	@Implementation
	protected static void setcodec(int codec) {
	}

	@Implementation
	protected static void setcodecs(int[] cds, int size) {
	}
}
