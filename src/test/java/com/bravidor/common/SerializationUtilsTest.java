/*
 * Stores a list of MAC strings through PreferenceStore under a key and reads it back in the same
 * order, then checks the edge cases of SerializationUtils directly. A key that was never written
 * reads as an empty list rather than failing. Serializing null gives empty text, and text that
 * does not deserialize gives null instead of throwing.
 */
package com.bravidor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravidor.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Stored lists survive the SerializationUtils round trip; unset or damaged values don't break reads. */
@RunWith(RobolectricTestRunner.class)
public class SerializationUtilsTest {

    @Test
    public void listRoundTripThroughPreferences() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(PreferenceStore.getStringList(app, "near_contact_list").isEmpty());
        PreferenceStore.putStringList(app, "near_contact_list", new ArrayList<>(List.of("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02")));
        assertEquals(List.of("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"), PreferenceStore.getStringList(app, "near_contact_list"));

        assertEquals("", SerializationUtils.serialize(null));
        assertNull(SerializationUtils.deserialize("abcd"));
    }
}
