/*
 * Builds the command bytes sent to the device: byte 0 is the command id and the rest is its
 * payload. Most commands carry a user id given as decimal text. That id is converted with
 * Integer.toHexString and AppUtils.hexToBytes and right-aligned into a zero-filled 10-byte field.
 * An unknown command id or a missing input leaves packet null, and null is returned.
 */
package com.bravidor.common;

public class CommandPacketBuilder {

    String tag =getClass().getSimpleName();
    /**
     * userId is read only by command 1 and utc only by command 6; for every other command the user
     * id, when there is one, comes in data.
     */
    public byte[] buildPacket(int cmdId, String data,String userId,long  utc) {
        byte[] packet = null;

        switch (cmdId) {
            case 1: {// register: mobile number followed by user id
                if(data!=null &&userId!=null) {
                    // Here data goes straight to hexToBytes as hex text, unlike the decimal user
                    // ids below.
                    byte[] mobileNo = AppUtils.hexToBytes(data);
                    if (userId.length() == 1) userId = "0" + userId;
                    // Example: userId "4660" parses to 4660, whose hex is "1234"; the leading-zero
                    // padding above does not change the parsed value. Non-numeric text throws
                    // NumberFormatException.
                    userId = Integer.toHexString(Integer.parseInt(userId));
                    byte[] userIdBytes = AppUtils.hexToBytes(userId);
                    byte[] userIdBytes2 = new byte[10];
                    // Right-aligns the id bytes so zeros pad the front; two id bytes land at
                    // indexes 8 and 9. More than 10 bytes would give a negative offset and throw,
                    // but an int's hex text has at most 8 digits.
                    System.arraycopy(userIdBytes, 0, userIdBytes2, userIdBytes2.length - userIdBytes.length, userIdBytes.length);
                    packet = new byte[1 + mobileNo.length +userIdBytes2.length];
                    packet[0] = (byte) cmdId;
                    System.arraycopy(mobileNo, 0, packet, 1, mobileNo.length);
                    System.arraycopy(userIdBytes2, 0, packet, 1 + mobileNo.length, userIdBytes2.length);
                }
            }
            break;
            case 2: {// unregister
                if(data!=null) {
                    // data is only checked for null and is not used; the payload is whatever
                    // AppUtils.buffer holds at call time.
                    packet = new byte[1 + AppUtils.buffer.length];
                    packet[0] = (byte) cmdId;
                    System.arraycopy(AppUtils.buffer, 0, packet, 1, AppUtils.buffer.length);
                }
            }
            break;
            case 3: {// get userId
                if(data!=null) {
                    byte[] mobileNo = AppUtils.hexToBytes(data);
                    packet = new byte[1 + mobileNo.length];
                    packet[0] = (byte) cmdId;
                    System.arraycopy(mobileNo, 0, packet, 1, mobileNo.length);
                }
            }
            break;
            case 4: {// request for data transfer
                if(data!=null){

                    if (data.length() == 1) data = "0" + data;
                    data = Integer.toHexString(Integer.parseInt(data));
                    byte[] userIdBytes = AppUtils.hexToBytes(data);
                    byte[] userIdBytes2 = new byte[10];
                    System.arraycopy(userIdBytes, 0, userIdBytes2, userIdBytes2.length - userIdBytes.length, userIdBytes.length);
                    // Result is 11 bytes: the command id followed by the 10-byte user id.
                    packet = new byte[1 + userIdBytes2.length];
                    packet[0] = (byte) cmdId;
                    System.arraycopy(userIdBytes2, 0, packet, 1, userIdBytes2.length);
                }

            }
            break;
            case 5: {
                if(data!=null) {
                    if (data.length() == 1) data = "0" + data;
                    data = Integer.toHexString(Integer.parseInt(data));
                    byte[] userIdBytes = AppUtils.hexToBytes(data);
                    byte[] userIdBytes2 = new byte[10];
                    System.arraycopy(userIdBytes, 0, userIdBytes2, userIdBytes2.length - userIdBytes.length, userIdBytes.length);
                    packet = new byte[1 + userIdBytes2.length];
                    // Same 11-byte layout as command 4, but the first byte is 3, not 5.
                    packet[0] = 3;
                    System.arraycopy(userIdBytes2, 0, packet, 1, userIdBytes2.length);
                }
            }
            break;

            case 6: {// set time: user id followed by the UTC time, 4 bytes in reversed order
                // A utc of 0 counts as missing and yields a null packet.
                if(data!=null && utc!=0) {
                    byte[] utcBuff = new byte[4];
                    // Example: utc 0x12345678 gives hex "12345678"; if hexToBytes yields 12 34 56
                    // 78, utcBuff becomes 78 56 34 12, least significant byte first. Fewer than
                    // four bytes would throw ArrayIndexOutOfBoundsException.
                    byte[] utcBytes = AppUtils.hexToBytes(Long.toHexString(utc));
                    utcBuff[0] = utcBytes[3];
                    utcBuff[1] = utcBytes[2];
                    utcBuff[2] = utcBytes[1];
                    utcBuff[3] = utcBytes[0];
                    if (data.length() == 1) data = "0" + data;
                    data = Integer.toHexString(Integer.parseInt(data));
                    byte[] userIdBytes = AppUtils.hexToBytes(data);
                    byte[] userIdBytes2 = new byte[10];
                    System.arraycopy(userIdBytes, 0, userIdBytes2, userIdBytes2.length - userIdBytes.length, userIdBytes.length);
                    // 15 bytes: the command id, the 10-byte user id, then the 4-byte time.
                    packet = new byte[1 + userIdBytes2.length + utcBuff.length];
                    packet[0] = (byte) cmdId;
                    System.arraycopy(userIdBytes2, 0, packet, 1, userIdBytes2.length);
                    System.arraycopy(utcBuff, 0, packet, 1 + userIdBytes2.length, utcBuff.length);
                }
            }break;
            case 7:{
                if(data!=null) {
                    if (data.length() == 1) data = "0" + data;
                    data = Integer.toHexString(Integer.parseInt(data));
                    byte[] userIdBytes = AppUtils.hexToBytes(data);
                    byte[] userIdBytes2 = new byte[10];
                    System.arraycopy(userIdBytes, 0, userIdBytes2, userIdBytes2.length - userIdBytes.length, userIdBytes.length);
                    // Same 11-byte layout as command 4, with command id 7.
                    packet = new byte[1 + userIdBytes2.length];
                    packet[0] = (byte) cmdId;
                    System.arraycopy(userIdBytes2, 0, packet, 1, userIdBytes2.length);
                }

            }
            break;
        }//end switch
        return packet;
    }
}
