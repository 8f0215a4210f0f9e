package host;

import com.rallanex.asip.general.general;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native SIP stack libasip: implements general's native methods.
 */
@Implements(general.class)
public class GeneralShadow {
	private static int nextRegistration = 0;
	private static boolean initialized = false;

	@Implementation
	protected static int initcallback() {
		return 0;
	}

	@Implementation
	protected static int callsysteminit(String logfile, String wav, String stun, String proxy,
			String outproxy, String local, String rtp, int ec) {
		initialized = true;
		return 1;
	}

	@Implementation
	protected static void enablelog(int logstate) {
	}

	@Implementation
	protected static int callregister(String host, String user, String disp, String authuser,
			String passwd, String proxy, String realm, int tport, int secure) {
		return initialized ? nextRegistration++ : -1;
	}

	@Implementation
	protected static int callunregister(int regid) {
		return 0;
	}

	@Implementation
	protected static int callsystemrestart() {
		return initialized ? 1 : 0;
	}
}
