/*
 * Stand-in for the unified-communications (UC) server, which can't be had here: the HTTPS pages
 * the app fetches from the server's host (SSO sign-in, RefreshToken, user pictures, pre-login
 * banner). Its certificate is made at start with the JDK's keytool. Plain JDK only.
 */
package ucserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ucserver.UcData.Mailbox;

/**
 * Serves four HTTPS paths on the loopback address; if the port is taken, it binds a free one
 * instead. The key pair is made once per JVM by running keytool into a temporary PKCS12 file,
 * which is loaded and then deleted. query merges URL parameters with a POST body, so the sign-in
 * form's fields arrive like query parameters. Sign-in redirects to redirect_uri with the state, a
 * token and a refresh token from UcServer. Otherwise it shows a form. RefreshToken swaps that
 * token for an access token. Pictures are generated PNGs seeded by mailbox id, answered with 304
 * when CachedTime equals the server's start time.
 */
final class UcHttps {

	private static final char[] PASS = "ucserver".toCharArray();
	/** Made once per JVM, so servers started one after another in tests share one certificate. */
	private static KeyStore made;
	/** FileTime header of every picture: the start time, so a cached copy stays valid until a restart. */
	private final long fileTime = System.currentTimeMillis();
	private final UcServer uc;
	private final HttpsServer server;
	private final KeyStore keyStore;

	UcHttps(UcServer uc, int port) throws IOException {
		this.uc = uc;
		try {
			keyStore = makeKeyStore();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, PASS);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer s;
			try {
				s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (BindException e) {
				UcServer.log("https port " + port + " not free (" + e.getMessage() + "), using a free one");
				s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			}
			server = s;
			server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		server.createContext("/ucsso/signin.aspx", this::signIn);
		server.createContext("/ucsso/sso.asmx/RefreshToken", this::refreshToken);
		server.createContext("/ucpict/", this::picture);
		server.createContext("/ucbanner/", this::banner);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	X509Certificate certificate() {
		try {
			return (X509Certificate) keyStore.getCertificate("ucserver");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	SSLContext clientSslContext() {
		try {
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			trust.load(null, null);
			trust.setCertificateEntry("ucserver", certificate());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			return ctx;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized KeyStore makeKeyStore() throws Exception {
		if (made != null) return made;
		Path dir = Files.createTempDirectory("ucserver");
		Path file = dir.resolve("server.p12");
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ucserver", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASS), "-keypass", new String(PASS))
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			ks.load(in, PASS);
		}
		Files.delete(file);
		Files.delete(dir);
		made = ks;
		return ks;
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (ex.getRequestMethod().equals("POST")) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			raw = raw == null ? body : raw + "&" + body;
		}
		if (raw != null) for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Sign-in: mbx (and pwd, if given, must match) picks the mailbox; else a tiny form asks for them. */
	private void signIn(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String state = q.getOrDefault("state", "");
		String redirect = q.getOrDefault("redirect_uri", "ilinkpro://sso");
		String mbx = q.getOrDefault("mbx", "");
		Mailbox m = mbx.length() == 0 ? null : uc.mailboxByNumber(mbx);
		if (m != null && (!q.containsKey("pwd") || m.password.equals(q.get("pwd")))) {
			String refresh = uc.ssoRefreshToken(m.number);
			String token = "T" + Long.toHexString(System.nanoTime());
			ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "state=" + enc(state)
					+ "&token=" + enc(token) + "&refreshToken=" + enc(refresh));
			reply(ex, 302, "text/plain", new byte[0]);
			return;
		}
		String html = "<html><body><h3>Sign in (stand-in UC server)</h3>" + (mbx.length() > 0 ? "<p>Wrong mailbox or password</p>" : "")
				+ "<form method='post' action='/ucsso/signin.aspx'>"
				+ "<input type='hidden' name='state' value='" + state.replace("'", "") + "'>"
				+ "<input type='hidden' name='redirect_uri' value='" + redirect.replace("'", "") + "'>"
				+ "Mailbox <input name='mbx'> Password <input type='password' name='pwd'> <input type='submit' value='Sign in'>"
				+ "</form></body></html>";
		reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private void refreshToken(HttpExchange ex) throws IOException {
		String access = uc.ssoAccessToken(query(ex).getOrDefault("refreshToken", ""));
		String body = access == null ? "<RefreshTokenResult><Success>false</Success></RefreshTokenResult>"
				: "<RefreshTokenResult><Success>true</Success><AccessToken>" + access + "</AccessToken></RefreshTokenResult>";
		reply(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** ?MbxId=…&Entity=Mailbox|Contact&EntityId=…&Size=…[&CachedTime=…]: a generated PNG for a mailbox, 404 otherwise. */
	private void picture(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Mailbox m = null;
		try {
			if ("Mailbox".equals(q.get("Entity"))) m = uc.mailbox(Long.parseLong(q.getOrDefault("EntityId", "")));
		} catch (NumberFormatException e) { /* no such mailbox */ }
		if (m == null) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		if (String.valueOf(fileTime).equals(q.get("CachedTime"))) {
			reply(ex, 304, "text/plain", new byte[0]);
			return;
		}
		int size = 64;
		try {
			size = Math.max(8, Math.min(256, Integer.parseInt(q.getOrDefault("Size", "64"))));
		} catch (NumberFormatException e) { /* default size */ }
		ex.getResponseHeaders().set("FileTime", String.valueOf(fileTime));
		reply(ex, 200, "image/png", png(size, (int) (m.id * 2654435761L)));
	}

	private void banner(HttpExchange ex) throws IOException {
		String html = "<html><body><h3>Stand-in UC server</h3><p>Pre-login banner: this server is a local stand-in.</p></body></html>";
		reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** A size×size RGB PNG: a colour from seed with a lighter diagonal band. */
	static byte[] png(int size, int seed) throws IOException {
		int r = 64 + (seed & 0x7f), g = 64 + ((seed >> 8) & 0x7f), b = 64 + ((seed >> 16) & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				boolean band = Math.abs(x - y) < size / 6;
				raw.write(band ? 255 - r / 2 : r);
				raw.write(band ? 255 - g / 2 : g);
				raw.write(band ? 255 - b / 2 : b);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int32(ihdr, size);
		int32(ihdr, size);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		o.write(v >>> 24);
		o.write(v >>> 16);
		o.write(v >>> 8);
		o.write(v);
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}
}
