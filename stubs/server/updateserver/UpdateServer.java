package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the game's update server (domain.example, api.example, statistics.example, and
 * spare.example, the spare domain that it names), which can't be had here. It listens for HTTPS on
 * port 443 of this machine (stubs/hosts points those names there) on the JDK's HTTP server, with the
 * key pair that the build makes with keytool and that the test JVM trusts (javax.net.ssl.trustStore),
 * and answers from the files in the folder given to start:
 * <ul>
 * <li>getdomain.php: a dlist whose dmname is spare.example, the spare domain;</li>
 * <li>chksdkupdate.php: an info element for the newest *.apk whose version code (read with Debian's
 * aapt) is above the client's mainver, empty otherwise; a file named "force" makes it forced;</li>
 * <li>picksdkgame.php: a listpack with a glist for each component whose MD5 differs from the
 * client's md5. A component is a file gid-gver-glib.jar, the highest gver the current one; when the
 * client's md5 is that of an older copy, the answer is a patch made by Debian's bsdiff;</li>
 * <li>gensdkuser.php: a new uid on each call;</li>
 * <li>sdkstatistics.php: logs the decoded report;</li>
 * <li>any other path: the file of that name, a Range header answered with 206.</li>
 * </ul>
 * Each request is printed and kept in {@link #requests}.
 */
public final class UpdateServer {
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final Pattern COMPONENT = Pattern.compile("([^-]+)-(\\d+)-(.+)\\.jar");
	private static final AtomicInteger uids = new AtomicInteger(1000);
	private static HttpsServer server;
	private static volatile File folder;

	/** Starts the server once per JVM; a later call answers from another folder. */
	public static synchronized void start(File dir) throws Exception {
		folder = dir;
		requests.clear();
		if (server == null) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			server.createContext("/", UpdateServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "updateserver");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			String range = exchange.getRequestHeaders().getFirst("Range");
			log(host + exchange.getRequestURI() + (range == null ? "" : " " + range));
			String answer;
			switch (path) {
			case "/getdomain.php":
				answer = "<dlist dmname=\"spare.example\"/>";
				break;
			case "/chksdkupdate.php":
				answer = apkUpdate(host, Integer.parseInt(query.getOrDefault("mainver", "0")));
				break;
			case "/picksdkgame.php":
				answer = componentList(host, query.get("md5"));
				break;
			case "/gensdkuser.php":
				answer = "<info uid=\"" + uids.incrementAndGet() + "\"/>";
				break;
			case "/sdkstatistics.php":
				log("report action=" + query.get("action") + " " + new String(
						Base64.getMimeDecoder().decode(query.get("data")), StandardCharsets.UTF_8));
				answer = "ok";
				break;
			default:
				sendFile(exchange, new File(folder, new File(path).getName()), range);
				return;
			}
			send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			log("error " + e);
			send(exchange, 500, new byte[0]);
		}
	}

	private static String apkUpdate(String host, int clientVersion) throws Exception {
		File newest = null;
		int newestVersion = clientVersion;
		for (File apk : files(".apk")) {
			Matcher m = Pattern.compile("versionCode='(\\d+)'").matcher(run("aapt", "dump", "badging", apk.getPath()));
			if (m.find() && Integer.parseInt(m.group(1)) > newestVersion) {
				newest = apk;
				newestVersion = Integer.parseInt(m.group(1));
			}
		}
		if (newest == null) {
			return "";
		}
		return "<info tp=\"apk\" flag=\"" + (new File(folder, "force").exists() ? 1 : 0)
				+ "\" source=\"https://" + host + "/" + newest.getName() + "\" vcode=\"" + newestVersion
				+ "\" vsize=\"" + newest.length() + "\" vmd5=\"" + md5(newest) + "\"/>";
	}

	private static String componentList(String host, String clientMd5) throws Exception {
		Map<String, File> current = new HashMap<>();
		for (File jar : files(".jar")) {
			Matcher m = COMPONENT.matcher(jar.getName());
			if (m.matches()) {
				File known = current.get(m.group(1));
				if (known == null || version(known) < Integer.parseInt(m.group(2))) {
					current.put(m.group(1), jar);
				}
			}
		}
		StringBuilder list = new StringBuilder("<listpack upflag=\"0\">");
		for (File jar : current.values()) {
			Matcher m = COMPONENT.matcher(jar.getName());
			m.matches();
			String newMd5 = md5(jar);
			if (newMd5.equals(clientMd5)) {
				continue;
			}
			File download = jar;
			String oldMd5 = "";
			for (File older : files(".jar")) {
				if (older.getName().startsWith(m.group(1) + "-") && !older.getName().equals(jar.getName()) && md5(older).equals(clientMd5)) {
					download = new File(folder, older.getName() + "-" + m.group(2) + ".patch");
					if (!download.exists()) {
						run("bsdiff", older.getPath(), jar.getPath(), download.getPath());
					}
					oldMd5 = clientMd5;
				}
			}
			list.append("<glist sid=\"1\" gid=\"").append(m.group(1)).append("\" glib=\"").append(m.group(3))
					.append("\" gname=\"").append(m.group(3)).append("\" gpath=\"https://").append(host)
					.append('/').append(download.getName()).append("\" gsize=\"").append(download.length())
					.append("\" gver=\"").append(m.group(2)).append("\" patch=\"").append(download == jar ? 0 : 1)
					.append("\" omd5=\"").append(oldMd5).append("\" nmd5=\"").append(newMd5)
					.append("\" dmd5=\"").append(md5(download))
					.append("\" flag=\"0\" glvl=\"1\" gfup=\"1\" mver=\"1\"/>");
		}
		return list.append("</listpack>").toString();
	}

	private static void sendFile(HttpExchange exchange, File file, String range) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		long length = file.length();
		long from = 0;
		if (range != null && range.startsWith("bytes=")) {
			from = Long.parseLong(range.substring(6, range.indexOf('-')));
			if (from >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		byte[] body = new byte[(int) (length - from)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(from);
			in.readFully(body);
		}
		send(exchange, range != null ? 206 : 200, body);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static List<File> files(String suffix) {
		List<File> found = new ArrayList<>();
		File[] all = folder.listFiles();
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].getName().endsWith(suffix)) {
				found.add(all[i]);
			}
		}
		return found;
	}

	private static int version(File component) {
		Matcher m = COMPONENT.matcher(component.getName());
		m.matches();
		return Integer.parseInt(m.group(2));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static String md5(File file) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			in.transferTo(output);
		}
		if (process.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + ": " + output);
		}
		return output.toString(StandardCharsets.UTF_8.name());
	}

	private static void log(String line) {
		requests.add(line);
		System.out.println("updateserver: " + line);
	}
}
