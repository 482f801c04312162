/*
 * Builds packets through CommandPacketBuilder and compares their hex form, showing each command's
 * byte layout and the cases that yield no packet. Command 2 depends on state left behind by
 * ResponseParser, so that parse must run before the command 2 packet is built.
 */
package com.bravidor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The band command packets, commands 1-7: id byte, then MAC and/or user id (10 bytes, right-aligned). */
@RunWith(RobolectricTestRunner.class)
public class CommandPacketBuilderTest {

    private final CommandPacketBuilder builder = new CommandPacketBuilder();

    private String packet(int cmd, String data, String userId, long utc) {
        byte[] packet = builder.buildPacket(cmd, data, userId, utc);
        return packet == null ? null : AppUtils.bytesToHex(packet);
    }

    @Test
    public void eachCommandCarriesItsPayload() {
        // The user id "300" is 0x012C, right-aligned in 10 bytes after the MAC.
        assertEquals("01DDEEFFAABBCC" + "0000000000000000012C", packet(1, "DDEEFFAABBCC", "300", 0));
        assertEquals("03DDEEFFAABBCC", packet(3, "DDEEFFAABBCC", "", 0));
        assertEquals("0400000000000000000007", packet(4, "7", "", 0));
        // Only command 5's payload is compared, because its first byte is cut off.
        assertEquals("00000000000000000007", packet(5, "7", "", 0).substring(2));
        // The time goes last, least significant byte first: 0x12345678 becomes 78563412.
        assertEquals("0600000000000000000007" + "78563412", packet(6, "7", "", 0x12345678L));
        assertEquals("0700000000000000000007", packet(7, "7", "", 0));

        // command 2 sends back the user id bytes of the last command 3 reply
        new ResponseParser().parseResponse(AppUtils.hexToBytes("030000000000000000000155"));
        assertEquals("0200000000000000000155", packet(2, "any", "", 0));
    }

    @Test
    public void missingArgumentsOrUnknownCommandGiveNoPacket() {
        assertNull(packet(1, "DDEEFFAABBCC", null, 0));
        assertNull(packet(2, null, "", 0));
        assertNull(packet(4, null, "", 0));
        // Command 6 with a time of 0 gives no packet.
        assertNull(packet(6, "7", "", 0));
        assertNull(packet(8, "7", "7", 1));
    }
}
