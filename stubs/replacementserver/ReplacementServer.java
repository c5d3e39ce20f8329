/*
 * Replacement of the sync server, for running the app's sync jobs on this machine. It is written from the client's
 * side of the protocol (notes/server.md) and shares no code with the app. TCP on 127.0.0.1 for devices, HTTP for the
 * version check and the registration and About pages. Folders: projects/*.ppc are offered and pushed; uploaded
 * sessions are stored as sessions/<unique>-<guid>.session; sessions/outbox/<unique>-*.session are pushed to devices
 * and moved to sessions/delivered/ once a device acknowledges them.
 */
package replacementserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReplacementServer {
	static final String USAGE = "options: --port 2001 --http-port 2080 --password '' --encryption 1 --projects DIR"
		+ " --sessions DIR --language FILE --version 1.0.9.50 --upgrade-date EPOCH_SECONDS --batch 0 --compress 0"
		+ " --scheme mda --register /register --about /about";
	static final Charset UTF16 = StandardCharsets.UTF_16LE;
	static final int PPCC = 0x43435050, BATCH_LIMIT = 1000000;

	private final Map<String, String> options = new HashMap<String, String>();
	private final List<Device> devices = new CopyOnWriteArrayList<Device>();
	private final AtomicInteger units = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private ServerSocket listener;
	private HttpServer http;

	public ReplacementServer(String... args) {
		String[] defaults = { "port", "2001", "http-port", "2080", "password", "", "encryption", "1", "projects", "projects",
			"sessions", "sessions", "language", "", "version", "1.0.9.50",
			"upgrade-date", "" + (System.currentTimeMillis() / 1000 + 7 * 86400), "batch", "0", "compress", "0",
			"scheme", "mda", "register", "/register", "about", "/about" };
		for (int i = 0; i < defaults.length; i += 2)
			options.put(defaults[i], defaults[i + 1]);
		for (int i = 0; i < args.length; i += 2) {
			if (i + 1 == args.length || !args[i].startsWith("--") || !options.containsKey(args[i].substring(2)))
				throw new IllegalArgumentException(USAGE);
			options.put(args[i].substring(2), args[i + 1]);
		}
	}

	public void start() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		listener = new ServerSocket(Integer.parseInt(opt("port")), 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(opt("http-port"))), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				onHttp(exchange);
			}
		});
		// The HTTP dispatcher thread takes its daemon flag from the thread that starts it.
		daemon(new Runnable() {
			public void run() {
				http.start();
			}
		}).join();
		daemon(new Runnable() {
			public void run() {
				while (!listener.isClosed())
					try {
						daemon(new Device(listener.accept()));
					} catch (IOException e) {
						if (!listener.isClosed())
							log("accept failed: " + e);
					}
			}
		});
	}

	public void stop() throws IOException {
		listener.close();
		http.stop(0);
		for (Device device : devices)
			device.close();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** Sends the project file from the projects folder to every connected device (0E, or 6E with --compress 1). */
	public void pushProject(String fileName) throws IOException {
		File file = new File(opt("projects"), fileName);
		broadcast(projectPacket(fileName, header(Files.readAllBytes(file.toPath()))[0], file), null);
	}

	public void requestProjectList() {
		broadcast(new byte[] { 0x46 }, null);
	}

	public void removeProject(String fileName, int unique) {
		broadcast(new Out().u8(0xAC).pstr(fileName).i32(unique).toByteArray(), null);
	}

	public void removeAllProjects() {
		broadcast(new byte[] { 0x4A }, null);
	}

	public static void main(String[] args) throws Exception {
		ReplacementServer server = new ReplacementServer(args);
		server.start();
		log("devices on 127.0.0.1:" + server.getPort() + ", HTTP on 127.0.0.1:" + server.getHttpPort()
			+ "; commands: push <file>, remove <file> <unique>, remove-all, list, quit");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null; ) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].equals("quit")) {
					server.stop();
					return;
				} else if (words[0].equals("push"))
					server.pushProject(words[1]);
				else if (words[0].equals("remove"))
					server.removeProject(words[1], Integer.parseInt(words[2]));
				else if (words[0].equals("remove-all"))
					server.removeAllProjects();
				else if (words[0].equals("list"))
					server.requestProjectList();
				else if (!words[0].isEmpty())
					log("unknown command: " + line);
			} catch (Exception e) {
				log(line + ": " + e);
			}
		}
		// No console (e.g. started in the background): serve until killed.
		Thread.currentThread().join();
	}

	private String opt(String name) {
		return options.get(name);
	}

	private boolean flag(String name) {
		return !"0".equals(opt(name));
	}

	private File dir(String option, String sub) {
		File dir = new File(opt(option), sub);
		dir.mkdirs();
		return dir;
	}

	private static void log(String message) {
		System.out.println("[replacementserver] " + message);
	}

	private static Thread daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "replacementserver");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void broadcast(byte[] packet, Device except) {
		for (Device device : devices)
			if (device != except)
				try {
					device.send(packet);
				} catch (IOException e) {
					log(device.unit + ": " + e);
				}
	}

	private void onHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), type = "text/html; charset=utf-8", body;
		if (path.equals("/api/v1/versions/latest")) {
			String[] v = opt("version").split("\\.");
			body = String.format("{\"status\":\"success\",\"result\":{\"major\":%d,\"minor\":%d,\"patch\":%d,\"build\":%d,"
				+ "\"upgrade_date\":%d}}", Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]),
				Integer.parseInt(v[3]), Long.parseLong(opt("upgrade-date")));
			type = "application/json";
		} else if (path.equals(opt("register"))) {
			String link = opt("scheme") + "://configure?server_address="
				+ encode(exchange.getLocalAddress().getAddress().getHostAddress()) + "&server_port=" + getPort()
				+ "&server_password=" + encode(opt("password")) + "&unit_id=" + encode("Unit-" + units.incrementAndGet())
				+ "&encryption=" + (flag("encryption") ? 1 : 0);
			body = "<html><body><h1>Register this device</h1><p><a id=\"register\" href=\"" + link.replace("&", "&amp;")
				+ "\">Register</a></p></body></html>";
		} else if (path.equals(opt("about"))) {
			body = "<html><body><h1>About</h1><p>Replacement sync server on this machine.</p></body></html>";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	/** {unique, revision} from a .ppc header. */
	static int[] header(byte[] ppc) {
		In in = new In(ppc);
		if (!in.cstr().equals("CreativeAudit"))
			throw new IllegalArgumentException("not a project file");
		int version = in.i32(), unique = in.i32();
		for (int i = version >= 9 ? 6 : 5; i > 0; i--)
			in.cstr();
		for (int i = 0; i < 2; i++)
			if (in.i32() == 0x8000000A)
				in.bytes(8);
		return new int[] { unique, version >= 16 ? in.i32() : 0 };
	}

	/** The projects-folder file with the highest revision for that unique, or null. */
	private File project(int unique) {
		File best = null;
		int revision = Integer.MIN_VALUE;
		for (File file : files(dir("projects", "."), "", ".ppc"))
			try {
				int[] header = header(Files.readAllBytes(file.toPath()));
				if (header[0] == unique && header[1] > revision) {
					best = file;
					revision = header[1];
				}
			} catch (Exception e) {
				log("skipping " + file + ": " + e);
			}
		return best;
	}

	private byte[] projectPacket(String name, int unique, File file) throws IOException {
		boolean gzip = flag("compress");
		Out out = new Out().u8(gzip ? 0x6E : 0x0E).pstr(name).i32(unique).u16(file == null ? 7 : 0);
		if (file != null) {
			byte[] ppc = Files.readAllBytes(file.toPath());
			if (gzip) {
				GZIPOutputStream zip = new GZIPOutputStream(out);
				zip.write(ppc);
				zip.finish();
			} else
				out.bytes(ppc);
		}
		return out.toByteArray();
	}

	private static List<File> files(File dir, String prefix, String suffix) {
		List<File> list = new ArrayList<File>();
		File[] all = dir.listFiles();
		if (all != null)
			for (File file : all)
				if (file.isFile() && file.getName().startsWith(prefix) && file.getName().endsWith(suffix))
					list.add(file);
		Collections.sort(list);
		return list;
	}

	static String guid(byte[] bytes, int offset) {
		In in = new In(bytes);
		in.position = offset;
		long high = ((long) in.i32() << 32) | ((long) in.u16() << 16) | in.u16();
		return new UUID(high, ByteBuffer.wrap(bytes, offset + 8, 8).getLong()).toString();
	}

	/** One connected device, handled sequentially on its own thread. */
	private class Device implements Runnable {
		final Socket socket;
		String unit = "(connecting)";
		DataInputStream in;
		OutputStream out;
		Cipher encrypter, decrypter;

		Device(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = socket.getOutputStream();
				if (handshake()) {
					devices.add(this);
					while (true)
						onPacket(receive());
				}
			} catch (Exception e) {
				log(unit + " disconnected: " + e);
			} finally {
				devices.remove(this);
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		boolean handshake() throws Exception {
			In connect = new In(frame(2));
			connect.u16();
			unit = connect.pstr();
			log(unit + " connecting: " + connect.pstr());
			boolean encrypt = flag("encryption");
			String password = opt("password");
			byte[] secret = new byte[32], nonce = secret, expected;
			random.nextBytes(secret);
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			if (encrypt) {
				int half = password.length() / 2;
				byte[] key = Arrays.copyOf(sha.digest(password.substring(0, half).getBytes(UTF16)), 32);
				System.arraycopy(sha.digest(password.substring(half).getBytes(UTF16)), 0, key, 16, 16);
				nonce = aes(Cipher.ENCRYPT_MODE, key).doFinal(secret);
				expected = sha.digest(secret);
			} else {
				byte[] hash = sha.digest(password.getBytes(UTF16));
				sha.update(nonce);
				expected = sha.digest(hash);
			}
			frame(6, new Out().u8(encrypt ? 1 : 0).bytes(nonce));
			if (!MessageDigest.isEqual(expected, frame(7))) {
				log(unit + " gave a wrong password response");
				frame(3, new Out().u16(2));
				return false;
			}
			byte[] ini = language();
			frame(3, new Out().u16(0).u16(0).i32(ini == null ? 0 : crc(ini)));
			if (encrypt) {
				encrypter = aes(Cipher.ENCRYPT_MODE, secret);
				decrypter = aes(Cipher.DECRYPT_MODE, secret);
			}
			log(unit + " connected" + (encrypt ? " (encrypted)" : ""));
			return true;
		}

		Cipher aes(int mode, byte[] key) throws Exception {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher;
		}

		byte[] frame(int type) throws IOException {
			byte[] head = new byte[12];
			in.readFully(head);
			In header = new In(head);
			if (header.i32() != PPCC || header.i32() != type)
				throw new IOException("expected handshake packet " + type);
			int length = header.i32();
			if (length < 0 || length > 1048576)
				throw new IOException("handshake packet too large");
			byte[] payload = new byte[length];
			in.readFully(payload);
			return payload;
		}

		void frame(int type, Out payload) throws IOException {
			Out packet = new Out().i32(PPCC).i32(type).i32(payload.size());
			payload.writeTo(packet);
			packet.writeTo(out);
			out.flush();
		}

		byte[] receive() throws IOException {
			byte[] body = new byte[Integer.reverseBytes(in.readInt())];
			in.readFully(body);
			if (decrypter == null)
				return body;
			byte[] plain = decrypter.update(body);
			return Arrays.copyOfRange(plain, 1, plain.length - plain[0]);
		}

		synchronized void send(byte[] payload) throws IOException {
			if (encrypter != null) {
				byte[] body = new byte[(payload.length + 16) & -16];
				random.nextBytes(body);
				body[0] = (byte) (body.length - payload.length - 1);
				System.arraycopy(payload, 0, body, 1, payload.length);
				payload = encrypter.update(body);
			}
			Out packet = new Out().i32(payload.length).bytes(payload);
			packet.writeTo(out);
			out.flush();
		}

		void onPacket(byte[] packet) throws Exception {
			In in = new In(packet);
			int code = in.u8();
			switch (code) {
			case 0x00:
				send(new byte[] { 0x01 });
				break;
			case 0x01:
				break;
			case 0x0B:
				checkProject(in.pstr(), in.i32(), in.i32());
				break;
			case 0x0D: {
				String name = in.pstr();
				int unique = in.i32();
				send(projectPacket(name, unique, project(unique)));
				break;
			}
			case 0x0F:
				log(unit + " installed project " + in.pstr() + " (" + in.i32() + "), result " + in.u16());
				break;
			case 0x15: {
				String name = in.pstr();
				int unique = in.i32();
				send(new Out().u8(0x16).pstr(name).i32(unique).u16(0).bytes(store(unique, in.rest())).toByteArray());
				break;
			}
			case 0x6B: {
				int count = in.i32();
				String name = in.pstr();
				int unique = in.i32();
				Out reply = new Out().u8(0x6C).cstr(name).i32(unique).u16(0).i32(count);
				for (int i = 0; i < count; i++)
					reply.bytes(store(unique, in.bytes(in.i32())));
				send(reply.toByteArray());
				break;
			}
			case 0x20:
				if (in.position < packet.length)
					pushSessions(in.pstr(), in.i32());
				break;
			case 0x18: {
				String name = in.pstr();
				int unique = in.i32(), error = in.u16();
				if (error == 0)
					delivered(unique, in.bytes(16));
				else
					log(unit + " refused a session of " + name + ": error " + error);
				break;
			}
			case 0x69: {
				int count = in.i32();
				String name = in.pstr();
				int unique = in.i32();
				log(unit + " answered a session batch of " + name + ": error " + in.u16());
				for (int i = 0; i < count; i++)
					if (in.u16() == 0)
						delivered(unique, in.bytes(16));
					else
						log(unit + " refused session " + guid(in.bytes(16), 0));
				break;
			}
			case 0x29:
				log(unit + " sent a telegram for " + in.pstr() + ", relayed to the other devices");
				packet[0] = 0x2A;
				broadcast(packet, this);
				break;
			case 0x47: {
				StringBuilder list = new StringBuilder();
				for (int i = in.i32(); i > 0; i--)
					list.append(' ').append(in.pstr()).append(" (").append(in.i32()).append(')');
				log(unit + " projects:" + list);
				break;
			}
			case 0xAD:
				log(unit + " removed project " + in.pstr() + " (" + in.i32() + "): " + in.pstr() + ", " + in.i32());
				break;
			case 0x4B:
				log(unit + " removed all projects");
				break;
			case 0x51: {
				byte[] ini = language();
				send(ini == null ? new Out().u8(0x52).u16(7).toByteArray()
					: new Out().u8(0x52).u16(0).i32(crc(ini)).bytes(ini).toByteArray());
				break;
			}
			case 0x67:
				refuseLicence(in);
				break;
			default:
				log(unit + " sent packet " + code + (code == 0x63 ? " (unknown command " + in.u8() + ")" : ""));
			}
		}

		/** Every licence request is refused: S2C_LICENSE_RESPONSE (104) followed by u16 error 8 (LICENSE), nothing else. */
		void refuseLicence(In request) throws IOException {
			log(unit + " asked for a licence (" + request.pstr() + ", " + request.pstr() + "): refused");
			send(new Out().u8(104).u16(8).toByteArray());
		}

		void checkProject(String name, int unique, int revision) throws IOException {
			File file = project(unique);
			int held = file == null ? Integer.MIN_VALUE : header(Files.readAllBytes(file.toPath()))[1];
			int error = held > revision ? 6 : 0;
			log(unit + " checks " + name + " (" + unique + ") revision " + revision + ": " + (error == 6 ? "OUTDATED" : "SUCCESS"));
			Out reply = new Out().u8(0x0C).pstr(name).i32(unique).u16(error).i32(0);
			if (flag("batch"))
				reply.u16(1).i32(BATCH_LIMIT);
			send(reply.toByteArray());
		}

		byte[] store(int unique, byte[] blob) throws IOException {
			byte[] guid = Arrays.copyOfRange(blob, 4, 20);
			String name = unique + "-" + guid(guid, 0) + ".session";
			Files.write(new File(dir("sessions", "."), name).toPath(), blob);
			log(unit + " uploaded " + name);
			return guid;
		}

		void pushSessions(String name, int unique) throws IOException {
			List<File> files = files(dir("sessions", "outbox"), unique + "-", ".session");
			if (flag("batch") && !files.isEmpty()) {
				Out batch = new Out().u8(0x6A).i32(files.size()).cstr(name).i32(unique);
				for (File file : files) {
					byte[] blob = Files.readAllBytes(file.toPath());
					batch.bytes(Arrays.copyOfRange(blob, 4, 20)).i32(blob.length).bytes(blob);
				}
				send(batch.toByteArray());
			} else
				for (File file : files)
					send(new Out().u8(0x17).pstr(name).i32(unique).bytes(Files.readAllBytes(file.toPath())).toByteArray());
			log("pushed " + files.size() + " session(s) of " + name + " to " + unit);
			send(new Out().u8(0x21).pstr(name).i32(unique).toByteArray());
		}

		void delivered(int unique, byte[] guid) throws IOException {
			for (File file : files(dir("sessions", "outbox"), unique + "-", ".session"))
				if (Arrays.equals(Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 4, 20), guid)) {
					Files.move(file.toPath(), new File(dir("sessions", "delivered"), file.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
					log("delivered " + file.getName() + " to " + unit);
				}
		}
	}

	private byte[] language() throws IOException {
		return opt("language").isEmpty() ? null : Files.readAllBytes(new File(opt("language")).toPath());
	}

	private static int crc(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return (int) crc.getValue();
	}

	/** Little-endian reader over one packet. */
	static class In {
		final byte[] bytes;
		int position;

		In(byte[] bytes) {
			this.bytes = bytes;
		}

		int u8() {
			return bytes[position++] & 0xff;
		}

		int u16() {
			return u8() | u8() << 8;
		}

		int i32() {
			return u16() | u16() << 16;
		}

		byte[] bytes(int count) {
			if (count < 0 || position + count > bytes.length)
				throw new IndexOutOfBoundsException("packet too short");
			position += count;
			return Arrays.copyOfRange(bytes, position - count, position);
		}

		byte[] rest() {
			return bytes(bytes.length - position);
		}

		private int count(int count) {
			if (count == 255)
				count = u16();
			return count == 0xffff ? i32() : count;
		}

		String pstr() {
			return new String(bytes(2 * count(u8())), UTF16);
		}

		/** MFC CString: wide (FF FE FF + count) or 8-bit. */
		String cstr() {
			int count = u8();
			if (count == 255 && (count = u16()) == 0xfffe)
				return pstr();
			return new String(bytes(count == 0xffff ? i32() : count), StandardCharsets.ISO_8859_1);
		}
	}

	/** Little-endian writer. */
	static class Out extends ByteArrayOutputStream {
		Out u8(int value) {
			write(value);
			return this;
		}

		Out u16(int value) {
			return u8(value).u8(value >> 8);
		}

		Out i32(int value) {
			return u16(value).u16(value >> 16);
		}

		Out bytes(byte[] value) {
			write(value, 0, value.length);
			return this;
		}

		Out pstr(String value) {
			byte[] chars = value.getBytes(UTF16);
			int count = chars.length / 2;
			if (count < 255)
				u8(count);
			else if (count < 0xffff)
				u8(255).u16(count);
			else
				u8(255).u16(0xffff).i32(count);
			return bytes(chars);
		}

		Out cstr(String value) {
			return u8(255).u16(0xfffe).pstr(value);
		}
	}
}
