/*
 * Stand-in for the vendor's servers, which can't be had here: one small program that answers the
 * app's private protocol on a TCP port (log in, forgotten password, verification code, register,
 * recharge, balance, and the new-registration notice) and serves the update version file over
 * HTTP. Accounts live in memory; recharge cards come from a file. Text messages that the real
 * servers would send are printed instead.
 */
package gimi.tele.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import gimi.tele.GimPrivatePtoDefination;
import gimi.tele.core.LinphoneCore;

/**
 * Runs a loopback-only test server for the app's private protocol and serves a version file over
 * HTTP. Each TCP connection carries one request: answer decrypts it with LinphoneCore, parse
 * splits it into tag-value text, a handler picked by the message type reads and updates the shared
 * in-memory maps under the server's lock, and Reply encodes, encrypts and writes the answer with
 * type one above the request's. Registration needs a code from an earlier verification request for
 * the same phone, and recharge and balance need a registered phone. Call start before stop, since
 * stop uses the sockets that start creates.
 */
public class VendorServer implements GimPrivatePtoDefination {
	static final String DOMAIN = "vendor.example";
	static final int PASSWORD_REQUEST_LIMIT = 3;
	static final int RECHARGE_FAILURE_LIMIT = 3;

	private final PrintStream out;
	private final File versionFile;
	private final LinphoneCore core = new LinphoneCore();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, BigDecimal> balances = new HashMap<String, BigDecimal>();
	private final Map<String, String> codes = new HashMap<String, String>();
	/**
	 * Card id to {card password, amount, phone that used it}; a null third slot marks an unused
	 * card.
	 */
	private final Map<String, String[]> cards = new HashMap<String, String[]>();
	/**
	 * Per-phone counters that only grow; nothing resets them, so a limit once reached holds until
	 * restart.
	 */
	private final Map<String, Integer> passwordRequests = new HashMap<String, Integer>();
	private final Map<String, Integer> rechargeFailures = new HashMap<String, Integer>();
	private ServerSocket serverSocket;
	private HttpServer httpServer;

	/**
	 * cards holds one recharge card a line: card id, card password and amount, separated by white
	 * space. versionFile holds the newest version code and, on the next line, its package address.
	 * Either may be null.
	 */
	public VendorServer(PrintStream out, File cards, File versionFile) throws IOException {
		this.out = out;
		this.versionFile = versionFile;
		if (cards != null) {
			// A line without exactly three tokens is skipped, and a repeated card id keeps the
			// later line.
			for (String line : Files.readAllLines(cards.toPath(), StandardCharsets.UTF_8)) {
				String[] card = line.trim().split("\\s+");
				if (card.length == 3) {
					this.cards.put(card[0], new String[] { card[1], card[2], null });
				}
			}
		}
	}

	public void start(int port, int httpPort) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(loopback, port));
		// Backlog 0 lets the system choose the queue length.
		httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		httpServer.createContext("/version.txt", exchange -> {
			boolean found = versionFile != null && versionFile.isFile();
			byte[] body = found ? Files.readAllBytes(versionFile.toPath()) : new byte[0];
			// A length of -1 tells HttpExchange there is no body, so a missing file gives 404 with
			// an empty reply.
			exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		httpServer.start();
		Thread acceptor = new Thread(this::serve, "vendor-server");
		// A daemon thread does not keep the JVM alive, which is why main waits on its own.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		httpServer.stop(0);
		serverSocket.close();
	}

	private void serve() {
		// Connections are handled one after another on this thread, each closed after its single
		// request.
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				socket.setSoTimeout(socketTimeout);
				answer(socket);
			} catch (IOException e) {
				// After stop closes the socket, accept throws; that expected exception is not
				// printed.
				if (!serverSocket.isClosed()) {
					out.println("Request failed: " + e);
				}
			}
		}
	}

	/** Reads one request, [type][length][encrypted fields], and writes its reply, if it has one. */
	private void answer(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int type = in.readUnsignedByte();
		// The length byte allows 0 to 255 encrypted bytes.
		byte[] encrypted = new byte[in.readUnsignedByte()];
		in.readFully(encrypted);
		// pktDec rounds the length up to whole 8-byte blocks, so for example 21 bytes decrypt as
		// 24; the extra 8 leaves room for that.
		byte[] plain = new byte[encrypted.length + 8];
		core.pktDec(plain, encrypted, encrypted.length);
		// The first decrypted byte gives the payload length, capped to the buffer: with plain[0] =
		// 20 the fields lie in bytes 1 to 20.
		Map<Integer, String> request = parse(plain, 1, Math.min(plain.length, 1 + (plain[0] & 0xff)));

		Reply reply = new Reply();
		// Every handler reads and writes the shared maps, so they run one at a time under this
		// lock.
		synchronized (this) {
			switch (type) {
			case MSG_VERIFICATION_CODE_REQUEST:
				verificationCode(request, reply);
				break;
			case MSG_REGISTRATION_REQUEST:
				register(request, reply);
				break;
			case MSG_LOGIN_REQUEST:
				login(request, reply);
				break;
			case MSG_GET_PASSWORD_REQUEST:
				getPassword(request, reply);
				break;
			case MSG_RECHARGE_REQUEST:
				recharge(request, reply);
				break;
			case MSG_BALANCE_INQUIRES_REQUEST:
				String phone = request.get((int) TAG_PHONE_NUMBER);
				// An unknown phone gets an empty balance rather than a failure field.
				reply.put(TAG_BALANCE, balances.containsKey(phone) ? balances.get(phone).toPlainString() : "");
				break;
			case MSG_SEND_MESSAGE:
				out.println("Notice " + (int) request.get((int) TAG_SEND_MESSAGE_TYPE).charAt(0) + " for " + request.get((int) TAG_CALLING_ADDRESS)
						+ " from " + request.get((int) TAG_APP_NAME) + ", MCC " + request.get((int) TAG_MCC) + ", MNC " + request.get((int) TAG_MNC));
				// A notice and an unknown type return early, so neither gets a reply.
				return;
			default:
				out.println("Unknown request type " + type);
				return;
			}
		}
		reply.send(type + 1, socket.getOutputStream());
	}

	/** Tag-length-value fields from plain[from] up to plain[to], each value as text. */
	static Map<Integer, String> parse(byte[] plain, int from, int to) {
		Map<Integer, String> fields = new HashMap<Integer, String>();
		// Needs at least a tag and a length byte; each step skips both plus the declared value
		// length. For the bytes 3, 2, '4', '2' the result is {3="42"}; a repeated tag keeps its
		// last value.
		for (int pos = from; pos + 1 < to; pos += 2 + (plain[pos + 1] & 0xff)) {
			// A value running past the end is cut to the bytes left.
			int len = Math.min(plain[pos + 1] & 0xff, to - pos - 2);
			fields.put(plain[pos] & 0xff, new String(plain, pos + 2, len, StandardCharsets.UTF_8));
		}
		return fields;
	}

	private void verificationCode(Map<Integer, String> request, Reply reply) {
		String phone = request.get((int) TAG_PHONE_NUMBER);
		// Reason 1 means the phone is already registered, reason 2 that it is not exactly eleven
		// digits.
		if (passwords.containsKey(phone)) {
			reply.fail(TAG_VERIFICATION_CODE_RESULT, TAG_VERIFICATION_CODE_FAIL_REASON, 1);
		} else if (phone == null || !phone.matches("\\d{11}")) {
			reply.fail(TAG_VERIFICATION_CODE_RESULT, TAG_VERIFICATION_CODE_FAIL_REASON, 2);
		} else {
			// Zero-padded to six digits, so 4217 becomes "004217"; a new request replaces the
			// phone's earlier code.
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			out.println("Text message to " + phone + ": your verification code is " + code);
			reply.put(TAG_VERIFICATION_CODE_RESULT, 1);
			reply.put(TAG_KEY, key(request));
		}
	}

	private void register(Map<Integer, String> request, Reply reply) {
		String phone = request.get((int) TAG_PHONE_NUMBER);
		if (passwords.containsKey(phone)) {
			reply.fail(TAG_REGISTRATION_RESULT, TAG_REGISTRATION_FAIL_REASON, 1);
		} else if (!codes.containsKey(phone) || !codes.get(phone).equals(request.get((int) TAG_VERIFICATION_CODE))) {
			reply.fail(TAG_REGISTRATION_RESULT, TAG_REGISTRATION_FAIL_REASON, 2);
		} else {
			// Removing the code makes each code good for one registration.
			codes.remove(phone);
			passwords.put(phone, request.get((int) TAG_PASSWORD));
			balances.put(phone, BigDecimal.ZERO);
			reply.put(TAG_REGISTRATION_RESULT, 1);
			reply.put(TAG_DOMAIN, DOMAIN);
			reply.put(TAG_KEY, key(request));
		}
	}

	private void login(Map<Integer, String> request, Reply reply) {
		String password = passwords.get(request.get((int) TAG_PHONE_NUMBER));
		if (password == null) {
			// Reason 1 is an unknown phone, reason 2 a wrong password.
			reply.fail(TAG_LOGIN_RESULT, TAG_LOGIN_FAIL_REASON, 1);
		} else if (!password.equals(request.get((int) TAG_PASSWORD))) {
			reply.fail(TAG_LOGIN_RESULT, TAG_LOGIN_FAIL_REASON, 2);
		} else {
			reply.put(TAG_LOGIN_RESULT, 1);
			reply.put(TAG_DOMAIN, DOMAIN);
			reply.put(TAG_KEY, key(request));
		}
	}

	private void getPassword(Map<Integer, String> request, Reply reply) {
		String phone = request.get((int) TAG_PHONE_NUMBER);
		if (!passwords.containsKey(phone)) {
			reply.fail(TAG_GET_PASSWORD_RESULT, TAG_GET_PASSWORD_FAIL_REASON, 1);
		} else if (passwordRequests.merge(phone, 1, Integer::sum) > PASSWORD_REQUEST_LIMIT) {
			reply.fail(TAG_GET_PASSWORD_RESULT, TAG_GET_PASSWORD_FAIL_REASON, 2);
		} else {
			out.println("Text message to " + phone + ": your password is " + passwords.get(phone));
			reply.put(TAG_GET_PASSWORD_RESULT, 1);
		}
	}

	private void recharge(Map<Integer, String> request, Reply reply) {
		String phone = request.get((int) TAG_PHONE_NUMBER);
		String[] card = cards.get(request.get((int) TAG_CARD_ID));
		int failures = rechargeFailures.getOrDefault(phone, 0);
		// Once a phone reaches three failures every later attempt gets reason 2 and is no longer
		// counted.
		if (failures >= RECHARGE_FAILURE_LIMIT) {
			reply.fail(TAG_RECHARGE_RESULT, TAG_RECHARGE_FAIL_REASON, 2);
		} else if (!balances.containsKey(phone) || card == null || card[2] != null || !card[0].equals(request.get((int) TAG_CARD_PASSWORD))) {
			rechargeFailures.put(phone, failures + 1);
			reply.fail(TAG_RECHARGE_RESULT, TAG_RECHARGE_FAIL_REASON, 1);
		} else {
			// Recording the phone marks the card used, so the same card cannot be credited twice.
			card[2] = phone;
			// The amount text is parsed as a BigDecimal, so a card of "50.00" takes a zero balance
			// to 50.00.
			balances.put(phone, balances.get(phone).add(new BigDecimal(card[1])));
			reply.put(TAG_RECHARGE_RESULT, 1);
		}
	}

	/** The request's identification key, or a new one when it has none. */
	private String key(Map<Integer, String> request) {
		String key = request.get((int) TAG_KEY);
		// A missing or empty key is replaced by a random int in hex, such as "ffffffff" for -1.
		return key == null || key.isEmpty() ? Integer.toHexString(random.nextInt()) : key;
	}

	/** A reply's tag-length-value fields, sent as [type][length][encrypted length and fields]. */
	private class Reply {
		private final ByteArrayOutputStream fields = new ByteArrayOutputStream();

		void put(byte tag, String value) {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			fields.write(tag);
			// ByteArrayOutputStream keeps only the low eight bits of the length.
			fields.write(bytes.length);
			fields.write(bytes, 0, bytes.length);
		}

		/**
		 * Integer values are sent as one byte, such as 1 for success or a fail reason.
		 */
		void put(byte tag, int value) {
			fields.write(tag);
			fields.write(1);
			fields.write(value);
		}

		void fail(byte resultTag, byte reasonTag, int reason) {
			// A failure is a result of 0 followed by the reason field.
			put(resultTag, 0);
			put(reasonTag, reason);
		}

		void send(int type, OutputStream os) throws IOException {
			byte[] plain = new byte[fields.size() + 1];
			plain[0] = (byte) fields.size();
			System.arraycopy(fields.toByteArray(), 0, plain, 1, fields.size());
			// Rounds up to whole cipher blocks: 13 field bytes make 14 plain bytes, so len is 16
			// and the packet 18.
			int len = (plain.length + 7) / 8 * 8;
			byte[] packet = new byte[len + 2];
			core.pktEnc(packet, plain, plain.length);
			// Encrypts at the start and then shifts right by two to make room for the header;
			// arraycopy handles the overlap as if through a temporary copy.
			System.arraycopy(packet, 0, packet, 2, len);
			packet[0] = (byte) type;
			packet[1] = (byte) len;
			os.write(packet);
			os.flush();
		}
	}

	/** VendorServer [--port N] [--http-port N] [cards-file [version-file]] */
	public static void main(String[] args) throws IOException {
		int port = 1000;
		int httpPort = 80;
		File cards = null;
		File version = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--http-port")) {
				httpPort = Integer.parseInt(args[++i]);
			} else if (cards == null) {
				cards = new File(args[i]);
			} else {
				version = new File(args[i]);
			}
		}
		new VendorServer(System.out, cards, version).start(port, httpPort);
		System.out.println("Listening on port " + port + ", version file on HTTP port " + httpPort);
		Object forever = new Object();
		// Blocks the main thread indefinitely, so the process keeps running while the daemon
		// acceptor serves.
		synchronized (forever) {
			try {
				forever.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
