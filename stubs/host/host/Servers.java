package host;

/** Starts the stand-in servers of stubs/ that the program talks to. */
public final class Servers {
	private Servers() {
	}

	public static synchronized void start() {
		try {
			talksrv.TalkServer.start();
			sipsrv.SipServer.start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in servers: " + e, e);
		}
	}
}
