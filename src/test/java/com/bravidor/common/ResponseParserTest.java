/*
 * Feeds hex replies to ResponseParser and checks the ResponseModel it builds. The first byte is
 * the command id and the second the status, where 00 means success. A nonzero status picks a
 * message by command and code, and a reply shorter than its command's layout gives null.
 */
package com.bravidor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravidor.model.ResponseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Band replies: id and status, each command's error messages, short packets, the 14-byte record. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    private final ResponseParser parser = new ResponseParser();

    private ResponseModel reply(String hex) {
        return parser.parseResponse(AppUtils.hexToBytes(hex));
    }

    @Test
    public void statusesAndErrorMessages() {
        ResponseModel ok = reply("0100");
        assertEquals(1, ok.getCmdId());
        assertTrue(ok.isStatus());
        assertEquals("Device already registered", reply("0101").getErrorMessage());
        assertEquals("MAC not match", reply("0103").getErrorMessage());
        assertEquals("Invalid User ID", reply("0104").getErrorMessage());
        assertEquals("User ID not match", reply("0205").getErrorMessage());
        assertEquals("Device not registered", reply("0602").getErrorMessage());
        assertEquals("User ID not match", reply("0705").getErrorMessage());
        // A status code with no listed message still marks failure but leaves the error code at 0.
        ResponseModel unlisted = reply("0109");
        assertFalse(unlisted.isStatus());
        assertEquals(0, unlisted.getErrorCode());

        // Command 4 adds a third byte, the record count; command 3 adds 10 user id bytes.
        ResponseModel count = reply("040003");
        assertTrue(count.isStatus());
        assertEquals(3, count.getNumberOfData());
        ResponseModel user = reply("030000000000000000000107");
        assertTrue(user.isStatus());
        assertEquals(10, user.getUserId().length());
    }

    @Test
    public void shortPacketsGiveNull() {
        assertNull(parser.parseResponse(null));
        assertNull(reply("01"));
        assertNull(reply("0300"));   // command 3 needs its 10 user id bytes
        assertNull(reply("0400"));   // command 4 needs its record count
        // One byte short of the 14-byte record, so no model is built.
        assertNull(parser.parseDeviceInfo(AppUtils.hexToBytes("040002A1B2C3D4E5F601000000")));
    }

    @Test
    public void recordLayout() {
        // Record layout: 04 command, 00 status, 02 record number, six MAC bytes shown
        // colon-separated, then 01 and four more bytes.
        ResponseModel record = parser.parseDeviceInfo(AppUtils.hexToBytes("040002A1B2C3D4E5F60112345678"));
        assertEquals(4, record.getCmdId());
        assertTrue(record.isStatus());
        assertEquals(2, record.getDataNumber());
        assertEquals("A1:B2:C3:D4:E5:F6", record.getMacAddress());
        // A status byte of 01 marks the record as failed.
        assertFalse(parser.parseDeviceInfo(AppUtils.hexToBytes("040101A1B2C3D4E5F60012345678")).isStatus());
    }
}
