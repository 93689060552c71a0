/*
 * Feeds BleManager a report whose check byte is wrong and checks that it neither changes
 * DevicesProvider nor sends a broadcast.
 */
package com.teldelia.ble.taiya.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.teldelia.ble.taiya.activity.IdSetActivity;
import com.teldelia.ble.taiya.provider.DevicesProvider;
import com.teldelia.ble.taiya.stubs.TpmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    @Test
    public void reportWithWrongCheckByteIsIgnored() {
        TpmsReceiver receiver = new TpmsReceiver();
        receiver.attach();
        // Opening IdSetActivity leads the app to connect; the idle lets notifications be turned
        // on, since TpmsReceiver.send drops frames until then.
        Robolectric.buildActivity(IdSetActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // FC 07 06 01 12 34 AB CD checks as BC; BF is wrong.
        receiver.send(new byte[] {(byte) 0xFC, 7, 6, 1, 0x12, 0x34, (byte) 0xAB, (byte) 0xCD, (byte) 0xBF});
        shadowOf(getMainLooper()).idle();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DevicesProvider.DevicesColumns.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            // Had the check matched, order 6 at wheel 1 would have stored 1234ABCD here and sent
            // the study-success broadcast.
            assertEquals("00000000", cursor.getString(cursor.getColumnIndex("id1")));
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
