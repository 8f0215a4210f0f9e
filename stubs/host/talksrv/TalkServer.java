package talksrv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the "talksrv" backend (http://proxy.example/talksrv/..., https://proxy.voip.example/talksrv/...):
 * keeps accounts, verification codes, SIP accounts with their passwords, and credit, and answers
 * each endpoint the app calls in the form its caller parses. It prints one line per event.
 */
public final class TalkServer {
	/** One account of the service. */
	public static final class Account {
		public final String id;
		public final String phoneOrEmail;
		public final String name;
		public String code;
		public boolean verified;
		public String sipPassword;
		public String credit;

		Account(String id, String phoneOrEmail, String name, String credit) {
			this.id = id;
			this.phoneOrEmail = phoneOrEmail;
			this.name = name;
			this.credit = credit;
		}
	}

	private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();
	private static int nextId = 1001;
	private static boolean started;

	/** Country answered for the callers' addresses (all on this machine). */
	public static String country = System.getProperty("talksrv.country", "US");
	/** While set, new accounts are refused with a non-numeric answer. */
	public static volatile boolean refuseNewAccounts = false;
	/** While set, verification codes are refused with an answer that is not OK. */
	public static volatile boolean refuseCodes = false;
	/** Credit a new account starts with. */
	public static String startCredit = System.getProperty("talksrv.credit", "5.00");

	private TalkServer() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		String host = System.getProperty("talksrv.address", "127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(host, 80), 16);
		http.createContext("/talksrv/", TalkServer::handle);
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(host, 443), 16);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/talksrv/", TalkServer::handle);
		https.start();
		started = true;
		log("listening on " + host + ":80 and :443");
	}

	private static SSLContext sslContext() throws Exception {
		String file = System.getProperty("talksrv.keystore", "target/talksrv.p12");
		char[] password = System.getProperty("talksrv.keystore.password", "talksrv").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		// The JDK's TLS classes set up their named groups once; Robolectric's Conscrypt, first
		// among the providers, cannot serve that, so it steps aside while they do.
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) {
			Security.removeProvider("Conscrypt");
		}
		try {
			context.createSSLEngine();
		} finally {
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, 1);
			}
		}
		return context;
	}

	public static Account account(String id) {
		return accounts.get(id);
	}

	/** The account whose SIP user name (its id) is given, or null. */
	public static String sipPassword(String user) {
		Account account = accounts.get(user);
		return account == null ? null : account.sipPassword;
	}

	private static void log(String line) {
		System.out.println("talksrv: " + line);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String answer;
		int status = 200;
		switch (endpoint) {
		case "ts_servers_list.php":
			// One fixed server name is answered whatever the query holds, so every caller is sent
			// to the same host.
			answer = "proxy.voip.example";
			break;
		case "ts_ip_to_country.php":
			// The country is fixed for every caller, from talksrv.country or US, rather than
			// looked up from the address, which is only logged.
			answer = country;
			log("country of " + exchange.getRemoteAddress().getAddress().getHostAddress() + ": " + country);
			break;
		case "ts_add_account.php":
			answer = addAccount(q);
			break;
		case "et_mail_verify.php":
			answer = sendCode(q);
			break;
		case "et_check_code.php":
			answer = checkCode(q);
			break;
		case "ts_sip_update_account.php":
			answer = updateSipAccount(q);
			break;
		case "ts_sip_account_credit.php":
			answer = credit(q);
			break;
		case "ts_find_account.php":
			answer = findAccount(q);
			break;
		default:
			status = 404;
			answer = "not found";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static synchronized String addAccount(Map<String, String> q) {
		String who = q.getOrDefault("phonenum", "");
		if (who.isEmpty()) {
			who = q.getOrDefault("email", "");
		}
		if (who.isEmpty() || refuseNewAccounts) {
			log("add account refused for " + who);
			return "ERROR";
		}
		for (Account account : accounts.values()) {
			if (account.phoneOrEmail.equals(who)) {
				log("account " + account.id + " exists for " + who);
				return account.id;
			}
		}
		Account account = new Account(Integer.toString(nextId++), who, q.getOrDefault("name", ""), startCredit);
		accounts.put(account.id, account);
		log("new account " + account.id + " for " + who + " (" + account.name + ")");
		return account.id;
	}

	private static String sendCode(Map<String, String> q) {
		Account account = accounts.get(q.getOrDefault("accid", ""));
		if (account == null || refuseCodes) {
			log("verification code refused for account " + q.get("accid"));
			return "ERROR";
		}
		// The code is delivered to no phone or mailbox; it only appears in the log line printed
		// below.
		account.code = String.format("%06d", random.nextInt(1000000));
		String to = q.getOrDefault("to", "");
		log("verification code for account " + account.id + " sent to " + to + ": " + account.code);
		return "OK";
	}

	private static String checkCode(Map<String, String> q) {
		Account account = accounts.get(q.getOrDefault("accid", ""));
		String code = q.getOrDefault("code", "");
		if (account != null && account.code != null && account.code.equals(code)) {
			account.verified = true;
			log("account " + account.id + " verified");
			return "OK";
		}
		log("wrong verification code " + code + " for account " + q.get("accid"));
		return "ERROR";
	}

	private static String updateSipAccount(Map<String, String> q) {
		Account account = accounts.get(q.getOrDefault("accountid", ""));
		String password = q.getOrDefault("passwd", "");
		if (account == null || password.isEmpty()) {
			log("SIP account refused for " + q.get("accountid"));
			return "ERROR";
		}
		account.sipPassword = password;
		log("SIP account " + account.id + " has a new password");
		return "OK";
	}

	private static String credit(Map<String, String> q) {
		Account account = accounts.get(q.getOrDefault("accountid", ""));
		if (account == null) {
			log("credit refused: no account " + q.get("accountid"));
			return "ERROR";
		}
		log("credit of account " + account.id + ": " + account.credit);
		// Credit stays at the value the account began with, since nothing in this class changes it
		// after the constructor.
		return "credit=" + account.credit + "\r\n";
	}

	private static String findAccount(Map<String, String> q) {
		String num = q.getOrDefault("num", "");
		for (Account account : accounts.values()) {
			if (account.phoneOrEmail.equals(num) || account.id.equals(num)) {
				return "{\"id\":\"" + account.id + "\",\"name\":\"" + account.name.replace("\"", "\\\"") + "\"}";
			}
		}
		return "{\"id\":\"\",\"name\":\"\"}";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}
}
