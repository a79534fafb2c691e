/*
 * Stand-in for the unified-communications (UC) server, which can't be had here: the in-memory
 * store of the stand-in (one company, its mailboxes, departments, groups, locations, phones,
 * call history), seeded from stubs/ucserver/data.txt. Plain JDK only.
 */
package ucserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads pipe-separated lines into departments, locations, mailboxes and groups, and hangs phones,
 * call records, positions, voicemail counts and VoIP flags on mailboxes. Phone, current, call,
 * position, voicemail and voip lines look their mailbox up by id, so the mailbox line must come
 * earlier in the file. A current line also needs its location line to come first. setLocation
 * resets every per-location field of a mailbox and picks the first phone listed for that location.
 * Device lookups compare digits only, and the password codec turns each RC4 output byte into three
 * decimal digits.
 */
public final class UcData {

	public static final class Department {
		public long id;
		public long parentId;
		public String name;
	}

	public static final class Location {
		public long id;
		public int type;
		public String name;
		public int flag;	// 0 = available by default
	}

	public static final class Phone {
		public long id;
		public int extType;
		public String ext;
		public String pbx;
		public List<Long> locations = new ArrayList<Long>();
	}

	public static final class CallRecord {
		public long id;
		public int type;	// 1 answered, 2 missed, 3 outgoing
		public String number;
		public String callerId;
		public String date;	// yyyyMMddHHmmss
		public long duration;
	}

	public static final class Group {
		public long id;
		public long owner;
		public String number;
		public String name;
		public boolean notif;
		public List<Long> members = new ArrayList<Long>();
	}

	public static final class Mailbox {
		public long id;
		public String number;
		public String first;
		public String last;
		public String password;
		public long departId;
		public boolean mustChangePassword;
		public List<Phone> phones = new ArrayList<Phone>();
		// current location
		public long locId;
		public int available;	// 0 = available
		public long extId;
		public String ext = "";
		public int extType;
		public int appearUnavail;
		public int filters;
		public int locFollowCurrent;
		public int till;
		public String time = "";
		public int phoneStatus = 1;	// 1 idle, 2 off-hook, 3 busy
		public int voicemails;
		public boolean voip;	// the mailbox may place smart (VoIP) calls
		public String[] position;	// lat, lon, accuracy, time
		public List<CallRecord> calls = new ArrayList<CallRecord>();
		public List<String> pendingChats = new ArrayList<String>();

		public String name() {
			return first + " " + last;
		}
	}

	public String company = "1";
	public final List<Department> departments = new ArrayList<Department>();
	public final List<Location> locations = new ArrayList<Location>();
	public final Map<Long, Mailbox> mailboxes = new LinkedHashMap<Long, Mailbox>();
	public final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	public long nextId = 10000;

	/** Lines "kind|field|field…"; '#' starts a comment. */
	public static UcData load(Path file) throws IOException {
		UcData d = new UcData();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("company")) {
				d.company = f[1];
			} else if (f[0].equals("department")) {
				Department x = new Department();
				x.id = Long.parseLong(f[1]);
				x.parentId = Long.parseLong(f[2]);
				x.name = f[3];
				d.departments.add(x);
			} else if (f[0].equals("location")) {
				Location x = new Location();
				x.id = Long.parseLong(f[1]);
				x.type = Integer.parseInt(f[2]);
				x.flag = Integer.parseInt(f[3]);
				x.name = f[4];
				d.locations.add(x);
			} else if (f[0].equals("mailbox")) {
				Mailbox m = new Mailbox();
				m.id = Long.parseLong(f[1]);
				m.number = f[2];
				m.first = f[3];
				m.last = f[4];
				m.password = f[5];
				m.departId = Long.parseLong(f[6]);
				m.mustChangePassword = f.length > 7 && f[7].equals("mustchange");
				d.mailboxes.put(m.id, m);
			} else if (f[0].equals("phone")) {
				Phone p = new Phone();
				p.id = Long.parseLong(f[2]);
				p.extType = Integer.parseInt(f[3]);
				p.ext = f[4];
				p.pbx = f[5];
				for (String l : f[6].split(",")) p.locations.add(Long.parseLong(l.trim()));
				d.mailboxes.get(Long.parseLong(f[1])).phones.add(p);
			} else if (f[0].equals("current")) {
				Mailbox m = d.mailboxes.get(Long.parseLong(f[1]));
				d.setLocation(m, Long.parseLong(f[2]));
				m.phoneStatus = Integer.parseInt(f[3]);
			} else if (f[0].equals("group")) {
				Group g = new Group();
				g.id = Long.parseLong(f[1]);
				g.owner = Long.parseLong(f[2]);
				g.number = f[3];
				g.notif = f[4].equals("1");
				g.name = f[5];
				if (f[6].length() > 0) for (String s : f[6].split(",")) g.members.add(Long.parseLong(s.trim()));
				d.groups.put(g.id, g);
			} else if (f[0].equals("call")) {
				CallRecord c = new CallRecord();
				c.id = Long.parseLong(f[2]);
				c.type = Integer.parseInt(f[3]);
				c.number = f[4];
				c.callerId = f[5];
				c.date = f[6];
				c.duration = Long.parseLong(f[7]);
				d.mailboxes.get(Long.parseLong(f[1])).calls.add(c);
			} else if (f[0].equals("position")) {
				d.mailboxes.get(Long.parseLong(f[1])).position = new String[] {f[2], f[3], f[4], f[5]};
			} else if (f[0].equals("voicemail")) {
				d.mailboxes.get(Long.parseLong(f[1])).voicemails = Integer.parseInt(f[2]);
			} else if (f[0].equals("voip")) {
				d.mailboxes.get(Long.parseLong(f[1])).voip = true;
			}
		}
		return d;
	}

	public Location location(long id) {
		for (Location l : locations) if (l.id == id) return l;
		return null;
	}

	public Location defaultLocation() {
		for (Location l : locations) if (l.type == 0) return l;
		return locations.get(0);
	}

	public Phone firstPhone(Mailbox m, long locId) {
		for (Phone p : m.phones) if (p.locations.contains(locId)) return p;
		return null;
	}

	/** Moves a mailbox to a location with its default availability and first phone. */
	public void setLocation(Mailbox m, long locId) {
		Location l = location(locId);
		m.locId = l.id;
		m.available = l.flag;
		Phone p = firstPhone(m, l.id);
		m.extId = p == null ? 0 : p.id;
		m.ext = p == null ? "" : p.ext;
		m.extType = p == null ? 0 : p.extType;
		m.appearUnavail = 0;
		m.filters = 0;
		m.locFollowCurrent = 0;
		m.till = 0;
		m.time = "";
	}

	public Mailbox byNumber(String number) {
		for (Mailbox m : mailboxes.values()) if (m.number.equals(number)) return m;
		return null;
	}

	/** The mailbox whose number or one of whose phones has these digits, or null. */
	public Mailbox byDevice(String num) {
		String dn = digits(num);
		if (dn.length() == 0) return null;
		for (Mailbox m : mailboxes.values()) {
			if (digits(m.number).equals(dn) || digits(m.ext).equals(dn)) return m;
			for (Phone p : m.phones) if (digits(p.ext).equals(dn)) return m;
		}
		return null;
	}

	public static String digits(String s) {
		StringBuilder sb = new StringBuilder();
		if (s != null) for (char c : s.toCharArray()) if (c >= '0' && c <= '9') sb.append(c);
		return sb.toString();
	}

	//----- UCCrypt: the client's password encoding (RC4, key MD5("mhnisshh") with bytes 5.. zeroed, 3 decimal digits per byte)

	private static byte[] rc4(byte[] src) {
		byte[] key;
		try {
			key = MessageDigest.getInstance("MD5").digest("mhnisshh".getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (int i = 5; i < key.length; i++) key[i] = 0;
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + key[i % key.length]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] dst = new byte[src.length];
		for (int pos = 0, i = 0, j = 0; pos < src.length; pos++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			dst[pos] = (byte) (src[pos] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return dst;
	}

	public static String ucmEncode(String plain) {
		StringBuilder sb = new StringBuilder();
		for (byte b : rc4(plain.getBytes(StandardCharsets.US_ASCII))) sb.append(String.format("%03d", b & 0xff));
		return sb.toString();
	}

	public static String ucmDecode(String enc) {
		byte[] b = new byte[enc.length() / 3];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(enc.substring(i * 3, i * 3 + 3));
		return new String(rc4(b), StandardCharsets.ISO_8859_1);
	}
}
