/*
 * Keeps one TCP session to a server on a background thread: it connects, runs a handshake, then
 * reads length-prefixed packets until close. The handshake exchanges framed packets that carry a
 * "PPCC" magic, a type and a length. It answers pings and a challenge, and can switch both
 * directions to AES-CBC with a key decrypted from the server's nonce. After the handshake, frames
 * are a 4-byte little-endian length plus a body, and are encrypted and padded when the server
 * asked for encryption. Results reach the Listener through a Handler, on the thread that built the
 * connection, as connected, failed, lost, error, packet and language-file events. send may be
 * called from other threads.
 */
package com.quanolix.android;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import com.garlaria.client.BaseContentLicensing;
import com.garlaria.client.ContentLicensing;
import com.quanolix.android.notifications.ServerConnectionFailedNotification;
import com.quanolix.android.notifications.ServerHandshakeFailedNotification;
import com.quanolix.android.notifications.ServerHandshakeSuccessfulNotification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerConnection implements Runnable {
	/**
	 * A view of one decoded packet body: offset and length skip the padding byte and the trailing
	 * padding of a decrypted frame.
	 */
	public static class PacketBytes {
		byte[] data;
		int	offset;
		int length;

		PacketBytes(byte[] data, int offset, int length) {
			this.data = data;
			this.offset = offset;
			this.length = length;
		}

		public MFCInputStream getMFCInputStream() {
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
			return new MFCInputStream(bais);
		}
	}

	/**
	 * Marks a failure already reported through NOTIFY_CONNECTION_ERROR, so run does not also
	 * report it as a lost connection.
	 */
	private class ErrorException extends Exception {
		private static final long serialVersionUID = -8085233768389701510L;
	}

	/**
	 * Caps the handshake packet size, and is the first buffer size for a post-handshake packet.
	 */
	final int				MAX_HANDSHAKE_PACKET_SIZE = 1048576;

	private final Thread	thread;
	/**
	 * Set once by close. The worker checks it after every blocking read, so a read cut short by
	 * close ends quietly with no listener event.
	 */
	private volatile boolean shutdown;

	private final Listener	listener;
	private final String	hostname;
	private final int		port;
	private final String	unitID;
	private final String	password;
	private final boolean	encrypt;
	private final Socket	socket;
	private OutputStream	transmit;
	private InputStream		receive;
	private long			lastIn;
	private long			lastOut;
	// Encryption stuff
	private Cipher			encrypter;
	private Cipher			decrypter;
	private Random			random;
	// Event dispatcher
	private EventHandler	handler;

	/**
	 * Created in the constructor, so the listener callbacks run on the constructing thread's
	 * Looper. The weak reference lets queued messages outlive a dropped connection without keeping
	 * it reachable.
	 */
	private static class EventHandler extends Handler {
		static final int NOTIFY_CONNECTION_FAILED = 1;
		static final int NOTIFY_CONNECTION_LOST = 2;
		static final int NOTIFY_CONNECTION_ERROR = 3;
		static final int NOTIFY_CONNECTED = 4;
		static final int NOTIFY_PACKET_RECEIVED = 5;
		public static final int NOTIFY_NEW_LANGUAGE_FILE = 6;

		WeakReference<ServerConnection> reference;

		EventHandler(ServerConnection connection) {
			reference = new WeakReference<ServerConnection>(connection);
		}

		@Override
		public void handleMessage(Message msg) {
			ServerConnection connection = reference.get();
			if (connection != null) {
				switch (msg.what) {
				case NOTIFY_CONNECTION_FAILED:
					connection.listener.onConnectionFailed((String) msg.obj);
					break;
				case NOTIFY_CONNECTION_LOST:
					connection.listener.onConnectionLost((String) msg.obj);
					break;
				case NOTIFY_CONNECTION_ERROR:
					connection.listener.onConnectionError(msg.arg1, (String) msg.obj);
					break;
				case NOTIFY_CONNECTED:
					connection.listener.onConnected();
					break;
				case NOTIFY_PACKET_RECEIVED:
					try {
						connection.listener.onPacket((PacketBytes) msg.obj, connection);
					} catch (Exception e) {
						Log.e("mds", "Exception occurred receiving packet:", e);
					}
					break;
				case NOTIFY_NEW_LANGUAGE_FILE:
					connection.listener.promptUserToDownloadNewLanguageFile();
					break;
				}
			}
		}
	}

	public interface Listener {
		public abstract void onConnected();

		public abstract void onConnectionFailed(String reason);

		public abstract void onConnectionLost(String reason);

		public abstract void onConnectionError(int error, String reason);

		public abstract void onPacket(PacketBytes packet, ServerConnection connection) throws Exception;

		public abstract void promptUserToDownloadNewLanguageFile();
	}

	/**
	 * The password is stored in shared preferences for the license check before the worker thread
	 * starts. The thread starts inside the constructor, so every field the thread reads is
	 * assigned before start.
	 */
	public ServerConnection(Listener listener, String hostname, int port,
		String unitID, String password, boolean encrypt) {
		SharedPreferences.Editor e;

		this.listener	= listener;
		this.hostname	= hostname;
		this.port		= port;
		this.unitID		= unitID;
		this.password	= password;
		this.encrypt	= encrypt;

		// The license checking uses this password.
		e = Application.instance().getSharedPreferences().edit();
		e.putString(ContentLicensing.PREFERENCES_KEY_SERVER_PASSWORD, password);
		e.commit();

		this.handler	= new EventHandler(this);
		this.socket		= new Socket();
		this.shutdown	= false;
		this.lastIn		= this.lastOut = SystemClock.elapsedRealtime();

		this.thread		= new Thread(this);
		this.thread.setPriority(Thread.MAX_PRIORITY - 2);
		this.thread.start();

		// Disable the network-on-a-UI-thread checking.
		StrictMode.setThreadPolicy(
			new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	/**
	 * Safe to call more than once: the synchronized flag lets only the first call proceed.
	 * Shutting down input and closing the socket unblock the worker's read, and the join loop
	 * retries after interrupts until the worker has fully exited. Only then are the streams
	 * closed.
	 */
	public void close() {
		synchronized (this) {
			if (shutdown)
				return;

			shutdown = true;
		}

		try {
			// Shut down the input first so a blocked read returns, then close.
			socket.shutdownInput();
		} catch (Exception e) {
		}

		try {
			socket.close();
		} catch (Exception e) {
		}

		thread.interrupt();

		while (true)
			try {
				thread.join();
				break;
			} catch (InterruptedException e) {
			}

		try {
			if (transmit != null)
				transmit.close();
		} catch (Exception e) {
		}

		try {
			if (receive != null)
				receive.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized so frames from different callers never interleave, and so the CBC cipher state
	 * advances in the same order the bytes are written. Write failures are logged and not passed
	 * to the caller.
	 */
	public synchronized void send(byte[] data) {
		try {
			if (encrypter != null) {
				// Rounds 1 + length up to a multiple of 16. For 20 bytes: size = (21 + 15) & -16 =
				// 32 and pad = 32 - 20 - 1 = 11, so the frame is [11][20 data bytes][11 random
				// bytes].
				int size = ((data.length + 1) + 0xf) & -16;
				int pad = size - data.length - 1;
				byte[] temp = new byte[size];

				temp[0] = (byte) pad;
				System.arraycopy(data, 0, temp, 1, data.length);

				for (int i = 1 + data.length; i < temp.length; ++i)
					temp[i] = (byte) random.nextInt(256);

				// update, not doFinal, keeps the CBC chain running across frames, so the peer must
				// decrypt the frames in the order they were sent.
				data = encrypter.update(temp);
			}

			// The length is written little-endian and counts the encrypted bytes when encryption
			// is on.
			transmit.write((data.length >> 0) & 0xff);
			transmit.write((data.length >> 8) & 0xff);
			transmit.write((data.length >> 16) & 0xff);
			transmit.write((data.length >> 24) & 0xff);
			transmit.write(data);
			transmit.flush();
			lastOut = SystemClock.elapsedRealtime();

		} catch (Exception e) {
			Log.e("Connection::send", e.getLocalizedMessage());
		}
	}

	// this method returns the time since the last communication to the server
	public synchronized long timeSinceLastIn() {
		return SystemClock.elapsedRealtime() - lastIn;
	}

	public synchronized long timeSinceLastOut() {
		return SystemClock.elapsedRealtime() - lastOut;
	}

	/*
	 * ServerConnection threaded routines.
	 */

	public void run() {
		try {
			// Connects with a 15-second timeout. A failure raised because close already ran is
			// ignored rather than reported.
			socket.connect(new InetSocketAddress(hostname, port), 15000);
			transmit = socket.getOutputStream();
			receive = socket.getInputStream();
		} catch (final Exception e) {
			synchronized (this) {
				if (shutdown)
					return;
			}
			ProjectListActivity instance = ProjectListActivity.getInstance();
			if (instance != null) {
				instance.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Send the notification.
						LocalNotifications.postNotification(new ServerConnectionFailedNotification());
					}
				});
			}

			handler.sendMessage(handler.obtainMessage(EventHandler.NOTIFY_CONNECTION_FAILED, e.getMessage()));
			return;
		}

		// The three phases must run in this order: the handshake reads replies to the connect
		// request, and packet reading needs the ciphers the handshake sets up.
		try {
			sendConnectionRequest();
			processHandshake();
			processPackets();
		} catch (Exception e) {
			synchronized (this) {
				if (shutdown)
					return;
			}

			try {
				socket.close();
			} catch (Exception ce) { }

			// ErrorException failures were already sent as NOTIFY_CONNECTION_ERROR by throwError.
			if (!(e instanceof ErrorException))
				handler.sendMessage(handler.obtainMessage(EventHandler.NOTIFY_CONNECTION_LOST, e.getMessage()));
		}
	}

	private void throwError(String reason) throws ErrorException {
		throwError(0, reason);
	}

	/**
	 * Posts the error to the listener first and then throws, so the caller unwinds out of run.
	 */
	private void throwError(int error, String reason) throws ErrorException {
		handler.sendMessage(handler.obtainMessage(EventHandler.NOTIFY_CONNECTION_ERROR, error, 0, reason));
		throw new ErrorException();
	}

	/**
	 * Reads framed packets until onHandshakePacket returns true. A shutdown, end of stream or bad
	 * frame throws, and every failure also posts a handshake-failed notification before being
	 * rethrown.
	 */
	private void processHandshake() throws Exception {
		try {
			int n, 
				type,
				length;
			byte[] data;

			while (!shutdown) {
				// cc
				int b0 = receive.read();
				int b1 = receive.read();
				int b2 = receive.read();
				int b3 = receive.read();

				if (shutdown)
					throw new Exception();

				if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
					throw new Exception(Language.getWithFormat("Network.ConnectionLost", ""));

				// Every handshake frame must begin with the four bytes P, P, C, C.
				if (b0 != 'P' || b1 != 'P' || b2 != 'C' || b3 != 'C')
					throwError(Language.get("Network.ErrorProtocol"));

				// type
				b0 = receive.read();
				b1 = receive.read();
				b2 = receive.read();
				b3 = receive.read();

				if (shutdown)
					throw new Exception();

				if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
					throw new Exception(Language.getWithFormat
					("Network.ConnectionLost", ""));

				// Little-endian: bytes 0x10, 0x01, 0, 0 give 0x0110 = 272.
				type = (b0 << 0) | (b1 << 8) | (b2 << 16) | (b3 << 24);

				// length
				b0 = receive.read();
				b1 = receive.read();
				b2 = receive.read();
				b3 = receive.read();

				if (shutdown)
					throw new Exception();

				if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
					throw new Exception(Language.getWithFormat
					("Network.ConnectionLost", ""));

				length = (b0 << 0) | (b1 << 8) | (b2 << 16) | (b3 << 24);

				// A length read with the top bit set comes out negative, and is rejected along
				// with anything over 1048576.
				if (length < 0 || length > MAX_HANDSHAKE_PACKET_SIZE)
					throwError(Language.get("Network.ErrorPacketTooLarge"));

				data = new byte[length];
				// read may return fewer bytes than asked, so the loop keeps reading until the
				// whole body is in. A zero or negative count ends the handshake.
				for (n = 0; n < length;) {
					int count = receive.read(data, n, length - n);
					if (shutdown)
						throw new Exception();

					if (count > 0)
						n += count;
					else
						throw new Exception(Language.get("Network.HandshakeError"));
				}

				if (onHandshakePacket(type, data))
					return;
			}

			// Reached only when shutdown is set between frames.
			throw new Exception();
		} catch (Exception e) {
			ProjectListActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Send the notification.
					LocalNotifications.postNotification(new ServerHandshakeFailedNotification());
				}
			});
			throw e;
		}
	}

	/**
	 * Runs until shutdown or a read error; the only way out is an exception, which run handles.
	 * Each full body is passed to onPacket.
	 */
	private void processPackets() throws Exception {
		while (!shutdown) {
			int b0 = receive.read();
			int b1 = receive.read();
			int b2 = receive.read();
			int b3 = receive.read();

			if (shutdown)
				throw new Exception();

			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
				throw new Exception(Language.getWithFormat
				("Network.ConnectionLost", ""));

			// A negative value here means the top bit was set, which is taken as a bad header.
			int length = (b0 << 0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
			if (length < 0)
				throw new Exception(Language.get("Network.ErrorPacketEmpty"));

			// Grow the buffer as bytes arrive rather than trusting the header up front.
			byte[] data = new byte[Math.min(length, MAX_HANDSHAKE_PACKET_SIZE)];

			// The buffer doubles, capped at length, whenever it fills. For length 3,000,000 it
			// grows 1,048,576, then 2,097,152, then 3,000,000, so memory follows bytes actually
			// received.
			for (int n = 0; n < length;) {
				if (n == data.length)
					data = Arrays.copyOf(data, (int) Math.min((long) length, (long) data.length * 2));

				int count = receive.read(data, n, data.length - n);

				if (shutdown)
					throw new Exception();

				if (count > 0) {
					n += count;
					lastIn = SystemClock.elapsedRealtime();
				} else {
					throw new Exception(Language.get("Network.ConnectionLostShort"));
				}
			}

			onPacket(data);
		}

		throw new Exception();
	}

	/**
	 * Builds the connect body in memory first, so the header can carry its exact size.
	 */
	private void sendConnectionRequest() throws Exception {
		/*
		 * C2S_CONNECT layout:
		 *     UTF16 unit ID
		 *     UTF16 unit description
		 *     uint16 machine ID field, 2 if machine ID bytes follow, otherwise 0
		 *     byte[] the machine ID bytes, if any
		 *     uint16 MDS connection mode, 0=production, 1=developer
		 *     uint32 Currently installed CRC32 of language.ini file.
		 */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MFCOutputStream mfc = new MFCOutputStream(baos);

		/*
		 * Allow connections without a valid machine ID. In this case, just
		 * don't send any ID's.
		 */
		byte[] bytes = Application.getMachineIdBytes();
		String description = Application.instance().getDeviceDescription();
			
		mfc.writeShort(3); // protocol version
		mfc.writePacketString(unitID);
		mfc.writePacketString(description);
		// A 2 tells the server that machine ID bytes follow; with no ID the field is 0 and nothing
		// else is written.
		mfc.writeShort(bytes != null ? 2 : 0);
		if(bytes != null)
			mfc.write(bytes);
		// Mode is 1 only when the device_mode preference is exactly "developer". The CRC defaults
		// to 0 when none is stored.
		mfc.writeShort(Application.instance().getSharedPreferences().getString("device_mode", "production").equals("developer") ? 1 : 0);
		mfc.writeInt(Application.instance().getSharedPreferences().getInt("language.ini.crc", 0));
		mfc.flush();

		/*
		 * Header layout:
		 *     uint8[4] "PPCC"
		 *     uint32 packet type
		 *     uint32 packet length
		 */
		MFCOutputStream mout = new MFCOutputStream(transmit);

		mout.write('P');
		mout.write('P');
		mout.write('C');
		mout.write('C');
		mout.writeInt(Packet.C2S_CONNECT.code);
		mout.writeInt(baos.size());
		mout.write(baos.toByteArray());
		mout.flush();
		transmit.flush();
		lastOut = SystemClock.elapsedRealtime();
	}

	/**
	 * Returns false for pings and the challenge, so the handshake keeps reading. Returns true once
	 * S2C_CONNECT succeeds. Any error or unknown type throws.
	 */
	private boolean onHandshakePacket(int code, byte[] data) throws Exception {
		MFCInputStream m = new MFCInputStream(new ByteArrayInputStream(data));
		lastIn = SystemClock.elapsedRealtime();

		if (code == Packet.X2X_PING.code) {
			// Replies to a ping with a header-only frame that has an empty body.
			transmit.write(new byte[] { 'P', 'P', 'C', 'C', 1, 0, 0, 0, 0, 0, 0, 0 });
			transmit.flush();
			lastOut = SystemClock.elapsedRealtime();
		} else if (code == Packet.S2C_CONNECT_CHALLENGE.code) {
			// Bit 0 of the flags byte says whether the server wants encryption; a 32-byte nonce
			// follows.
			int		flags	= m.readByte();
			boolean	fencrypt = (flags & 1) != 0;
			byte[]	nonce	= new byte[32];
			if (nonce.length != m.read(nonce))
				throw new EOFException();

			boolean failedIfGoodWereInSchool = false;
			
			if (fencrypt && !encrypt)
				failedIfGoodWereInSchool = fencrypt;
				
			// Either mismatch between the server's flag and the local encrypt setting stops the
			// handshake, with a message naming the side that differs.
			if ((!fencrypt && encrypt) || failedIfGoodWereInSchool)
				throwError(Language.get(!fencrypt && encrypt ? "Network.EncryptionIsOn" : "Network.EncryptionIsOff"));

			// Calculate and send the challenge response.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			Charset c = Charset.forName("UTF-16LE");

			// The first key half is the first 16 bytes of SHA-1 over the UTF-16LE first half of
			// the password, and the second key half is the same over the rest. For a 5-character
			// password the halves are characters 0–1 and 2–4.
			if (fencrypt) {
				// Generate and initialize the AES decrypt key.
				md.update(c.encode(password.substring(0, password.length() / 2)).array());
				byte[] d1 = md.digest();

				md.reset();
				md.update(c.encode(password.substring(password.length() / 2)).array());
				byte[] d2 = md.digest();

				byte[] k = new byte[32];
				System.arraycopy(d1, 0, k, 0, 16);
				System.arraycopy(d2, 0, k, 16, 16);

				// The IV is zeros for us.
				byte[] IV = new byte[16];
				for (int i = 0; i < IV.length; ++i)
					IV[i] = 0;

				IvParameterSpec IVs = new IvParameterSpec(IV);
				Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), IVs);

				// Decrypt the nonce.
				byte[] key = aes.doFinal(nonce);

				// This is the actual encrypter for session data.
				encrypter = Cipher.getInstance("AES/CBC/NoPadding");
				// Both ciphers use the decrypted nonce as key and the same zero IV. From here on,
				// send and onPacket encrypt and decrypt every frame.
				encrypter.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), IVs);
				decrypter = Cipher.getInstance("AES/CBC/NoPadding");
				decrypter.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), IVs);

				random = new Random();

				// Now create the password response.
				md.reset();
				md.update(key);
			} else {
				// Without encryption the response is SHA-1(nonce followed by SHA-1 of the UTF-16LE
				// password). With encryption it is SHA-1 of the session key.
				md.update(c.encode(password).array());
				byte[] digest = md.digest();
				md.reset();
				md.update(nonce);
				md.update(digest);
			}

			MFCOutputStream mout = new MFCOutputStream(transmit);
			mout.write('P');
			mout.write('P');
			mout.write('C');
			mout.write('C');
			mout.writeInt(Packet.C2S_CONNECT_RESPONSE.code);
			// 20 is the SHA-1 digest length, so the declared length matches the bytes that follow.
			mout.writeInt(20);
			mout.write(md.digest());
			mout.flush();
			transmit.flush();
			lastOut = SystemClock.elapsedRealtime();
		} else if (code == Packet.S2C_CONNECT.code) {
			// A non-zero status ends the handshake with that code; the reason string is read only
			// if bytes remain.
			int error = m.readShort();
			String reason = null;

			if (error != 0) {
				if (m.available() > 0)
					reason = m.readPacketString();

				throwError(error, reason);
			}

			// Encryption was requested locally, but no challenge set up a cipher.
			if (encrypt && encrypter == null)
				throwError(0, Language.get("Network.EncryptionIsOn"));

			// The trailing fields are optional: the flags short and the CRC are read only when
			// enough bytes remain.
			if (m.available() >= 2 && (m.readShort() & 0xff) != 0)
				throwError(0, Language.get("Network.EncryptionNotSupported"));
			
			boolean gotNewLanguageFile = false;
			if (m.available() >= 4) {
				int crc = m.readInt();
				int cur = Application.instance().getSharedPreferences().getInt("language.ini.crc", 0);
				// A new language file is flagged when the server sends a non-zero CRC and either
				// no user language file exists or the CRC differs from the stored one.
				if (crc != 0 && (!Language.userLanguageFileExists() || crc != cur))
					gotNewLanguageFile = true;
			}
			
			ProjectListActivity instance = ProjectListActivity.getInstance();
			if (instance != null)
				instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Send the notification.
					LocalNotifications.postNotification(new ServerHandshakeSuccessfulNotification());
				}
			});

			// Runs before NOTIFY_CONNECTED is posted, and goes out through send, so it is
			// encrypted when the challenge turned encryption on.
			sendLicenseRequest();

			handler.sendEmptyMessage(EventHandler.NOTIFY_CONNECTED);
			
			if(gotNewLanguageFile)
				handler.sendEmptyMessage(EventHandler.NOTIFY_NEW_LANGUAGE_FILE);
				
			return true;
		} else {
			throwError(Language.getWithFormat
			("Network.HandshakeUnknown", code));
			return true;
		}

		return false;
	}

	// Sends a request to download the content licensing data over the already established connection (should not open a new one)
	private void sendLicenseRequest()
	{
		// Any failure is logged and swallowed, so licensing never breaks the handshake.
		try {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			MFCOutputStream mfc = new MFCOutputStream(bytestream);
			String	uniqueid = ContentLicensing.startLicenseRequest();

			// Check if the bypass license preference should be set.
			SharedPreferences.Editor editor = Application.instance().getSharedPreferences().edit();
			// On a licensed domain the bypass flag is stored as true and no request is sent;
			// otherwise it is reset to false before the request goes out.
			if (ContentLicensing.isConnectedToLicensedDomain()) {
				// Set the bypass preference and return (never request data).
				editor.putBoolean(BaseContentLicensing.PREFERENCES_KEY_ALLOWED_TO_BYPASS_LICENSING, true);
				editor.commit();
				return;
			}

			// Otherwise clear the bypass preference and continue with a request.
			editor.putBoolean(BaseContentLicensing.PREFERENCES_KEY_ALLOWED_TO_BYPASS_LICENSING, false);
			editor.commit();

			mfc.writeByte(Packet.C2S_LICENSE_REQUEST.code);
			mfc.writePacketString(unitID);
			mfc.writePacketString(uniqueid);
			mfc.flush();
			send(bytestream.toByteArray());
			mfc.close();
		} catch (Exception e) {
			Debug.log("ServerConnection::sendLicenseRequest failed due to exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Strips the encryption layer that send adds, then posts a PacketBytes to the handler. Without
	 * encryption the whole buffer is passed, with offset 0.
	 */
	private void onPacket(byte[] data) throws Exception {
		// Extract data out from encryption.
		int offset = 0;
		int length = data.length;
		if (decrypter != null) {
			// CBC without padding needs a non-empty multiple of 16 bytes.
			if (data.length == 0 || (data.length & 0xf) != 0)
				throw new Exception(Language.get("Network.ErrorEncryptionData"));

			data = decrypter.update(data);

			// The first byte is the pad count, from 0 to 15, and the frame must hold at least that
			// many bytes plus two. For a 32-byte frame with pad 11, the body is bytes 1 through
			// 20, so length = 32 - 11 - 1 = 20.
			if (data[0] < 0 || data[0] > 15 || (data[0] + 1) + 1 > data.length)
				throw new Exception(Language.get("Network.ErrorEncryptionCorrupt"));

			offset = 1;
			length = data.length - data[0] - 1;
		}

		PacketBytes pb = new PacketBytes(data, offset, length);
		handler.sendMessage(handler.obtainMessage(EventHandler.NOTIFY_PACKET_RECEIVED, pb));
	}
}
