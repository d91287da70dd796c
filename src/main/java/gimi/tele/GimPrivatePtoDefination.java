/*
 * Holds the constants shared by implementing classes: two host names, two integer settings, and
 * three separate sets of one-byte codes for message types, field tags and send-message subtypes.
 */
package gimi.tele;

public interface GimPrivatePtoDefination {
	/**
	 * Fields in an interface are implicitly public, static and final, so this one is static too
	 * without the keyword, and any implementing class can use every name here unqualified.
	 */
	public final String gimUpdateServerDomain = "update-server.example";
	public final static String serverAddress = "server.example";
	public final static int socketTimeout = 10000;
	public final static int validCallDuration = 0;
	
	/**
	 * Each request has an odd code and its reply the next even code, from 0x01 to 0x0E; the codes
	 * 0x0F to 0x11 have no reply constant here.
	 */
	public final static byte MSG_VERIFICATION_CODE_REQUEST = 0x01;
	public final static byte MSG_VERIFICATION_CODE_REPLY = 0x02;
	public final static byte MSG_REGISTRATION_REQUEST = 0x03;
	public final static byte MSG_REGISTRATION_REPLY = 0x04;
	public final static byte MSG_LOGIN_REQUEST = 0x05;
	public final static byte MSG_LOGIN_REPLY = 0x06;
	public final static byte MSG_GET_PASSWORD_REQUEST = 0x07;
	public final static byte MSG_GET_PASSWORD_REPLY = 0x08;
	public final static byte MSG_RECHARGE_REQUEST = 0x09;
	public final static byte MSG_RECHARGE_REPLY = 0x0A;
	public final static byte MSG_BALANCE_INQUIRES_REQUEST = 0x0B;
	public final static byte MSG_BALANCE_INQUIRES_REPLY = 0x0C;
	public final static byte MSG_ECHO_REQUEST = 0x0D;
	public final static byte MSG_ECHO_REPLY = 0x0E;
	public final static byte MSG_CONTACT_REQUEST = 0x0F;
	/**
	 * The bytes 0x10 and 0x11 are also TAG_PHONE_NUMBER and TAG_PASSWORD, so a byte's meaning
	 * depends on whether it is read as a message type or as a tag.
	 */
	public final static byte MSG_LOG_REQUEST = 0x10;
	public final static byte MSG_SEND_MESSAGE = 0x11;
	

	public final static byte TAG_PHONE_NUMBER = 0x10;
	public final static byte TAG_PASSWORD = 0x11;
	public final static byte TAG_VERIFICATION_CODE = 0x12;
	public final static byte TAG_KEY = 0x13;
	public final static byte TAG_VERIFICATION_CODE_RESULT = 0x14;
	public final static byte TAG_VERIFICATION_CODE_FAIL_REASON = 0x15;
	public final static byte TAG_REGISTRATION_RESULT = 0x16;
	public final static byte TAG_REGISTRATION_FAIL_REASON = 0x17;
	public final static byte TAG_LOGIN_RESULT = 0x18;
	public final static byte TAG_LOGIN_FAIL_REASON = 0x19;
	public final static byte TAG_GET_PASSWORD_RESULT = 0x1A;
	public final static byte TAG_GET_PASSWORD_FAIL_REASON = 0x1B;
	public final static byte TAG_CARD_ID = 0x1C;
	public final static byte TAG_CARD_PASSWORD = 0x1D;
	public final static byte TAG_RECHARGE_RESULT = 0x1E;
	public final static byte TAG_RECHARGE_FAIL_REASON = 0x1F;
	public final static byte TAG_BALANCE = 0x20;
	public final static byte TAG_DOMAIN = 0x21;
	public final static byte TAG_MCC = 0x22;
	public final static byte TAG_MNC = 0x23;
	public final static byte TAG_NT_TYPE = 0x24;
	public final static byte TAG_DEVICE_TYPE = 0x25;
	public final static byte TAG_OS_TYPE = 0x26;
	public final static byte TAG_DEVICE_INFO = 0x27;
	public final static byte TAG_CONTACT_INFO_NAME = 0x28;
	public final static byte TAG_CONTACT_INFO_PHONE_NUMBER = 0x29;
	/**
	 * Tag values jump in hex from 0x29 to 0x30, leaving 0x2A to 0x2F undefined; the same happens
	 * between 0x39 and 0x40 below.
	 */
	public final static byte TAG_LOG_NUMBER = 0x30;
	public final static byte TAG_LOG_NAME = 0x31;
	public final static byte TAG_LOG_TYPE = 0x32;
	public final static byte TAG_LOG_DATE = 0x33;
	public final static byte TAG_LOG_DURATION = 0x34;
	public final static byte TAG_SEND_MESSAGE_TYPE = 0x35;
	public final static byte TAG_APP_NAME = 0x36;
	public final static byte TAG_CALLED_ADDRESS = 0x37;
	public final static byte TAG_CALLING_ADDRESS = 0x38;
	public final static byte TAG_CALL_DURATION = 0x39;
	public final static byte TAG_CALL_SIGNAL = 0x40;
	
	/**
	 * These subtypes are a third code space, separate from the tags, and are not listed in numeric
	 * order: VCODE is 0x02, NEW_REG 0x03.
	 */
	public final static byte SEND_MESSAGE_TYPE_CALL_SMS_NOTIFY = 0x01;
	public final static byte SEND_MESSAGE_TYPE_NEW_REG = 0x03;
	public final static byte SEND_MESSAGE_TYPE_VCODE = 0x02;
}
