package gimi.tele;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtocolTest {
	@Test
	public void aReplyFieldThatRunsPastThePacketIsNotRead() {
		GimPrivateDatagramImpl.loginResult = 7;
		GimPrivateDatagramImpl.domain = "kept";
		GimPrivateDatagramImpl.processGimMessage(new byte[] { 6, 5, 0x21, 0x7f, 'a', 0x18, 1 });
		assertEquals("kept", GimPrivateDatagramImpl.domain);
		assertEquals(7, GimPrivateDatagramImpl.loginResult);
	}
}
