package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the helpers the app rests on: the device id sent at first start, empty-value tests, shuffles. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdIsStableStoredAndShiftedReversibly() {
        SharedPreferences prefs = context.getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
        String id = DeviceIdGenerator.getDeviceId(context);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, prefs.getString("did", null));
        assertEquals(id, DeviceIdGenerator.getDeviceId(context));
        assertTrue(shadowOf(new BackupManager(context)).isDataChanged());
        prefs.edit().putString("did", "restored").commit();
        assertEquals("restored", DeviceIdGenerator.getDeviceId(context));
        assertEquals("1g:b", Util.increment("0f9a"));
        String odd = id + "\u0000\uffff";
        assertEquals(odd, Util.decrement(Util.increment(odd)));
        assertEquals(odd, Util.increment(Util.decrement(odd)));
    }

    @Test
    public void emptyValuesAndShufflesFollowTheirRules() {
        for (String empty : new String[] {null, "", "  ", " NULL ", "undefined", "NaN"}) assertTrue(empty, Util.isNull(empty));
        assertFalse(Util.isNull("0"));
        String[] shuffled = Util.getRandoms(0, 6);
        Arrays.sort(shuffled);
        assertEquals("[0, 1, 2, 3, 4, 5]", Arrays.toString(shuffled));
        for (int i = 0; i < 50; i++) {
            int r = Integer.parseInt(Util.getRandom(7, 3));
            assertTrue(r >= 3 && r <= 7);
        }
    }
}
