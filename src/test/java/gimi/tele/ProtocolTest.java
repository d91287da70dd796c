/*
 * Checks how GimPrivateDatagramImpl takes apart a reply of [type][length][body] by reading back
 * the static loginResult, domain and key it fills. These fields are shared static state, so each
 * test presets them first. That way an assert can tell a field that was applied from one that was
 * skipped.
 */
package gimi.tele;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProtocolTest {
	@Test
	public void aReplyFieldThatRunsPastThePacketIsNotRead() {
		GimPrivateDatagramImpl.loginResult = 7;
		GimPrivateDatagramImpl.domain = "kept";
		// The header's length byte 5 counts the bytes after it, but the field's length byte 0x7f
		// claims far more, so neither that field nor the one after it may be applied.
		GimPrivateDatagramImpl.processGimMessage(new byte[] { 6, 5, 0x21, 0x7f, 'a', 0x18, 1 });
		assertEquals("kept", GimPrivateDatagramImpl.domain);
		assertEquals(7, GimPrivateDatagramImpl.loginResult);
	}

	@Test
	public void aReplyOf128BytesOrMoreIsReadWhole() throws Exception {
		String key = "k".repeat(120);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(0);
		plain.write(19);
		plain.write(key.length());
		plain.write(key.getBytes());
		plain.write(new byte[] { 24, 1, 1, 33, 7, 'd', 'o', 'm', 'a', 'i', 'n', '2' });
		byte[] body = plain.toByteArray();
		// With a 120-byte key the body is 135 bytes, so body[0] is 134 and the packet is 2 + 136 =
		// 138 bytes. packet[1] is then 136, which as a signed byte is -120, so it only works if it
		// is read unsigned.
		body[0] = (byte) (body.length - 1);
		byte[] packet = new byte[2 + (body.length + 7) / 8 * 8];
		packet[0] = 6;
		packet[1] = (byte) (packet.length - 2);
		byte[] encrypted = new byte[packet.length];
		LinphoneManager.createAndStart(null);
		LinphoneManager.getLc().pktEnc(encrypted, body, body.length);
		System.arraycopy(encrypted, 0, packet, 2, packet.length - 2);
		GimPrivateDatagramImpl.loginResult = 0;

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			peer.getOutputStream().write(packet);
			GimPrivateDatagramImpl.processGimMessage(GimPrivateDatagramImpl.readNetworkPacket(client));
		}
		assertEquals(key, GimPrivateDatagramImpl.key);
		assertEquals(1, GimPrivateDatagramImpl.loginResult);
		assertEquals("domain2", GimPrivateDatagramImpl.domain);
	}
}
