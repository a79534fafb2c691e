/*
 * Stand-in for the unified-communications (UC) server, which can't be had here. Speaks the UMST
 * protocol over plain TCP on 127.0.0.1 (one sentence per line, see protocol.md) and answers from
 * the in-memory store of UcData; its HTTPS pages are in UcHttps. Plain JDK only.
 *
 * Alone:     java -cp target/ucserver ucserver.UcServer [port [dataFile [httpsPort]]]
 * In-process: UcServer s = UcServer.start(0, UcServer.defaultDataFile()); … s.stop();
 */
package ucserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import ucserver.UcData.CallRecord;
import ucserver.UcData.Group;
import ucserver.UcData.Location;
import ucserver.UcData.Mailbox;
import ucserver.UcData.Phone;

/**
 * Runs one daemon thread per TCP connection. It splits bytes at newlines, decodes mixed UTF-8 and
 * Latin-1, parses the tags into a map and passes it to handle, which dispatches on CMD. handle,
 * the timer callbacks and the test accessors all synchronize on the server, which guards
 * mailboxes, sessions, calls and tokens. Each Call has a gen counter that every state change
 * bumps, so a ring or hold timer that fires late does nothing. Apart from install path, login,
 * password, heartbeat and logout, commands are ignored until LOGIN binds a mailbox to the session.
 * SETPROTO flags filter the events a session receives. Chats to a mailbox with no session are
 * queued and sent at its next login.
 */
public final class UcServer {

	public static final int DEFAULT_PORT = 13777;
	/** Seconds an internal call rings before it goes to voicemail. */
	public static int noAnswerSeconds = 30;

	private final UcData data;
	private final ServerSocket listener;
	private final UcHttps https;
	private final List<Session> sessions = new ArrayList<Session>();
	private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
	private final List<String> delivered = new ArrayList<String>();
	final Map<String, Long> refreshTokens = new HashMap<String, Long>();
	final Map<String, Long> accessTokens = new HashMap<String, Long>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ucserver-timer");
		t.setDaemon(true);
		return t;
	});
	private int sessionCounter;
	private volatile boolean stopped;

	private UcServer(int port, Path dataFile, int httpsPort) throws IOException {
		data = UcData.load(dataFile);
		listener = new ServerSocket();
		listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		https = new UcHttps(this, httpsPort);
		Thread t = new Thread(this::acceptLoop, "ucserver-accept");
		t.setDaemon(true);
		t.start();
		log("listening on 127.0.0.1:" + port() + ", https on 127.0.0.1:" + https.port());
	}

	/** Starts on a port (0 = a free one) with HTTPS on 443, or on a free port when 443 can't be had. */
	public static UcServer start(int port, Path dataFile) throws IOException {
		return start(port, dataFile, 443);
	}

	public static UcServer start(int port, Path dataFile, int httpsPort) throws IOException {
		return new UcServer(port, dataFile, httpsPort);
	}

	/** stubs/ucserver/data.txt under the working directory (the project root). */
	public static Path defaultDataFile() {
		return Paths.get("stubs", "ucserver", "data.txt");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Path file = args.length > 1 ? Paths.get(args[1]) : defaultDataFile();
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		start(port, file, httpsPort);
		Thread.currentThread().join();
	}

	public int port() {
		return listener.getLocalPort();
	}

	public int httpsPort() {
		return https.port();
	}

	/** The self-signed certificate of the HTTPS side (CN and IP SAN 127.0.0.1, DNS SAN localhost). */
	public X509Certificate certificate() {
		return https.certificate();
	}

	/** A client SSLContext that trusts that certificate. */
	public SSLContext clientSslContext() {
		return https.clientSslContext();
	}

	public void stop() {
		stopped = true;
		try {
			listener.close();
		} catch (IOException e) { /* closing */ }
		https.stop();
		timer.shutdownNow();
		List<Session> copy;
		synchronized (this) {
			copy = new ArrayList<Session>(sessions);
		}
		for (Session s : copy) s.close();
	}

	//----- accessors for tests

	public synchronized UcData data() {
		return data;
	}

	public synchronized long currentLocationId(long mbxId) {
		return data.mailboxes.get(mbxId).locId;
	}

	public synchronized int phoneStatus(long mbxId) {
		return data.mailboxes.get(mbxId).phoneStatus;
	}

	public synchronized int sessionCount(long mbxId) {
		return sessionsOf(data.mailboxes.get(mbxId)).size();
	}

	/** Closes every session of a mailbox, as a server restart or a network fault does. */
	public void dropSessions(long mbxId) {
		List<Session> copy;
		synchronized (this) {
			copy = sessionsOf(data.mailboxes.get(mbxId));
		}
		for (Session s : copy) s.close();
	}

	/** Every LanTalk event delivered so far, as sent ("toMbxId:sentence"). */
	public synchronized List<String> delivered() {
		return new ArrayList<String>(delivered);
	}

	public synchronized List<CallRecord> history(long mbxId) {
		return new ArrayList<CallRecord>(data.mailboxes.get(mbxId).calls);
	}

	public synchronized int activeCalls() {
		return calls.size();
	}

	/** A refresh token for a mailbox number, as the SSO sign-in page gives one. */
	public synchronized String ssoRefreshToken(String mbxNumber) {
		Mailbox m = data.byNumber(mbxNumber);
		if (m == null) return null;
		String t = "R" + UUID.randomUUID().toString().replace("-", "");
		refreshTokens.put(t, m.id);
		return t;
	}

	synchronized String ssoAccessToken(String refreshToken) {
		Long id = refreshTokens.get(refreshToken);
		if (id == null) return null;
		String t = "A" + UUID.randomUUID().toString().replace("-", "");
		accessTokens.put(t, id);
		return t;
	}

	synchronized Mailbox mailbox(long id) {
		return data.mailboxes.get(id);
	}

	synchronized Mailbox mailboxByNumber(String number) {
		return data.byNumber(number);
	}

	//----- TCP

	private void acceptLoop() {
		while (!stopped) {
			try {
				Socket sock = listener.accept();
				Session s;
				synchronized (this) {
					s = new Session(sock, "S" + (++sessionCounter));
					sessions.add(s);
				}
				Thread t = new Thread(s, "ucserver-" + s.name);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!stopped) log("accept: " + e);
			}
		}
	}

	static void log(String text) {
		System.out.println("ucserver: " + text);
	}

	final class Session implements Runnable {
		final Socket sock;
		final String name;
		final OutputStream out;
		Mailbox mbx;
		boolean ntfOnline = true, ntfPhone = true, ntfLocation = true, mwi = true;

		Session(Socket sock, String name) throws IOException {
			this.sock = sock;
			this.name = name;
			this.out = sock.getOutputStream();
		}

		void send(String sentence) {
			log(name + " < " + sentence);
			synchronized (out) {
				try {
					out.write((sentence + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) { /* closing */ }
		}

		@Override
		public void run() {
			try {
				InputStream in = new BufferedInputStream(sock.getInputStream());
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) >= 0) {
					if (b != '\n') {
						line.write(b);
						continue;
					}
					String text = decode(line.toByteArray()).trim();
					line.reset();
					if (text.length() == 0) continue;
					log(name + " > " + text);
					try {
						handle(this, parse(text));
					} catch (RuntimeException e) {
						log(name + ": " + e + " on " + text);
					}
					if (sock.isClosed()) break;
				}
			} catch (IOException e) {
				/* connection ended */
			} finally {
				close();
				ended(this);
			}
		}
	}

	/** Valid UTF-8 sequences as UTF-8, any other byte as Latin-1 (protocol.md §1.5). */
	static String decode(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			int n = c >= 0xf0 && c < 0xf8 ? 3 : c >= 0xe0 ? 2 : c >= 0xc2 && c < 0xe0 ? 1 : 0;
			if (n > 0 && i + n < b.length) {
				boolean ok = true;
				for (int k = 1; ok && k <= n; k++) ok = (b[i + k] & 0xc0) == 0x80;
				if (ok) {
					sb.append(new String(b, i, n + 1, StandardCharsets.UTF_8));
					i += n;
					continue;
				}
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/** Tags of one line, each value up to its first matching close tag; the first tag wins. */
	static Map<String, String> parse(String line) {
		Map<String, String> p = new HashMap<String, String>();
		int pos = 0;
		while (true) {
			int open = line.indexOf('<', pos);
			if (open < 0) break;
			int close = line.indexOf('>', open + 1);
			if (close < 0) break;
			String tag = line.substring(open + 1, close);
			int end = line.indexOf("</" + tag + ">", close + 1);
			if (end < 0) {
				pos = close + 1;
				continue;
			}
			if (!p.containsKey(tag)) p.put(tag, line.substring(close + 1, end));
			pos = end + tag.length() + 3;
		}
		return p;
	}

	/** "<CMD>cmd</CMD>" then the name/value pairs as tags. */
	static String s(String cmd, Object... kv) {
		StringBuilder sb = new StringBuilder("<CMD>").append(cmd).append("</CMD>");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append('<').append(kv[i]).append('>').append(kv[i + 1]).append("</").append(kv[i]).append('>');
		}
		return sb.toString();
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static long num(Map<String, String> p, String key, long def) {
		try {
			return Long.parseLong(get(p, key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private List<Session> sessionsOf(Mailbox m) {
		List<Session> r = new ArrayList<Session>();
		for (Session s : sessions) if (s.mbx == m && m != null) r.add(s);
		return r;
	}

	private void toMbx(Mailbox m, String sentence) {
		if (m == null) return;
		for (Session s : sessionsOf(m)) s.send(sentence);
	}

	private synchronized void ended(Session s) {
		sessions.remove(s);
		Mailbox m = s.mbx;
		s.mbx = null;
		if (m != null && sessionsOf(m).isEmpty()) loginStatus(m, false);
	}

	//----- records

	private String users(Mailbox m) {
		Location l = data.location(m.locId);
		return "[" + m.id + ";" + m.number + ";" + m.first + ";" + m.last + ";" + l.id + ";" + l.name + ";" + l.type + ";"
				+ m.available + ";" + m.phoneStatus + ";0;1;" + (sessionsOf(m).isEmpty() ? 0 : 1) + ";2;1;0]";
	}

	private String locationChanged(Mailbox m) {
		Location l = data.location(m.locId);
		return s("LOCATIONCHANGED", "CONTACTID", m.id, "AVAILABLE", m.available, "LOCATIONID", l.id, "LOCATIONTYPE", l.type,
				"LOCATIONNAME", l.name, "EXTID", m.extId, "EXT", m.ext, "EXTTYPE", m.extType, "APPEARUNAVAIL", m.appearUnavail,
				"FILTERS", m.filters, "PBXNODEID", 0, "LOCFOLLOWCURRENT", m.locFollowCurrent, "TILL", m.till, "TIME", m.time);
	}

	private static String group(Group g) {
		return "<" + g.id + ";" + g.number + ";" + g.name + ";" + (g.notif ? 1 : 0) + ">";
	}

	private static String phone(Phone p) {
		return "[" + p.id + ";" + p.extType + ";" + p.ext + ";" + p.pbx + "]";
	}

	private void loginStatus(Mailbox m, boolean in) {
		String ev = s("LOGINSTATUSCHANGED", "CPY", data.company, "CONTACTID", m.id, "LOGGEDIN", in ? 1 : 0, "MBX", m.number,
				"FNAME", m.first, "LNAME", m.last);
		for (Session s : sessions) if (s.mbx != null && s.mbx != m && s.ntfOnline) s.send(ev);
	}

	private void phoneStatus(Mailbox m, int status) {
		if (m == null || m.phoneStatus == status) return;
		m.phoneStatus = status;
		String ev = s("PHONESTATUS", "CONTACTID", m.id, "PHONESTATUS", status);
		for (Session s : sessions) if (s.mbx != null && s.mbx != m && s.ntfPhone) s.send(ev);
	}

	private void mwi(Mailbox m) {
		String ev = s("MWI", "MWI", m.voicemails > 0 ? 1 : 0, "NEWVOICE", m.voicemails, "NEWFAX", 0, "NEWTEXT", 0);
		for (Session s : sessionsOf(m)) if (s.mwi) s.send(ev);
	}

	/** Sorts and pages mailboxes as SORT/SORTORDER/PAGENUM/CHUNKSIZE ask. */
	private static List<Mailbox> page(List<Mailbox> list, Map<String, String> p) {
		final String sort = get(p, "SORT");
		Comparator<Mailbox> c;
		if (sort.equals("FIRSTNAME")) c = Comparator.comparing((Mailbox m) -> m.first.toLowerCase());
		else if (sort.equals("LASTNAME")) c = Comparator.comparing((Mailbox m) -> m.last.toLowerCase());
		else c = Comparator.comparing((Mailbox m) -> Long.parseLong("0" + UcData.digits(m.number)));
		if (get(p, "SORTORDER").equals("DESC")) c = c.reversed();
		List<Mailbox> sorted = new ArrayList<Mailbox>(list);
		Collections.sort(sorted, c);
		int chunk = (int) num(p, "CHUNKSIZE", 25);
		if (chunk <= 0) chunk = 25;
		int pageNum = (int) Math.max(1, num(p, "PAGENUM", 1));
		int from = Math.min(sorted.size(), (pageNum - 1) * chunk);
		return sorted.subList(from, Math.min(sorted.size(), from + chunk));
	}

	//----- commands

	synchronized void handle(Session s, Map<String, String> p) {
		String cmd = get(p, "CMD");
		Mailbox m = s.mbx;
		if (cmd.equals("GETINSTALLPATH")) {
			s.send(s("INSTALLPATH", "INSTALLPATH", "/"));
		} else if (cmd.equals("LOGIN")) {
			login(s, p);
		} else if (cmd.equals("SETPASSWORD")) {
			setPassword(s, p);
		} else if (cmd.equals("HB")) {
			// nothing to answer
		} else if (cmd.equals("LOGOUT")) {
			if (m != null) s.send(s("LOGGEDOUT", "MBXID", m.id));
			s.close();
		} else if (m == null) {
			log(s.name + ": " + cmd + " before login, ignored");
		} else if (cmd.equals("SETPROTO")) {
			if (p.containsKey("MWI")) s.mwi = !get(p, "MWI").equals("0");
			if (p.containsKey("NTFONLINE")) s.ntfOnline = !get(p, "NTFONLINE").equals("0");
			if (p.containsKey("NTFPHONE")) s.ntfPhone = !get(p, "NTFPHONE").equals("0");
			if (p.containsKey("NTFLOCATION")) s.ntfLocation = !get(p, "NTFLOCATION").equals("0");
		} else if (cmd.equals("GETSERVICES")) {
			s.send(s("SERVICES", "WELINK", 1));
		} else if (List.of("GETGROUPS", "GETCONTACTSINGROUP", "ADDGROUP", "RENAMEGROUP", "DELGROUP", "UPDATENOTIFGROUPS",
				"ADDCONTACT", "DELCONTACT", "GETGROUPPOSITIONS").contains(cmd)) {
			groups(s, m, cmd, p);
		} else if (List.of("SCHMBX", "LISTMBX", "GETDEPARTMENTS", "GETMBX", "FORMATPHONENUMBER").contains(cmd)) {
			directory(s, cmd, p);
		} else if (List.of("GETCURRENTLOCATION", "GETALLLOCATIONS", "SETCURRENTLOCATION", "GETALLPHONES", "GETLOCATIONPHONES",
				"POSITION", "GETMAILBOXPOSITION", "ONTHEPHONE", "ALARM").contains(cmd)) {
			locations(s, m, cmd, p);
		} else if (List.of("LANMSG", "LANMSGTOGROUP", "LANBROADCAST", "SYSMSG").contains(cmd)) {
			chats(s, m, cmd, p);
		} else if (List.of("LISTCALLS", "LISTINCALLS", "LISTOUTCALLS", "DELINCALL", "DELOUTCALL", "EXTCALL").contains(cmd)) {
			history(s, m, cmd, p);
		} else if (!callControl(s, m, cmd, p)) {
			log(s.name + ": unknown command " + cmd + ", ignored");
		}
	}

	private void login(Session s, Map<String, String> p) {
		String crypt = get(p, "CRYPTTYPE");
		String pw = get(p, "PASSWORD");
		Mailbox m;
		if (crypt.equals("UCSSO")) {
			Long id = accessTokens.get(pw);
			m = id == null ? null : data.mailboxes.get(id);
		} else {
			m = data.byNumber(get(p, "MBX"));
			String cpy = get(p, "CPY");
			if (m != null && cpy.length() > 0 && !cpy.equals(data.company)) m = null;
			if (m != null && !(crypt.equals("UCM") ? UcData.ucmEncode(m.password) : m.password).equals(pw)) m = null;
		}
		if (m == null) {
			s.send(s("LOGGEDIN", "LOGGEDSTATUS", "WRONGPASSWORD"));
			return;
		}
		if (m.mustChangePassword) {
			s.send(s("LOGGEDIN", "LOGGEDSTATUS", "CHANGEPASSWORD", "MBX", m.number, "CPY", data.company, "MBXID", m.id,
					"USERNAME", m.name()));
			return;
		}
		boolean first = sessionsOf(m).isEmpty();
		s.mbx = m;
		Phone def = data.firstPhone(m, data.defaultLocation().id);
		s.send(s("LOGGEDIN", "LOGGEDSTATUS", "PASSWORDOK", "MBX", m.number, "CPY", data.company, "MBXID", m.id,
				"FNAME", m.first, "LNAME", m.last, "SERVERTIME", now("yyyyMMddHHmm"), "DESKTOP", 2, "SCREENPOPDURATION", 10,
				"EXT", m.ext, "EXTTYPE", m.extType, "PBXNODEID", "", "DEFEXT", def == null ? "" : def.ext,
				"DEFEXTTYPE", def == null ? 0 : def.extType, "DEFEXTPBXNODEID", "",
				"CTIHOLD", 1, "CTITRANSFER", 1, "CTIRINGANSWER", 1, "CTIRINGHOLD", 1, "CTIRINGTRANSFER", 1, "CALLMONITORING", 1,
				"RECORDCONVSUPPORTED", 1, "RECORDCON", 1, "BARGEIN", 1, "HANDOVER", 1, "DIALSUPPORTED", 1, "RECORDALL", 0,
				"CTIONLY", 0, "CALLPICKUP", 0, "SESSIONID", "S" + m.id + "-" + s.name, "ALLOWLANTALK", 1,
				"CHANGESTATUSALLOWED", 1, "VOIP", m.voip ? 1 : 0, "UTF8", 1, "OEM", 1, "SETPROTO", 1,
				"PICTUREURI", "https://127.0.0.1:" + https.port() + "/ucpict/picture.ashx",
				"BANNERURI", "https://127.0.0.1:" + https.port() + "/ucbanner/banner.aspx"));
		for (String chat : m.pendingChats) {
			s.send(chat);
			delivered.add(m.id + ":" + chat);
		}
		m.pendingChats.clear();
		if (m.voicemails > 0) mwi(m);
		if (first) loginStatus(m, true);
	}

	private void setPassword(Session s, Map<String, String> p) {
		Mailbox m = data.byNumber(get(p, "MBX"));
		String cpy = get(p, "CPY");
		if (m != null && cpy.length() > 0 && !cpy.equals(data.company)) m = null;
		boolean ucm = get(p, "CRYPTTYPE").equals("UCM");
		String oldPw = get(p, "OLDPWRD");
		String newPw = get(p, "NEWPWRD");
		if (ucm && newPw.length() > 0) newPw = UcData.ucmDecode(newPw);
		String reason = null;
		if (m == null) reason = "unknown mailbox";
		else if (!(oldPw.length() == 0 && m.mustChangePassword)
				&& !(ucm ? UcData.ucmEncode(m.password) : m.password).equals(oldPw)) reason = "wrong password";
		else if (newPw.length() == 0 || newPw.equals(m.password)) reason = "new password not accepted";
		if (reason != null) {
			s.send(s("SETPASSWORDFAILED", "MBX", get(p, "MBX"), "CPY", data.company, "REASON", reason));
			return;
		}
		m.password = newPw;
		m.mustChangePassword = false;
		s.send(s("SETPASSWORDOK", "MBX", m.number, "CPY", data.company));
	}

	private void groups(Session s, Mailbox m, String cmd, Map<String, String> p) {
		Group g = data.groups.get(num(p, "GROUPID", -1));
		if (g != null && g.owner != m.id && !cmd.equals("GETGROUPPOSITIONS")) g = null;
		if (cmd.equals("GETGROUPS")) {
			StringBuilder sb = new StringBuilder();
			for (Group x : data.groups.values()) if (x.owner == m.id) sb.append(group(x));
			s.send(s("GROUPS", "GROUPS", sb));
			s.send(s("GROUPSFINISHED"));
		} else if (cmd.equals("GETCONTACTSINGROUP")) {
			List<Mailbox> members = new ArrayList<Mailbox>();
			if (g != null) for (long id : g.members) members.add(data.mailboxes.get(id));
			for (Mailbox x : page(members, p)) s.send(s("CONTACTS", "GROUPID", get(p, "GROUPID"), "USERS", users(x)));
			s.send(s("CONTACTSFINISHED", "GROUPID", get(p, "GROUPID"), "TOTALSIZE", members.size()));
		} else if (cmd.equals("ADDGROUP")) {
			g = new Group();
			g.id = ++data.nextId;
			g.owner = m.id;
			g.number = get(p, "GROUPNUMBER");
			g.name = get(p, "GROUPNAME");
			g.notif = !get(p, "NOTIFICATION").equals("0");
			data.groups.put(g.id, g);
			toMbx(m, s("GROUPADDED", "GROUP", group(g), "GROUPID", g.id, "GROUPNUMBER", g.number, "GROUPNAME", g.name,
					"NOTIFICATION", g.notif ? 1 : 0));
		} else if (cmd.equals("UPDATENOTIFGROUPS")) {
			String[] f = get(p, "GROUPS").split(";");
			g = data.groups.get(Long.parseLong(f[0].trim()));
			if (g != null && g.owner == m.id) {
				g.notif = f.length > 1 && !f[1].equals("0");
				toMbx(m, s("GROUPNOTIFUPDATED", "GROUPID", g.id, "NOTIFICATION", g.notif ? 1 : 0));
			} else {
				s.send(s("GROUPFAILED", "GROUPID", f[0], "OP", cmd));
			}
		} else if (cmd.equals("GETGROUPPOSITIONS")) {
			if (g != null) for (long id : g.members) {
				Mailbox x = data.mailboxes.get(id);
				if (x.position == null) s.send(s("GROUPPOSITION", "GROUPID", g.id, "CONTACTID", id));
				else s.send(s("GROUPPOSITION", "GROUPID", g.id, "CONTACTID", id, "LAT", x.position[0], "LON", x.position[1],
						"ACCURACY", x.position[2], "TIME", x.position[3]));
			}
			s.send(s("GROUPPOSITIONSFINISHED", "GROUPID", get(p, "GROUPID")));
		} else if (g == null) {
			s.send(s("GROUPFAILED", "GROUPID", get(p, "GROUPID"), "OP", cmd));
		} else if (cmd.equals("RENAMEGROUP")) {
			g.name = get(p, "GROUPNAME");
			toMbx(m, s("GROUPRENAMED", "GROUPID", g.id, "GROUPNAME", g.name));
		} else if (cmd.equals("DELGROUP")) {
			data.groups.remove(g.id);
			toMbx(m, s("GROUPREMOVED", "GROUPID", g.id));
		} else {	// ADDCONTACT, DELCONTACT
			Mailbox c = data.mailboxes.get(num(p, "CONTACTID", -1));
			if (c == null || (cmd.equals("ADDCONTACT") == g.members.contains(c.id))) {
				s.send(s("GROUPFAILED", "GROUPID", g.id, "OP", cmd));
			} else if (cmd.equals("ADDCONTACT")) {
				g.members.add(c.id);
				toMbx(m, s("CONTACTADDED", "GROUPID", g.id, "CONTACTID", c.id, "USERS", users(c)));
			} else {
				g.members.remove(Long.valueOf(c.id));
				toMbx(m, s("CONTACTREMOVED", "GROUPID", g.id, "CONTACTID", c.id));
			}
		}
	}

	private void directory(Session s, String cmd, Map<String, String> p) {
		if (cmd.equals("GETDEPARTMENTS")) {
			long parent = Math.max(0, num(p, "PARENTID", 0));
			for (UcData.Department d : data.departments) {
				if (d.parentId != parent) continue;
				boolean kids = false;
				for (UcData.Department k : data.departments) kids |= k.parentId == d.id;
				s.send(s("DEPARTMENT", "DEPARTMENTS", "[" + d.id + ";" + d.name + ";" + (kids ? "Y" : "N") + "]", "PARENTID", parent));
			}
			s.send(s("DEPARTMENTSFINISHED", "PARENTID", parent));
		} else if (cmd.equals("GETMBX")) {
			Mailbox x = data.byNumber(get(p, "MBX"));
			if (x == null) s.send(s("MBXNOTFOUND", "MBX", get(p, "MBX")));
			else s.send(s("MBXINFO", "MBX", x.number, "USERS", users(x)));
		} else if (cmd.equals("FORMATPHONENUMBER")) {
			String raw = get(p, "NUMBER");
			String digits = UcData.digits(raw);
			Mailbox x = null;	// set only for an internal number: a mailbox number or an internal phone
			for (Mailbox y : data.mailboxes.values()) {
				if (digits.equals(UcData.digits(y.number))) x = y;
				for (Phone ph : y.phones) if (ph.extType == 1 && digits.equals(UcData.digits(ph.ext))) x = y;
			}
			s.send(s("FORMATTEDNUMBER", "NUMBER", raw, "FORMATTEDNUMBER", digits, "EXT", x == null ? "" : digits,
					"TITLE", x == null ? "" : x.name()));
		} else {
			long dep = num(p, "DEPARTID", -1);
			String fname = get(p, "FNAME").toLowerCase(), lname = get(p, "LNAME").toLowerCase();
			String from = get(p, "MBXFROM"), to = get(p, "MBXTO");
			List<Mailbox> found = new ArrayList<Mailbox>();
			for (Mailbox x : data.mailboxes.values()) {
				long n = Long.parseLong("0" + UcData.digits(x.number));
				if (dep != -1 && x.departId != dep) continue;
				if (from.length() > 0 && n < Long.parseLong("0" + UcData.digits(from))) continue;
				if (to.length() > 0 && n > Long.parseLong("0" + UcData.digits(to))) continue;
				if (!x.first.toLowerCase().startsWith(fname) || !x.last.toLowerCase().startsWith(lname)) continue;
				found.add(x);
			}
			List<Mailbox> pg = page(found, p);
			if (cmd.equals("SCHMBX")) {
				s.send(s("MBXSEARCHSTARTED", "TOTALSIZE", found.size(), "CHUNKSIZE", get(p, "CHUNKSIZE"), "PAGENUM", get(p, "PAGENUM")));
				for (Mailbox x : pg) s.send(s("MBXSEARCHITEM", "USERS", users(x)));
				s.send(s("MBXSEARCHFINISHED"));
			} else {
				s.send(s("MBXLISTSTARTED", "CPY", data.company, "DEPARTID", dep, "TOTALSIZE", found.size(), "CHUNKSIZE",
						get(p, "CHUNKSIZE"), "PAGENUM", get(p, "PAGENUM")));
				for (Mailbox x : pg) s.send(s("MBXLISTITEM", "DEPARTID", dep, "USERS", users(x)));
				s.send(s("MBXLISTFINISHED", "DEPARTID", dep));
			}
		}
	}

	private void locations(Session s, Mailbox m, String cmd, Map<String, String> p) {
		if (cmd.equals("GETCURRENTLOCATION")) {
			s.send(locationChanged(m));
		} else if (cmd.equals("GETALLLOCATIONS")) {
			s.send(s("LOCATIONSSTARTED"));
			for (Location l : data.locations)
				s.send(s("LOCATION", "LOCATION", "[" + l.id + ";" + l.type + ";" + l.name + ";" + l.flag + "]"));
			s.send(s("LOCATIONSFINISHED"));
		} else if (cmd.equals("SETCURRENTLOCATION")) {
			setLocation(s, m, p);
		} else if (cmd.equals("GETALLPHONES")) {
			s.send(s("PHONESSTARTED"));
			for (Phone ph : m.phones) s.send(s("PHONE", "PHONE", phone(ph)));
			s.send(s("PHONESFINISHED"));
		} else if (cmd.equals("GETLOCATIONPHONES")) {
			long loc = num(p, "LOCATIONID", 0);
			s.send(s("LOCATIONPHONESSTARTED", "LOCATIONID", loc));
			for (Phone ph : m.phones) if (ph.locations.contains(loc)) s.send(s("LOCATIONPHONE", "PHONE", phone(ph), "LOCATIONID", loc));
			s.send(s("LOCATIONPHONESFINISHED", "LOCATIONID", loc));
		} else if (cmd.equals("POSITION")) {
			m.position = new String[] {get(p, "LAT"), get(p, "LON"), get(p, "ACCURACY"), get(p, "TIME")};
		} else if (cmd.equals("GETMAILBOXPOSITION")) {
			Mailbox x = data.mailboxes.get(num(p, "MAILBOXPOSITION", -1));
			if (x == null || x.position == null) s.send(s("MAILBOXPOSITION", "CONTACTID", get(p, "MAILBOXPOSITION")));
			else s.send(s("MAILBOXPOSITION", "CONTACTID", x.id, "LAT", x.position[0], "LON", x.position[1], "ACCURACY",
					x.position[2], "TIME", x.position[3]));
		} else if (cmd.equals("ONTHEPHONE")) {
			phoneStatus(m, get(p, "STATUS").equals("1") ? 2 : 1);
		} else {	// ALARM
			String[] f = get(p, "DATA").split(";");
			Mailbox x = f.length > 1 ? data.mailboxes.get(Long.parseLong(f[1].trim())) : null;
			if (x == null) x = m;
			String ev = s("ALARM", "DATA", f[0] + ";" + x.name() + ";" + x.id);
			for (Session o : sessions) if (o.mbx != null && o.mbx != m) o.send(ev);
		}
	}

	private void setLocation(Session s, Mailbox m, Map<String, String> p) {
		if (get(p, "LOCFOLLOWCURRENT").equals("0")) {
			data.setLocation(m, data.defaultLocation().id);
		} else {
			Location l = data.location(num(p, "LOCATIONID", -1));
			if (l == null) {
				s.send(s("SETCURRENTLOCATIONFAILED"));
				return;
			}
			data.setLocation(m, l.id);
			m.available = (int) num(p, "AVAILABLE", l.flag);
			if (get(p, "EXT").length() > 0) {
				m.ext = get(p, "EXT");
				m.extType = (int) num(p, "EXTTYPE", 0);
				m.extId = num(p, "EXTID", 0);
			}
			m.appearUnavail = (int) num(p, "APPEARUNAVAIL", 0);
			m.filters = (int) num(p, "FILTERS", 0);
			m.locFollowCurrent = 1;
			m.till = (int) num(p, "TILL", 0);
			m.time = get(p, "TIME");
			if (m.till == 2 && m.time.length() >= 12) {
				try {
					long at = new SimpleDateFormat("yyyyMMddHHmm").parse(m.time.substring(0, 12)).getTime();
					final String until = m.time;
					timer.schedule(() -> revertLocation(m, until), Math.max(0, at - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				} catch (java.text.ParseException e) {
					log("bad TIME " + m.time);
				}
			}
		}
		s.send(s("SETCURRENTLOCATIONOK"));
		String ev = locationChanged(m);
		for (Session o : sessions) if (o.mbx != null && (o.mbx == m || o.ntfLocation)) o.send(ev);
	}

	private synchronized void revertLocation(Mailbox m, String until) {
		if (m.till != 2 || !m.time.equals(until)) return;
		data.setLocation(m, data.defaultLocation().id);
		String ev = locationChanged(m);
		for (Session o : sessions) if (o.mbx != null && (o.mbx == m || o.ntfLocation)) o.send(ev);
	}

	private void chats(Session s, Mailbox m, String cmd, Map<String, String> p) {
		if (cmd.equals("SYSMSG")) {
			for (String id : get(p, "SYSMBXIDS").split("[;,]")) {
				Mailbox x = id.trim().length() == 0 ? null : data.mailboxes.get(Long.parseLong(id.trim()));
				toMbx(x, s("SYSMSG", "MBXFROM", m.number, "CONTACTID", m.id, "SYSDATA", get(p, "SYSDATA")));
			}
			return;
		}
		List<Mailbox> to = new ArrayList<Mailbox>();
		Object[] extra = {};
		if (cmd.equals("LANMSG")) {
			Mailbox x = data.byNumber(get(p, "MBXTO"));
			if (x == null) {
				s.send(s("LANMSGFAILED", "MBXTO", get(p, "MBXTO"), "MSGTEXT", get(p, "MSGTEXT")));
				return;
			}
			to.add(x);
		} else if (cmd.equals("LANMSGTOGROUP")) {
			Group g = data.groups.get(num(p, "GROUPID", -1));
			if (g == null) {
				s.send(s("LANMSGFAILED", "MBXTO", "", "GROUPID", get(p, "GROUPID"), "MSGTEXT", get(p, "MSGTEXT")));
				return;
			}
			for (long id : g.members) if (id != m.id) to.add(data.mailboxes.get(id));
			if (g.owner != m.id && !g.members.contains(g.owner)) to.add(data.mailboxes.get(g.owner));
			extra = new Object[] {"GROUPID", g.id, "GROUPNAME", g.name};
		} else {	// LANBROADCAST
			for (Mailbox x : data.mailboxes.values()) if (x != m) to.add(x);
		}
		List<Object> kv = new ArrayList<Object>(List.of("MBXFROM", m.number, "CONTACTID", m.id, "FNAME", m.first, "LNAME", m.last,
				"MSGTEXT", get(p, "MSGTEXT"), "SUBTEXT", get(p, "SUBTEXT"), "TIME", now("yyyyMMddHHmmss")));
		kv.addAll(List.of(extra));
		String ev = s(cmd, kv.toArray());
		for (Mailbox x : to) {
			if (sessionsOf(x).isEmpty()) {
				x.pendingChats.add(ev);
			} else {
				toMbx(x, ev);
				delivered.add(x.id + ":" + ev);
			}
		}
	}

	private void history(Session s, Mailbox m, String cmd, Map<String, String> p) {
		if (cmd.equals("EXTCALL")) {
			CallRecord r = new CallRecord();
			r.id = ++data.nextId;
			r.type = (int) num(p, "TYPE", 1);
			r.number = get(p, "NUMBER");
			r.callerId = get(p, "NAME");
			r.date = get(p, "TIME").length() >= 12 ? get(p, "TIME") : now("yyyyMMddHHmmss");
			r.duration = num(p, "DURATION", 0);
			m.calls.add(r);
		} else if (cmd.startsWith("DEL")) {
			long id = num(p, "CALLID", -1);
			boolean in = cmd.equals("DELINCALL");
			m.calls.removeIf(r -> (id == -1 ? (r.type != 3) == in : r.id == id));
			s.send(s("CALLDELETED", "CALLID", id));
		} else {
			int mask = cmd.equals("LISTINCALLS") ? 3 : cmd.equals("LISTOUTCALLS") ? 4 : (int) num(p, "CALLTYPE", 7);
			List<CallRecord> list = new ArrayList<CallRecord>();
			for (CallRecord r : m.calls) if ((mask & (r.type == 3 ? 4 : r.type)) != 0) list.add(r);
			list.sort(Comparator.comparing((CallRecord r) -> r.date).thenComparing(r -> r.id).reversed());
			int chunk = (int) num(p, "CHUNKSIZE", 25);
			if (chunk <= 0) chunk = 25;
			int from = (int) Math.min(list.size(), (Math.max(1, num(p, "PAGENUM", 1)) - 1) * chunk);
			s.send(s("CALLLISTSTARTED", "TOTALSIZE", list.size(), "CHUNKSIZE", chunk, "PAGENUM", get(p, "PAGENUM")));
			for (CallRecord r : list.subList(from, Math.min(list.size(), from + chunk)))
				s.send(s("CALLLISTITEM", "CALL", "[" + r.id + ";" + r.number + ";" + r.callerId + ";" + r.date + ";" + r.duration + ";"
						+ r.type + "]"));
			s.send(s("CALLLISTFINISHED"));
		}
	}

	//----- calls (a small simulated PBX)

	static final int RINGING = 0, CONNECTED = 1, HELD = 2;

	static final class Call {
		String id, chan, num, hold = "";
		Mailbox a, b;	// caller (whose phone is rung first) and callee (null = external party)
		String aExt = "", bExt = "";
		int aExtType, bExtType = 1, state;
		boolean recording, paused;
		long connectedAt;
		CallRecord aRec;
		int gen;	// changes with every state change, so stale timers do nothing
	}

	private int callCounter;

	private Call findCall(Map<String, String> p) {
		String id = get(p, "CALLID"), chan = get(p, "CHAN"), hold = get(p, "HOLDSESSIONID");
		for (Call c : calls.values()) if (id.length() > 0 && !id.equals("0") && c.id.equals(id)) return c;
		for (Call c : calls.values()) if (chan.length() > 0 && c.chan.equals(chan)) return c;
		for (Call c : calls.values()) if (hold.length() > 0 && c.hold.equals(hold)) return c;
		return null;
	}

	private static String otherExt(Call c, Mailbox x) {
		if (x == c.a) return c.b != null ? c.b.number : c.num;
		return c.a.number;
	}

	private static String otherName(Call c, Mailbox x) {
		if (x == c.a) return c.b != null ? c.b.name() : "";
		return c.a.name();
	}

	private String connected(Call c, Mailbox x, String name) {
		boolean out = x == c.a;
		return s("CONNECTED", "CALLID", c.id, "CHAN", c.chan, "CALLDIRECTION", out ? "OUTGOING" : "INCOMING",
				"EXT", out ? c.aExt : c.bExt, "EXTTYPE", out ? c.aExtType : c.bExtType, "PBXNODEID", 0,
				"OTHERPARTYEXTENSION", otherExt(c, x), "OTHERPARTYNAME", name != null ? name : otherName(c, x),
				"OTHERPARTYPBXNODEID", 0, "HANDOVER", 1, "RECORDABLE", 1);
	}

	private String callEnded(Call c) {
		return s("CALLENDED", "CALLID", c.id, "CHAN", c.chan);
	}

	private void ring(Call c) {
		c.state = RINGING;
		final int gen = ++c.gen;
		toMbx(c.b, s("NEWCALL", "CALLID", c.id, "CHAN", c.chan, "CALLERID", c.a.number, "CALLERIDNAME", c.a.name(),
				"CALLERPBXNODEID", 0, "RINGEXT", c.bExt, "RINGEXTPBXNODEID", 0));
		phoneStatus(c.b, 2);
		timer.schedule(() -> noAnswer(c, gen), noAnswerSeconds, TimeUnit.SECONDS);
	}

	private synchronized void noAnswer(Call c, int gen) {
		if (c.gen != gen || c.state != RINGING || !calls.containsKey(c.id)) return;
		leaveMessage(c);
	}

	private void leaveMessage(Call c) {
		toMbx(c.b, s("INMSGSTART", "CALLID", c.id, "CHAN", c.chan, "CALLERID", c.a.number, "CALLERIDNAME", c.a.name(),
				"ISRECORDCONV", 0));
		toMbx(c.b, s("INMSGEND", "CALLID", c.id, "CHAN", c.chan, "CALLERID", c.a.number, "ISRECORDCONV", 0));
		c.b.voicemails++;
		mwi(c.b);
		endCall(c);
	}

	private void addRecord(Mailbox x, int type, String number, String callerId, long duration) {
		CallRecord r = new CallRecord();
		r.id = ++data.nextId;
		r.type = type;
		r.number = number;
		r.callerId = callerId;
		r.date = now("yyyyMMddHHmmss");
		r.duration = duration;
		x.calls.add(r);
	}

	/** Ends the call for both ends, with history for the callee. */
	private void endCall(Call c) {
		calls.remove(c.id);
		c.gen++;
		long secs = c.connectedAt == 0 ? 0 : (System.currentTimeMillis() - c.connectedAt) / 1000;
		if (c.aRec != null) c.aRec.duration = secs;
		toMbx(c.a, callEnded(c));
		phoneStatus(c.a, 1);
		if (c.b != null) {
			toMbx(c.b, callEnded(c));
			addRecord(c.b, c.connectedAt == 0 ? 2 : 1, c.a.number, c.a.name(), secs);
			phoneStatus(c.b, 1);
		}
	}

	/** X leaves the call toward target: the other end stays and target is rung (or the call goes out). */
	private void transfer(Call c, Mailbox x, String target) {
		Mailbox rest = x == c.a ? c.b : c.a;
		toMbx(x, callEnded(c));
		phoneStatus(x, 1);
		if (x == c.b && c.connectedAt != 0) addRecord(x, 1, c.a.number, c.a.name(), (System.currentTimeMillis() - c.connectedAt) / 1000);
		else if (x == c.b) addRecord(x, 2, c.a.number, c.a.name(), 0);
		if (rest == null) {	// nobody of ours is left
			calls.remove(c.id);
			c.gen++;
			return;
		}
		Mailbox t = data.byDevice(target);
		if (rest != c.a) {
			c.aExt = c.bExt;
			c.aExtType = c.bExtType;
			c.a = rest;
			c.aRec = null;
		}
		c.connectedAt = 0;
		c.num = target;
		c.b = t == rest ? null : t;
		if (c.b == null) {
			c.state = CONNECTED;
			c.gen++;
			c.connectedAt = System.currentTimeMillis();
			toMbx(c.a, connected(c, c.a, null));
		} else {
			c.bExt = c.b.ext;
			c.bExtType = c.b.extType;
			ring(c);
		}
	}

	private boolean ownDevice(Mailbox x, String target) {
		String d = UcData.digits(target);
		if (d.length() == 0 || d.equals(UcData.digits(x.number)) || d.equals(UcData.digits(x.ext))) return true;
		for (Phone ph : x.phones) if (d.equals(UcData.digits(ph.ext))) return true;
		return false;
	}

	private boolean callControl(Session s, Mailbox m, String cmd, Map<String, String> p) {
		if (cmd.equals("CALL") || cmd.equals("AUTOTUILOGIN") || cmd.equals("JOINCONFERENCE")) {
			Call c = new Call();
			c.id = String.valueOf(++callCounter + 9000);
			c.chan = "CH" + callCounter;
			c.a = m;
			c.aExt = get(p, "EXT").length() > 0 ? get(p, "EXT") : m.ext;
			c.aExtType = (int) num(p, "EXTTYPE", m.extType);
			c.num = get(p, "NUM");
			String name = null;
			if (cmd.equals("CALL")) {
				c.b = num(p, "DESTEXTTYPE", 0) == 9 ? data.mailboxes.get(num(p, "NUM", -1)) : data.byDevice(c.num);
				if (c.b == m) c.b = null;
				c.aRec = new CallRecord();
				c.aRec.id = ++data.nextId;
				c.aRec.type = 3;
				c.aRec.number = c.b != null ? c.b.number : c.num;
				c.aRec.callerId = c.b != null ? c.b.name() : "";
				c.aRec.date = now("yyyyMMddHHmmss");
				m.calls.add(c.aRec);
			} else if (cmd.equals("AUTOTUILOGIN")) {
				name = "Voicemail";
				m.voicemails = 0;
			} else {
				Mailbox x = get(p, "TYPE").equals("1") ? null : data.mailboxes.get(num(p, "PARTICIPANT", -1));
				Group g = get(p, "TYPE").equals("1") ? data.groups.get(num(p, "PARTICIPANT", -1)) : null;
				name = "Conference " + (x != null ? x.name() : g != null ? g.name : get(p, "PARTICIPANT"));
			}
			calls.put(c.id, c);
			c.state = CONNECTED;
			if (c.b == null) c.connectedAt = System.currentTimeMillis();
			toMbx(m, connected(c, m, name));
			phoneStatus(m, 2);
			if (get(p, "STARTRECORD").equals("1")) startRecording(c, m);
			if (cmd.equals("AUTOTUILOGIN")) mwi(m);
			if (c.b != null) {
				c.bExt = c.b.ext;
				c.bExtType = c.b.extType;
				if (sessionsOf(c.b).isEmpty()) leaveMessage(c);
				else ring(c);
			}
			return true;
		}
		if (!List.of("TAKECALL", "RECORDCONV", "STOPRECORDCONV", "PAUSERECORDCONV", "CONTINUERECORDCONV", "PLSHOLD", "STOPHOLD",
				"TRANSFER", "TAKEMSG", "RECALL", "HANGUP", "HANDOVER", "HANDOVERCANCEL").contains(cmd)) return false;
		Call c = findCall(p);
		String chan = get(p, "CHAN"), callId = get(p, "CALLID");
		if (c == null || (m != c.a && m != c.b)) {
			if (cmd.equals("HANGUP")) s.send(s("CALLENDED", "CALLID", callId, "CHAN", chan));
			else if (cmd.equals("STOPHOLD")) s.send(s("NOSTOPHOLD", "CALLID", callId, "CHAN", chan, "HOLDSESSIONID", get(p, "HOLDSESSIONID")));
			else if (cmd.equals("RECALL")) s.send(s("NORECALL", "CALLID", callId, "CHAN", chan));
			else if (cmd.equals("HANDOVER") || cmd.equals("HANDOVERCANCEL")) s.send(s("HANDOVERFAILED", "CALLID", callId, "CHAN", chan));
			else if (cmd.contains("RECORDCONV")) s.send(s("NO" + (cmd.equals("STOPRECORDCONV") ? "RECORDCONV" : cmd), "CHAN", chan));
			else log(s.name + ": " + cmd + " for no known call");
			return true;
		}
		boolean ringing = c.state == RINGING;
		if ((cmd.equals("TAKECALL") || cmd.equals("RECORDCONV")) && ringing && m == c.b) {
			if (get(p, "EXT").length() > 0) {
				c.bExt = get(p, "EXT");
				c.bExtType = (int) num(p, "EXTTYPE", c.bExtType);
			}
			c.state = CONNECTED;
			c.gen++;
			c.connectedAt = System.currentTimeMillis();
			toMbx(c.b, connected(c, c.b, null));
			toMbx(c.a, connected(c, c.a, null));
			if (cmd.equals("RECORDCONV")) startRecording(c, m);
		} else if (cmd.equals("RECORDCONV")) {
			if (c.state == CONNECTED && !c.recording) startRecording(c, m);
			else s.send(s("NORECORDCONV", "CALLID", c.id, "CHAN", c.chan));
		} else if (cmd.equals("PAUSERECORDCONV")) {
			if (c.recording && !c.paused) {
				c.paused = true;
				toMbx(m, s("RECORDCONVPAUSED", "CALLID", c.id, "CHAN", c.chan));
			} else s.send(s("NOPAUSERECORDCONV", "CALLID", c.id, "CHAN", c.chan));
		} else if (cmd.equals("CONTINUERECORDCONV")) {
			if (c.recording && c.paused) {
				c.paused = false;
				toMbx(m, s("RECORDCONVCONTINUE", "CALLID", c.id, "CHAN", c.chan));
			} else s.send(s("NOCONTINUERECORDCONV", "CALLID", c.id, "CHAN", c.chan));
		} else if (cmd.equals("STOPRECORDCONV")) {
			if (c.recording) {
				c.recording = false;
				c.paused = false;
				toMbx(m, s("INMSGEND", "CALLID", c.id, "CHAN", c.chan, "CALLERID", otherExt(c, m), "ISRECORDCONV", 1));
				toMbx(m, s("RECORDCONVPAUSETIMEOUT", "CALLID", c.id, "CHAN", c.chan));
			} else s.send(s("NORECORDCONV", "CALLID", c.id, "CHAN", c.chan));
		} else if (cmd.equals("PLSHOLD")) {
			c.state = HELD;
			c.hold = get(p, "HOLDSESSIONID");
			final int gen = ++c.gen;
			long secs = num(p, "SECS", -1);
			toMbx(m, s("HOLDSTARTED", "CALLID", c.id, "CHAN", c.chan, "HOLDSESSIONID", c.hold, "SECS", secs, "CALLERID",
					otherExt(c, m), "CALLERIDNAME", otherName(c, m), "CALLERPBXNODEID", 0));
			if (secs > 0) timer.schedule(() -> holdTimeout(c, gen), secs, TimeUnit.SECONDS);
		} else if (cmd.equals("STOPHOLD") || cmd.equals("TRANSFER")) {
			String target = get(p, "TRANSFERTO");
			if (cmd.equals("STOPHOLD") && c.state != HELD) {
				s.send(s("NOSTOPHOLD", "CALLID", c.id, "CHAN", c.chan, "HOLDSESSIONID", get(p, "HOLDSESSIONID")));
			} else if (cmd.equals("STOPHOLD") && ownDevice(m, target)) {
				boolean wasRinging = c.connectedAt == 0 && m == c.b;
				c.state = CONNECTED;
				c.gen++;
				if (wasRinging) c.connectedAt = System.currentTimeMillis();
				toMbx(m, connected(c, m, null));
				if (wasRinging) toMbx(c.a, connected(c, c.a, null));
			} else {
				transfer(c, m, target);
			}
		} else if (cmd.equals("TAKEMSG")) {
			if (ringing && m == c.b) leaveMessage(c);
			else log(s.name + ": TAKEMSG for a call that does not ring here");
		} else if (cmd.equals("RECALL")) {
			s.send(s("NORECALL", "CALLID", c.id, "CHAN", c.chan));
		} else if (cmd.equals("HANGUP")) {
			endCall(c);
		} else if (cmd.equals("HANDOVER")) {
			Object[] kv = {"CALLID", c.id, "CHAN", c.chan, "EXT", get(p, "EXT"), "PBXNODEID", get(p, "PBXNODEID"), "DESTEXT",
					get(p, "DESTEXT"), "DESTEXTTYPE", get(p, "DESTEXTTYPE"), "DESTPBXNODEID", get(p, "DESTPBXNODEID")};
			toMbx(m, s("HANDOVERINPROGRESS", kv));
			if (m == c.a) {
				c.aExt = get(p, "DESTEXT");
				c.aExtType = (int) num(p, "DESTEXTTYPE", c.aExtType);
			} else {
				c.bExt = get(p, "DESTEXT");
				c.bExtType = (int) num(p, "DESTEXTTYPE", c.bExtType);
			}
			toMbx(m, s("HANDOVEROK", kv));
		} else {	// HANDOVERCANCEL: the handover above is done at once, nothing left to cancel
			s.send(s("HANDOVERFAILED", "CALLID", c.id, "CHAN", c.chan));
		}
		return true;
	}

	private void startRecording(Call c, Mailbox x) {
		c.recording = true;
		c.paused = false;
		boolean out = x == c.a;
		toMbx(x, s("INMSGSTART", "CALLID", c.id, "CHAN", c.chan, "CALLERID", otherExt(c, x), "CALLERIDNAME", otherName(c, x),
				"ISRECORDCONV", 1, "EXT", out ? c.aExt : c.bExt, "EXTTYPE", out ? c.aExtType : c.bExtType, "PBXNODEID", 0));
	}

	private synchronized void holdTimeout(Call c, int gen) {
		if (c.gen == gen && c.state == HELD && calls.containsKey(c.id)) endCall(c);
	}
}
