/*
 * Covers the path from a row's context menu on both launcher screens to SetRingtoneService and the
 * default sound it installs. setUp mounts external storage, grants the storage permission and
 * makes the playback and cache services unbindable; open() starts the screen for a launcher row,
 * and run() executes queued intent services, idling after each and returning SetRingtoneService's
 * last broadcast action. Tests vary the write-settings app op, the storage permission, the phone
 * type and the storage state to reach each dialog, permission flow and refusal toast, then call
 * the service directly with bad input.
 */
package com.mivorio.dev598876.app709455;

import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.os.*;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from both screens' context menus. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * P prefixes the service's action and extra names; the storage permission is granted in setUp
     * and denied in one test.
     */
    private static final String P = "com.mivorio.dev598876.app709455.SetRingtoneService.", STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screen under test, replaced by every open().
     */
    private Activity a;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    private void open(int row) throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // Calls the launcher's click handler directly, with the row as both position and id.
        launcher.onItemClick(null, null, row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen class is read from the started intent, so each test runs unchanged for
        // whichever screen a row opens.
        a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        run();
    }

    /** Picks a row's context menu entry: group 1 ringtone, 2 notification, 3 alarm. */
    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    /** Runs the requests sent (playlist manager, SetRingtoneService); gives SetRingtoneService's broadcast. */
    private String run() throws Exception {
        String result = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            // Only IntentService subclasses are executed; any other started service is just
            // dequeued.
            if (IntentService.class.isAssignableFrom(c))
                Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Only SetRingtoneService's last broadcast action is kept; null means it was never
            // started.
            if (c == SetRingtoneService.class)
                result = sent.get(sent.size() - 1).getAction();
            // Idling delivers pending main-looper work, including broadcasts, before the next
            // started service is taken.
            idle();
        }
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid; MODE_ERRORED denies it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The system's answer to the storage permission request. */
    private void answer(int result) {
        Intent data = new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Feeds the answer through the activity-result path used for requestPermissions, with the
        // request code the screen asked with.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(a).getLastRequestedPermission().requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void eachKindBecomesTheDefaultSoundInBothScreens() throws Exception {
        // Parallel arrays indexed by k; context group k + 1 selects the matching type, folder and
        // MediaStore flag.
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        for (int row = 0; row < 2; row++) {
            open(row);
            for (int k = 0; k < 3; k++) {
                choose(k + 1, 0);
                assertEquals(P + "RINGTONE_SET", run());
                // The default URI for that type must point at a MediaStore row in the matching
                // folder, flagged for that use, whose file holds the copied track.
                try (Cursor c = a.getContentResolver().query(getActualDefaultRingtoneUri(a, types[k]), null, null, null, null)) {
                    assertTrue(c.moveToFirst());
                    assertEquals(folders[k], c.getString(c.getColumnIndexOrThrow(Media.RELATIVE_PATH)));
                    assertEquals(1, c.getInt(c.getColumnIndexOrThrow(flags[k])));
                    assertEquals(8130, new File(c.getString(c.getColumnIndexOrThrow(Media.DATA))).length());
                }
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreen() throws Exception {
        setCanWrite(false);
        for (int row = 0; row < 2; row++) {
            open(row);
            choose(2, 0);
            // Accepting the write-settings dialog opens the app's system settings page for a
            // result.
            click(BUTTON_POSITIVE);
            Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
            setCanWrite(true);
            // Coming back with write access now allowed carries out the pending choice.
            shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals(P + "RINGTONE_SET", run());

            // Declining or cancelling drops the request.
            setCanWrite(false);
            choose(3, 0);
            // Declining and cancelling both dismiss the dialog, so a later result from settings
            // starts no service.
            click(BUTTON_NEGATIVE);
            choose(3, 0);
            ShadowDialog.getLatestDialog().cancel();
            idle();
            setCanWrite(true);
            shadowOf(a).callOnActivityResult(50, Activity.RESULT_OK, null);
            assertNull(run());
        }
    }

    @Test
    public void withoutStoragePermissionTheGrantCarriesOutTheChoice() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        for (int row = 0; row < 2; row++) {
            open(row);
            choose(3, 0);
            // A denied first request starts nothing.
            answer(PERMISSION_DENIED);
            assertNull(run());
            // With the rationale flag set a dialog explains first; its positive button requests
            // again, and the grant carries out the alarm choice.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            choose(3, 0);
            click(BUTTON_POSITIVE);
            answer(PERMISSION_GRANTED);
            assertEquals(P + "RINGTONE_SET", run());
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        }
    }

    @Test
    public void refusalsEachShowTheirToast() throws Exception {
        for (int row = 0; row < 2; row++) {
            open(row);
            // Row 2 is the live stream, refused as ringtone and as notification sound.
            choose(1, 2);
            assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
            choose(2, 2);
            assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
            // Without a phone radio the ringtone is refused, and with storage unmounted the alarm
            // is too; none of these reaches the service.
            shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            choose(1, 0);
            assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            choose(3, 0);
            assertEquals("Unable to set the alarm sound: no external storage is available", ShadowToast.getTextOfLatestToast());
            assertNull(run());
            // Restores phone type and storage before the next row's screen is opened.
            shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    @Test
    public void serviceReportsErrorForMissingAssetAndUnknownType() throws Exception {
        // Type 99 with an existing asset and TYPE_ALARM with a missing asset both end in the ERROR
        // broadcast, and no default alarm sound is set.
        for (int type : new int[] {TYPE_ALARM, 99}) {
            app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "RINGTONE_TYPE", type).putExtra(P + "AUDIO_ITEM",
                    new AudioItem(type == 99 ? "audio/tone_a.wav" : "audio/none.wav", "x", "", AudioItem.Type.ASSET)));
            assertEquals(P + "ERROR", run());
        }
        assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
