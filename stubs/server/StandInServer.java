/*
 * Stand-in for the app's servers (www.speedcam-updates.example, www.camdata.example) and for Google's
 * static map service, which can't be had here. It runs in the test JVM on 127.0.0.1, port 443 (TLS with
 * stubs/keystore.p12) and port 80; stubs/hosts points the names at it. State is in memory. Billing and
 * sign-in are stand-ins: nothing here makes a device paid, and accounts come from stubs/users.txt.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	/** The first data line of stubs/cameras.txt: version|date. */
	public static String version, date;
	/** Camera lines as the import reads them. */
	public static final List<String> cameras = new ArrayList<>();
	public static final Set<String> registered = ConcurrentHashMap.newKeySet();
	/** Serials with a subscription; nothing in the stand-in adds one. */
	public static final Set<String> paid = ConcurrentHashMap.newKeySet();
	/** Serial to the user it is linked to. */
	public static final Map<String, String> linked = new ConcurrentHashMap<>();
	static final Map<String, String> users = new HashMap<>();
	static final List<String> tips = new ArrayList<>();
	static final AtomicInteger nextTip = new AtomicInteger();
	static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		for (String line : dataLines("stubs/cameras.txt")) {
			if (version == null) {
				version = line.split("\\|")[0];
				date = line.split("\\|")[1];
			} else
				cameras.add(line);
		}
		for (String line : dataLines("stubs/users.txt"))
			users.put(line.split(":")[0], line.split(":")[1]);
		tips.addAll(dataLines("stubs/tips.txt"));

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/keystore.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		serve(tls.getServerSocketFactory().createServerSocket(443, 50, loopback));
		serve(new ServerSocket(80, 50, loopback));
		started = true;
	}

	/** A plain HTTP/1.1 loop, one request a connection: the JDK's own server refuses the raw '|' the app sends. */
	static void serve(ServerSocket socket) {
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket client = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
					String target = in.readLine().split(" ")[1];
					for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
						;
					int mark = target.indexOf('?');
					Map<String, String> query = query(mark < 0 ? "" : target.substring(mark + 1));
					String path = mark < 0 ? target : target.substring(0, mark);
					Object[] answer = path.equals("/testcameras.php") ? camData(query)
							: path.equals("/maps/api/staticmap") ? staticMap(query) : null;
					OutputStream out = client.getOutputStream();
					byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
					out.write(((answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: "
							+ (answer == null ? "text/plain" : answer[0]) + "\r\nContent-Length: " + body.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(body);
					out.flush();
				} catch (Exception e) {
					// a client that went away; serve the next one
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	static List<String> dataLines(String file) throws IOException {
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(file)));
		lines.removeIf(line -> line.startsWith("#") || line.isBlank());
		return lines;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	/** Content type and body of the answer. */
	static Object[] camData(Map<String, String> q) throws IOException {
		String serial = q.getOrDefault("Serial", "");
		String user = linked.getOrDefault(serial, "No");
		String answer;
		switch (q.getOrDefault("op", "")) {
			case "scStatus":
				answer = "SUCCESS|" + version + "|" + date + "|1|" + cameras.size() + "|0";
				break;
			case "scTip":
				int n = nextTip.getAndIncrement() % tips.size();
				answer = "SUCCESS|" + (n + 1) + "|" + tips.get(n);
				break;
			case "scValidate":
				answer = !registered.contains(serial) ? "FAIL|1002|Device not registered"
						: paid.contains(serial) ? "SUCCESS|1000|Subscription active|" + user
						: "FAIL|1001|No active subscription|" + user;
				break;
			case "scRegister":
				registered.add(serial);
				answer = "<html><body><h2>CamData</h2><p>Device " + serial + " is registered.</p></body></html>";
				break;
			case "scSubscribe":
				answer = "<html><body><h2>CamData</h2><p>Subscriptions are not sold here.</p></body></html>";
				break;
			case "scSetUserDetails":
				String name = q.getOrDefault("Username", "");
				if (!name.isEmpty() && q.getOrDefault("Password", "").equals(users.get(name))) {
					linked.put(serial, name);
					answer = "SUCCESS|1000|Device linked to " + name;
				} else
					answer = "FAIL|1004|Wrong user name or password";
				break;
			case "scDatabaseDownload":
				if (!paid.contains(serial)) {
					answer = "FAIL|1001|No active subscription";
					break;
				}
				ByteArrayOutputStream zip = new ByteArrayOutputStream();
				try (ZipOutputStream out = new ZipOutputStream(zip)) {
					// Stored as it is: the app reads any answer under 1000 bytes as text
					out.setLevel(Deflater.NO_COMPRESSION);
					out.putNextEntry(new ZipEntry("cameras.txt"));
					out.write(String.join("\n", cameras).getBytes(StandardCharsets.UTF_8));
				}
				return new Object[] {"application/zip", zip.toByteArray()};
			default:
				answer = "FAIL|1000|Unknown operation";
		}
		return new Object[] {answer.startsWith("<") ? "text/html" : "text/plain", answer.getBytes(StandardCharsets.UTF_8)};
	}

	/** A plain map tile of the asked size, with a dot in the middle when markers are given. */
	static Object[] staticMap(Map<String, String> q) throws IOException {
		String[] size = q.getOrDefault("size", "121x121").split("x");
		int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE8E4D8));
		g.fillRect(0, 0, width, height);
		if (q.containsKey("markers")) {
			g.setColor(Color.BLUE);
			g.fillOval(width / 2 - 5, height / 2 - 5, 10, 10);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Object[] {"image/png", png.toByteArray()};
	}
}
