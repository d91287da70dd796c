/*
 * Encodes client requests into a tag-length-value byte format and decodes server replies into
 * static fields. Every build method fills a new 255-byte array with a message type byte, then a
 * length byte that is patched at the end, then entries made of a tag, a one-byte length and the
 * value's bytes. readNetworkPacket reads one length-prefixed reply from a socket, passes its body
 * through LinphoneManager.getLc().pktDec and writes the output back over the body.
 * processGimMessage then walks such a buffer and stores each recognised value in the static
 * fields, which keep their values between calls.
 */
package gimi.tele;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Every member is static. The tags, message types and socketTimeout come from
 * GimPrivatePtoDefination, since nothing else declares them here.
 */
public class GimPrivateDatagramImpl implements GimPrivatePtoDefination{

    /**
     * Each result or fail-reason field holds the single value byte from the last reply that
     * carried its tag. Because the fields are static, a later reply that lacks the tag leaves the
     * earlier value in place.
     */
    static int verificationCodeResult;
    static int verificationCodeFailReason;
    static int registrationResult;
    static int registrationFailReason;
    static int loginResult;
    static int loginFailReason;
    static int getPasswordResult;
    static int getPasswordFailReason;
    static int rechargeResult;
    static int rechargeFailReason;
    /**
     * Text values decoded with the platform default charset. Each stays null until some reply
     * carries the matching tag.
     */
    static String balance;
    static String domain;
    static String key;
    static String phoneNumber;
    static boolean serverUnavailable;

    /**
     * Expects the layout the builders produce: byte 0 is the message type, byte 1 is the payload
     * length, and entries start at index 2. For each entry it reads the tag, stores the value if
     * the tag is one it keeps, and then moves past it.
     */
    static void processGimMessage(byte[] pktbuf) {
        // The length is read unsigned, so 0xC8 counts as 200 rather than -56.
        int msgLen = pktbuf[1] & 0xff;
        int msgPos = 2;

        // Stops when the declared payload is used up or the array ends, whichever comes first.
        while (msgLen > 0 && msgPos < pktbuf.length) {
            byte tag = pktbuf[msgPos++];
            // For tags whose value falls between TAG_PHONE_NUMBER and TAG_DOMAIN inclusive, the
            // length byte must be non-negative, at least one byte must follow it, and the value
            // must fit inside the array.
            if (tag >= TAG_PHONE_NUMBER && tag <= TAG_DOMAIN) {
                if (msgPos + 1 >= pktbuf.length || pktbuf[msgPos] < 0
                        || msgPos + 1 + pktbuf[msgPos] > pktbuf.length) {
                    // This break sits outside the switch, so it ends the whole loop. Entries after
                    // a malformed one are ignored, and fields set before it keep their new values.
                    break;
                }
            }
            switch(tag) {
                case TAG_PHONE_NUMBER:
                    // Example: length byte 11 followed by "13800000000" gives an 11-character
                    // string. The String constructor counts bytes, not characters.
                    phoneNumber = new String(pktbuf, msgPos + 1, pktbuf[msgPos]);
                    // Each entry costs its length plus 2 (tag and length byte) from msgLen. msgPos
                    // moves only length plus 1, because the tag byte was already consumed. With
                    // length 11, msgLen drops by 13 and msgPos advances by 12.
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_PASSWORD:
                    // The password value is skipped and not stored.
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_VERIFICATION_CODE:
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_KEY:
                    key = new String(pktbuf, msgPos + 1, pktbuf[msgPos]);
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_VERIFICATION_CODE_RESULT:
                    // Only the first value byte is kept, whatever the declared length. It is a
                    // signed byte, so 0xFF becomes -1.
                    verificationCodeResult = pktbuf[msgPos + 1];
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                 case TAG_VERIFICATION_CODE_FAIL_REASON:
                     // The reason is stored only when the length is exactly 1. Any other length is
                     // skipped and leaves the previous reason unchanged.
                     if(pktbuf[msgPos] == 1){
                         verificationCodeFailReason = pktbuf[msgPos + 1];
                     }
                     msgLen -= pktbuf[msgPos] + 2;
                     msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_REGISTRATION_RESULT:
                    registrationResult = pktbuf[msgPos + 1];
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                 case TAG_REGISTRATION_FAIL_REASON:
                     if(pktbuf[msgPos] == 1){
                         registrationFailReason = pktbuf[msgPos + 1];
                     }
                     msgLen -= pktbuf[msgPos] + 2;
                     msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_LOGIN_RESULT:
                    loginResult = pktbuf[msgPos + 1];
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                 case TAG_LOGIN_FAIL_REASON:
                     if(pktbuf[msgPos] == 1){
                         loginFailReason = pktbuf[msgPos + 1];
                     }
                     msgLen -= pktbuf[msgPos] + 2;
                     msgPos += pktbuf[msgPos] + 1;
                     break;
                case TAG_GET_PASSWORD_RESULT:
                    getPasswordResult = pktbuf[msgPos + 1];
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                 case TAG_GET_PASSWORD_FAIL_REASON:
                     if(pktbuf[msgPos] == 1){
                         getPasswordFailReason = pktbuf[msgPos + 1];
                     }
                     msgLen -= pktbuf[msgPos] + 2;
                     msgPos += pktbuf[msgPos] + 1;
                     break;
                // The card fields are skipped without being stored.
                case TAG_CARD_ID:
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_CARD_PASSWORD:
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_RECHARGE_RESULT:
                    rechargeResult = pktbuf[msgPos + 1];
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_RECHARGE_FAIL_REASON:
                    if(pktbuf[msgPos] == 1){
                        rechargeFailReason = pktbuf[msgPos + 1];
                    }
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_BALANCE:
                    // The balance is kept as the text sent, not parsed into a number.
                    balance = new String(pktbuf, msgPos + 1, pktbuf[msgPos]);
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                case TAG_DOMAIN:
                    domain = new String(pktbuf, msgPos + 1, pktbuf[msgPos]);
                    msgLen -= pktbuf[msgPos] + 2;
                    msgPos += pktbuf[msgPos] + 1;
                    break;
                default:
                    // For a tag no case handles, only the tag byte is consumed. The byte after it
                    // is then read as the next tag.
                    msgLen--;
                    break;
            }
        }
    }

    /**
     * Writes eleven entries in a fixed order. Example: a phone number of 11 bytes, a password of 6
     * and a key of 4 take 13 + 8 + 6 = 27 bytes before the MCC entry. The final length byte counts
     * every entry written.
     */
    static byte[] buildLoginPacket(String phoneNumber, String strPassword, String key, String MCC, String MNC, String deviceNetType, String deviceType, String osType, String deviceInfo, String appName) {
        int msgPos = 0;
        // The size is fixed. If the fields together run past 255 bytes, an index write or
        // System.arraycopy throws instead of truncating.
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_LOGIN_REQUEST;
        // Placeholder for the payload length, which is filled in once all entries are written.
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_PHONE_NUMBER;
        // The length is the encoded byte count from getBytes with the default charset, which can
        // differ from the character count for non-ASCII text.
        pktbuf[msgPos++] = (byte)phoneNumber.getBytes().length;
        System.arraycopy(phoneNumber.getBytes(), 0, pktbuf, msgPos, phoneNumber.getBytes().length);
        msgPos += phoneNumber.getBytes().length;

        pktbuf[msgPos++] = TAG_PASSWORD;
        pktbuf[msgPos++] = (byte)strPassword.getBytes().length; 
        System.arraycopy(strPassword.getBytes(), 0, pktbuf, msgPos, strPassword.getBytes().length);
        msgPos += strPassword.getBytes().length; 

        pktbuf[msgPos++] = TAG_KEY;
        pktbuf[msgPos++] = (byte)key.getBytes().length;
        System.arraycopy(key.getBytes(), 0, pktbuf, msgPos, key.getBytes().length);
        msgPos += key.getBytes().length;

        pktbuf[msgPos++] = TAG_MCC;
        pktbuf[msgPos++] = (byte)MCC.getBytes().length;
        System.arraycopy(MCC.getBytes(), 0, pktbuf, msgPos, MCC.getBytes().length);
        msgPos += MCC.getBytes().length;

        pktbuf[msgPos++] = TAG_MNC;
        pktbuf[msgPos++] = (byte) MNC.getBytes().length;
        System.arraycopy(MNC.getBytes(), 0, pktbuf, msgPos, MNC.getBytes().length);
        msgPos += MNC.getBytes().length;

        pktbuf[msgPos++] = TAG_NT_TYPE;
        pktbuf[msgPos++] = (byte) deviceNetType.getBytes().length;
        System.arraycopy(deviceNetType.getBytes(), 0, pktbuf, msgPos, deviceNetType.getBytes().length);
        msgPos += deviceNetType.getBytes().length;

        pktbuf[msgPos++] = TAG_DEVICE_TYPE;
        pktbuf[msgPos++] = (byte) deviceType.getBytes().length;
        System.arraycopy(deviceType.getBytes(), 0, pktbuf, msgPos, deviceType.getBytes().length);
        msgPos += deviceType.getBytes().length;

        pktbuf[msgPos++] = TAG_OS_TYPE;
        pktbuf[msgPos++] = (byte) osType.getBytes().length;
        System.arraycopy(osType.getBytes(), 0, pktbuf, msgPos, osType.getBytes().length);
        msgPos += osType.getBytes().length;

        pktbuf[msgPos++] = TAG_DEVICE_INFO;
        pktbuf[msgPos++] = (byte) deviceInfo.getBytes().length;
        System.arraycopy(deviceInfo.getBytes(), 0, pktbuf, msgPos, deviceInfo.getBytes().length);
        msgPos += deviceInfo.getBytes().length;

        pktbuf[msgPos++] = TAG_APP_NAME;
        pktbuf[msgPos++] = (byte) appName.getBytes().length;
        System.arraycopy(appName.getBytes(), 0, pktbuf, msgPos, appName.getBytes().length);
        msgPos += appName.getBytes().length;

        // The payload length excludes the two header bytes. If msgPos ends at 80, byte 1 becomes
        // 78.
        pktbuf[1] = (byte)(msgPos - 2);

        // The whole 255-byte array is returned, and everything past index pktbuf[1] + 1 stays
        // zero.
        return pktbuf;
    }

    /**
     * Entry order: app name, MCC, phone number, key.
     */
    static byte[] buildVerificationCodePacket(String appName, String MCC, String phoneNumber, String key) {
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_VERIFICATION_CODE_REQUEST;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_APP_NAME;
        pktbuf[msgPos++] = (byte) appName.getBytes().length;
        System.arraycopy(appName.getBytes(), 0, pktbuf, msgPos, appName.getBytes().length);
        msgPos += appName.getBytes().length;

        pktbuf[msgPos++] = TAG_MCC;
        pktbuf[msgPos++] = (byte) MCC.getBytes().length;
        System.arraycopy(MCC.getBytes(), 0, pktbuf, msgPos, MCC.getBytes().length);
        msgPos += MCC.getBytes().length;

        pktbuf[msgPos++] = TAG_PHONE_NUMBER;
        pktbuf[msgPos++] = (byte) phoneNumber.getBytes().length;
        System.arraycopy(phoneNumber.getBytes(), 0, pktbuf, msgPos, phoneNumber.getBytes().length);
        msgPos += phoneNumber.getBytes().length;

        pktbuf[msgPos++] = TAG_KEY;
        pktbuf[msgPos++] = (byte) key.getBytes().length;
        System.arraycopy(key.getBytes(), 0, pktbuf, msgPos, key.getBytes().length);
        msgPos += key.getBytes().length;

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * Entry order matches the login packet, with a verification code entry inserted after the
     * password.
     */
    static byte[] buildRegistrationPacket(String phoneNumber, String strPassword, String verificationCode, String key, String MCC, String MNC, String deviceNetType, String deviceType, String osType, String deviceInfo, String appName) {
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_REGISTRATION_REQUEST;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_PHONE_NUMBER;
        pktbuf[msgPos++] = (byte)phoneNumber.getBytes().length;
        System.arraycopy(phoneNumber.getBytes(), 0, pktbuf, msgPos, phoneNumber.getBytes().length);
        msgPos += phoneNumber.getBytes().length;

        pktbuf[msgPos++] = TAG_PASSWORD;
        pktbuf[msgPos++] = (byte)strPassword.getBytes().length; 
        System.arraycopy(strPassword.getBytes(), 0, pktbuf, msgPos, strPassword.getBytes().length);
        msgPos += strPassword.getBytes().length; 

        pktbuf[msgPos++] = TAG_VERIFICATION_CODE;
        pktbuf[msgPos++] = (byte)verificationCode.getBytes().length;
        System.arraycopy(verificationCode.getBytes(), 0, pktbuf, msgPos, verificationCode.getBytes().length);
        msgPos += verificationCode.getBytes().length;

        pktbuf[msgPos++] = TAG_KEY;
        pktbuf[msgPos++] = (byte)key.getBytes().length;
        System.arraycopy(key.getBytes(), 0, pktbuf, msgPos, key.getBytes().length);
        msgPos += key.getBytes().length;

        pktbuf[msgPos++] = TAG_MCC;
        pktbuf[msgPos++] = (byte)MCC.getBytes().length;
        System.arraycopy(MCC.getBytes(), 0, pktbuf, msgPos, MCC.getBytes().length);
        msgPos += MCC.getBytes().length;

        pktbuf[msgPos++] = TAG_MNC;
        pktbuf[msgPos++] = (byte) MNC.getBytes().length;
        System.arraycopy(MNC.getBytes(), 0, pktbuf, msgPos, MNC.getBytes().length);
        msgPos += MNC.getBytes().length;

        pktbuf[msgPos++] = TAG_NT_TYPE;
        pktbuf[msgPos++] = (byte) deviceNetType.getBytes().length;
        System.arraycopy(deviceNetType.getBytes(), 0, pktbuf, msgPos, deviceNetType.getBytes().length);
        msgPos += deviceNetType.getBytes().length;

        pktbuf[msgPos++] = TAG_DEVICE_TYPE;
        pktbuf[msgPos++] = (byte) deviceType.getBytes().length;
        System.arraycopy(deviceType.getBytes(), 0, pktbuf, msgPos, deviceType.getBytes().length);
        msgPos += deviceType.getBytes().length;

        pktbuf[msgPos++] = TAG_OS_TYPE;
        pktbuf[msgPos++] = (byte) osType.getBytes().length;
        System.arraycopy(osType.getBytes(), 0, pktbuf, msgPos, osType.getBytes().length);
        msgPos += osType.getBytes().length;

        pktbuf[msgPos++] = TAG_DEVICE_INFO;
        pktbuf[msgPos++] = (byte) deviceInfo.getBytes().length;
        System.arraycopy(deviceInfo.getBytes(), 0, pktbuf, msgPos, deviceInfo.getBytes().length);
        msgPos += deviceInfo.getBytes().length;

        pktbuf[msgPos++] = TAG_APP_NAME;
        pktbuf[msgPos++] = (byte) appName.getBytes().length;
        System.arraycopy(appName.getBytes(), 0, pktbuf, msgPos, appName.getBytes().length);
        msgPos += appName.getBytes().length;

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * Carries only the phone number and the key, in that order.
     */
    static byte[] buildGetPasswordPacket(String phoneNumber, String key) {
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_GET_PASSWORD_REQUEST;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_PHONE_NUMBER;
        pktbuf[msgPos++] = (byte) phoneNumber.getBytes().length;
        System.arraycopy(phoneNumber.getBytes(), 0, pktbuf, msgPos, phoneNumber.getBytes().length);
        msgPos += phoneNumber.getBytes().length;

        pktbuf[msgPos++] = TAG_KEY;
        pktbuf[msgPos++] = (byte) key.getBytes().length;
        System.arraycopy(key.getBytes(), 0, pktbuf, msgPos, key.getBytes().length);
        msgPos += key.getBytes().length;

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * Phone number and key, followed by the card id and card password.
     */
    static byte[] buildRechargePacket(String phoneNumber, String key, String cardId, String cardPasswd) {
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_RECHARGE_REQUEST;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_PHONE_NUMBER;
        pktbuf[msgPos++] = (byte) phoneNumber.getBytes().length;
        System.arraycopy(phoneNumber.getBytes(), 0, pktbuf, msgPos, phoneNumber.getBytes().length);
        msgPos += phoneNumber.getBytes().length;

        pktbuf[msgPos++] = TAG_KEY;
        pktbuf[msgPos++] = (byte) key.getBytes().length;
        System.arraycopy(key.getBytes(), 0, pktbuf, msgPos, key.getBytes().length);
        msgPos += key.getBytes().length;

        pktbuf[msgPos++] = TAG_CARD_ID;
        pktbuf[msgPos++] = (byte) cardId.getBytes().length;
        System.arraycopy(cardId.getBytes(), 0, pktbuf, msgPos, cardId.getBytes().length);
        msgPos += cardId.getBytes().length;

        pktbuf[msgPos++] = TAG_CARD_PASSWORD;
        pktbuf[msgPos++] = (byte) cardPasswd.getBytes().length;
        System.arraycopy(cardPasswd.getBytes(), 0, pktbuf, msgPos, cardPasswd.getBytes().length);
        msgPos += cardPasswd.getBytes().length;

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * Same two entries as the password request, under MSG_BALANCE_INQUIRES_REQUEST.
     */
    static byte[] buildGetBalancePacket(String phoneNumber, String key) {
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_BALANCE_INQUIRES_REQUEST;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_PHONE_NUMBER;
        pktbuf[msgPos++] = (byte) phoneNumber.getBytes().length;
        System.arraycopy(phoneNumber.getBytes(), 0, pktbuf, msgPos, phoneNumber.getBytes().length);
        msgPos += phoneNumber.getBytes().length;

        pktbuf[msgPos++] = TAG_KEY;
        pktbuf[msgPos++] = (byte) key.getBytes().length;
        System.arraycopy(key.getBytes(), 0, pktbuf, msgPos, key.getBytes().length);
        msgPos += key.getBytes().length;

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * Same two entries again, under MSG_ECHO_REQUEST.
     */
    static byte[] buildEchoPacket(String phoneNumber, String key) {
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_ECHO_REQUEST;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_PHONE_NUMBER;
        pktbuf[msgPos++] = (byte) phoneNumber.getBytes().length;
        System.arraycopy(phoneNumber.getBytes(), 0, pktbuf, msgPos, phoneNumber.getBytes().length);
        msgPos += phoneNumber.getBytes().length;

        pktbuf[msgPos++] = TAG_KEY;
        pktbuf[msgPos++] = (byte) key.getBytes().length;
        System.arraycopy(key.getBytes(), 0, pktbuf, msgPos, key.getBytes().length);
        msgPos += key.getBytes().length;

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * The name goes before the number, which is the reverse of the parameter order.
     */
    static byte[] buildContactPacket(String number, String name) {
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_CONTACT_REQUEST;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_CONTACT_INFO_NAME;
        pktbuf[msgPos++] = (byte) name.getBytes().length;
        System.arraycopy(name.getBytes(), 0, pktbuf, msgPos, name.getBytes().length);
        msgPos += name.getBytes().length;

        pktbuf[msgPos++] = TAG_CONTACT_INFO_PHONE_NUMBER;
        pktbuf[msgPos++] = (byte) number.getBytes().length;
        System.arraycopy(number.getBytes(), 0, pktbuf, msgPos, number.getBytes().length);
        msgPos += number.getBytes().length;

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * Entry order: name, number, log type, start time, duration. The name again goes first,
     * although number is the first parameter.
     */
    static byte[] buildLogPacket(String number, String name, String logType, String startTime, String duration) {
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_LOG_REQUEST;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_LOG_NAME;
        pktbuf[msgPos++] = (byte) name.getBytes().length;
        System.arraycopy(name.getBytes(), 0, pktbuf, msgPos, name.getBytes().length);
        msgPos += name.getBytes().length;

        pktbuf[msgPos++] = TAG_LOG_NUMBER;
        pktbuf[msgPos++] = (byte) number.getBytes().length;
        System.arraycopy(number.getBytes(), 0, pktbuf, msgPos, number.getBytes().length);
        msgPos += number.getBytes().length;

        pktbuf[msgPos++] = TAG_LOG_TYPE;
        pktbuf[msgPos++] = (byte) logType.getBytes().length;
        System.arraycopy(logType.getBytes(), 0, pktbuf, msgPos, logType.getBytes().length);
        msgPos += logType.getBytes().length;

        pktbuf[msgPos++] = TAG_LOG_DATE;
        pktbuf[msgPos++] = (byte) startTime.getBytes().length;
        System.arraycopy(startTime.getBytes(), 0, pktbuf, msgPos, startTime.getBytes().length);
        msgPos += startTime.getBytes().length;

        pktbuf[msgPos++] = TAG_LOG_DURATION;
        pktbuf[msgPos++] = (byte) duration.getBytes().length;
        System.arraycopy(duration.getBytes(), 0, pktbuf, msgPos, duration.getBytes().length);
        msgPos += duration.getBytes().length;

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * Mixes text entries with fixed-size binary entries: two bytes for sn, one for msgType and
     * twelve for sign.
     */
    static byte[] buildSendSmsPacket(String caller, String callee, short sn, int msgType, String appName, String MCC, String MNC, short[] sign){
        int msgPos = 0;
        byte[] pktbuf = new byte[255];

        pktbuf[msgPos++] = MSG_SEND_MESSAGE;
        pktbuf[msgPos++] = 0;

        pktbuf[msgPos++] = TAG_APP_NAME;
        pktbuf[msgPos++] = (byte) appName.getBytes().length;
        System.arraycopy(appName.getBytes(), 0, pktbuf, msgPos, appName.getBytes().length);
        msgPos += appName.getBytes().length;

        pktbuf[msgPos++] = TAG_CALL_DURATION;
        // A fixed length of 2, because sn is always written as exactly two bytes.
        pktbuf[msgPos++] = 2;
        // sn is written low byte first, so 0x1234 becomes 0x34 then 0x12.
        pktbuf[msgPos++] = (byte)(sn & 0xFF);
        pktbuf[msgPos++] = (byte)((sn >> 8) & 0xFF);
        pktbuf[msgPos++] = TAG_SEND_MESSAGE_TYPE;
        pktbuf[msgPos++] = 1;
        // Only the low 8 bits of msgType are sent, so 258 would go out as 2.
        pktbuf[msgPos++] = (byte) msgType;

        pktbuf[msgPos++] = TAG_CALLING_ADDRESS;
        pktbuf[msgPos++] = (byte) caller.getBytes().length;
        System.arraycopy(caller.getBytes(), 0, pktbuf, msgPos, caller.getBytes().length);
        msgPos += caller.getBytes().length;

        pktbuf[msgPos++] = TAG_CALLED_ADDRESS;
        pktbuf[msgPos++] = (byte) callee.getBytes().length;
        System.arraycopy(callee.getBytes(), 0, pktbuf, msgPos, callee.getBytes().length);
        msgPos += callee.getBytes().length;

        pktbuf[msgPos++] = TAG_MCC;
        pktbuf[msgPos++] = (byte) MCC.getBytes().length;
        System.arraycopy(MCC.getBytes(), 0, pktbuf, msgPos, MCC.getBytes().length);
        msgPos += MCC.getBytes().length;

        pktbuf[msgPos++] = TAG_MNC;
        pktbuf[msgPos++] = (byte) MNC.getBytes().length;
        System.arraycopy(MNC.getBytes(), 0, pktbuf, msgPos, MNC.getBytes().length);
        msgPos += MNC.getBytes().length;

        // The signal entry is omitted when sign is null. Otherwise sign needs at least six
        // elements, or the loop throws.
        if(sign != null) {
            pktbuf[msgPos++] = TAG_CALL_SIGNAL;
            pktbuf[msgPos++] = 12;
            for (int i = 0; i < 12; i += 2) {
                // Each of the six shorts is written little-endian into the next two bytes. sign[0]
                // = 0x0102 gives 0x02 then 0x01.
                pktbuf[msgPos + i] = (byte) sign[i / 2];
                pktbuf[msgPos + i + 1] = (byte) (sign[i / 2] >> 8);
            }
            // msgPos moves only after the loop, because the loop writes at offsets from a fixed
            // msgPos.
            msgPos = msgPos + 12;
        }

        pktbuf[1] = (byte)(msgPos - 2);

        return pktbuf;
    }

    /**
     * Returns the reply with its body replaced by the pktDec output. It returns null on end of
     * stream, on an I/O error or timeout, and on an out-of-range index.
     */
    static byte[] readNetworkPacket(Socket socket) {
        byte[] rpkt;
        byte[] decryptedPkt;
        byte[] encryptedPkt;
        int bytesToRead;
        int bytesRead;
        int bytesTotalRead;
        boolean lengthReached = false;
        InputStream inStream;
        
        bytesTotalRead = 0;
        // The total length is unknown until byte 1 arrives, so the first read asks for as much as
        // a maximal packet could hold.
        bytesToRead = 256; // need to read max length packet
        // The buffer is 512 bytes, so a read of 256 bytes starting at any offset below 256 still
        // fits.
        rpkt = new byte[512];
        try { 
            inStream = socket.getInputStream();
            // A timeout surfaces as SocketTimeoutException, which is an IOException, so a silent
            // server makes the method return null.
            socket.setSoTimeout(socketTimeout);
            do {
                bytesRead = inStream.read(rpkt, bytesTotalRead, bytesToRead);
                // A negative count means the peer closed the stream before a full packet arrived.
                if (bytesRead < 0) {
                    return null;
                }
                bytesTotalRead += bytesRead;
                if (lengthReached) { // reached the data length
                    bytesToRead -= bytesRead;
                } else { 
                    // Once bytes 0 and 1 are in, the remaining count is the declared body length
                    // minus the body bytes already read.
                    if (bytesTotalRead > 1) { // get the data length
                        bytesToRead = rpkt[1] & 0xff;
                        // Example: the first read returns 10 bytes and rpkt[1] is 30. Eight body
                        // bytes are already here, so 22 remain. If the first read already covered
                        // the whole body, the result is zero or less and the loop ends.
                        bytesToRead -= (bytesTotalRead - 2);
                        lengthReached = true;
                    }
                }
            } while (bytesToRead > 0);

            decryptedPkt = new byte[512];
            encryptedPkt = new byte[512];
            // Copies only the declared body, skipping the type and length bytes.
            for (int i = 0; i < (rpkt[1] & 0xff); i++) {
                encryptedPkt[i] = rpkt[i+2];
            }

            // Receives the body and its length. On return, the first byte of decryptedPkt is
            // treated as a length.
            LinphoneManager.getLc().pktDec(decryptedPkt, encryptedPkt, rpkt[1] & 0xff);
            // Writes decryptedPkt[0] + 1 bytes back starting at rpkt[1], so the first output byte
            // replaces the length field. rpkt[0] keeps the original message type, which gives
            // processGimMessage the header it expects.
            for (int j = 0; j < ((decryptedPkt[0] & 0xff)+1); j++) {
                rpkt[j+1] = decryptedPkt[j];
            }

            return rpkt;
        } catch (IOException e) {
                return null;
            } catch (IndexOutOfBoundsException e) {
                return null;
        }
    }
}
