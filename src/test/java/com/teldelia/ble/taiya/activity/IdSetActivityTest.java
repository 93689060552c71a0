/*
 * Drives IdSetActivity under Robolectric with TpmsReceiver on the other end of the link, checking
 * what the fields show, which frames the receiver logs and what ends up in DevicesProvider. Every
 * test gets a receiver that hears sensor 1234ABCD at wheel 1, and every frame list starts with
 * FC02D52B, the alarm-off order the screen sends on opening.
 */
package com.teldelia.ble.taiya.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelia.ble.taiya.provider.DevicesProvider;
import com.teldelia.ble.taiya.stubs.TpmsReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import vn.skyauto.ble.tpms.R;

@RunWith(RobolectricTestRunner.class)
public class IdSetActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TpmsReceiver receiver = new TpmsReceiver();

    /**
     * Runs before each test; attaching here lets open() connect, so frames written by the screen
     * reach the receiver's log.
     */
    @Before
    public void attachReceiver() {
        receiver.putSensor(1, "1234ABCD");
        receiver.attach();
    }

    private IdSetActivity open() {
        IdSetActivity activity = Robolectric.buildActivity(IdSetActivity.class).setup().get();
        // Idling runs the connect, service discovery and descriptor write that BleManager waits on
        // before its first write.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * No selection, so the value goes into the single row of the table.
     */
    private void store(String column, String id) {
        ContentValues values = new ContentValues();
        values.put(column, id);
        context.getContentResolver().update(DevicesProvider.DevicesColumns.CONTENT_URI, values, null, null);
    }

    private String stored(String column) {
        try (Cursor cursor = context.getContentResolver().query(DevicesProvider.DevicesColumns.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(column));
        }
    }

    private static String text(IdSetActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen, types the ID into the left front field and presses Save. */
    private void saveTyped(String id) {
        IdSetActivity activity = open();
        ((EditText) activity.findViewById(R.id.editText1)).setText(id);
        activity.findViewById(R.id.savebtn).performClick();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A dismissed dialog's decor view is detached, so this tells shown from closed.
     */
    private static boolean onScreen(AlertDialog dialog) {
        return dialog.getWindow().getDecorView().isAttachedToWindow();
    }

    @Test
    public void showsStoredIds() {
        store("id1", "1234ABCD");
        store("id3", "A1B2C3D4");
        IdSetActivity activity = open();
        assertEquals("1234ABCD", text(activity, R.id.editText1));
        // Wheel 2 still holds the seeded 00000000, and the screen is expected to show that as an
        // empty field.
        assertEquals("", text(activity, R.id.editText2));
        assertEquals("A1B2C3D4", text(activity, R.id.editText3));
    }

    @Test
    public void openingTurnsAlarmOff() {
        open();
        assertEquals(List.of("FC02D52B"), receiver.getFrames());
    }

    @Test
    public void saveSendsTypedIdAndStoresConfirmedOne() {
        saveTyped("12 34 ab CD");
        // A second idle delivers the receiver's echo, posted to the main looper, which
        // BleManager.read then stores as id1.
        shadowOf(getMainLooper()).idle();
        // The set frame is FC 07 04 01 12 34 AB CD with check byte BE, since
        // FC^07^04^01^12^34^AB^CD = BE.
        assertEquals(List.of("FC02D52B", "FC0704011234ABCDBE"), receiver.getFrames());
        assertEquals("1234ABCD", stored("id1"));
    }

    @Test
    public void saveRefusesIdThatIsNotEightHexDigits() {
        saveTyped("1234ABC");
        assertEquals(context.getString(R.string.toast1), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("FC02D52B"), receiver.getFrames());
    }

    @Test
    public void saveRefusesIdOfAnotherWheel() {
        store("id2", "1234ABCD");
        // Lower-case input still collides with wheel 2's 1234ABCD, so the check is expected to
        // ignore case.
        saveTyped("1234abcd");
        assertEquals(context.getString(R.string.toastexist1), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("FC02D52B"), receiver.getFrames());
    }

    @Test
    public void studyFillsFieldWithReportedId() {
        IdSetActivity activity = open();
        activity.findViewById(R.id.studybtn1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the study, so the dialog stays open while waiting.
        assertTrue(onScreen(dialog));

        // The receiver answers a study order three seconds after it arrives, so three seconds
        // covers the report for wheel 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("FC030601F8", receiver.getFrames().get(1));
        assertEquals("ID:1234ABCD", shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.study_success), ((TextView) dialog.findViewById(R.id.time_tv)).getText().toString());
        assertEquals("1234ABCD", text(activity, R.id.editText1));
        assertEquals("1234ABCD", stored("id1"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(onScreen(dialog));
    }

    @Test
    public void okLabelFollowsLanguage() {
        // commit() writes the same settings file the application reads, before the screen opens.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("LANGUAGE", 1).commit();
        open().findViewById(R.id.studybtn1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dialog2ch), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void cancelSendsCancelOrderOnNextTick() {
        open().findViewById(R.id.studybtn1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(onScreen(dialog));
        // The cancel order FC 03 07 01 F9 goes out within a second; the receiver drops its pending
        // report, so id1 keeps its seed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("FC02D52B", "FC030601F8", "FC030701F9"), receiver.getFrames());
        assertEquals("00000000", stored("id1"));
    }

    @Test
    public void studyTimesOutAfter120Seconds() {
        // Wheel 3 has no sensor, so the receiver never reports and only the timeout can close the
        // dialog.
        open().findViewById(R.id.studybtn3).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(onScreen(dialog));
        // Each tick reposts itself a second after it ran, so the 121st comes a little after 120 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the study order for wheel 3 comes the cancel order FC030703FB, sent when the time
        // runs out.
        assertEquals(List.of("FC02D52B", "FC030603FA", "FC030703FB"), receiver.getFrames());
        assertFalse(onScreen(dialog));
    }
}
