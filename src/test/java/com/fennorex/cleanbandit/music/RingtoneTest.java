/*
 * Drives the activity's context-menu handler to set tracks as ringtone, notification or alarm
 * sound, and checks the permission steps, the refusals, the broadcasts the set-ringtone service
 * sends back and the MediaStore rows the default sounds point at. Each test starts from launch,
 * with write-settings not granted, and records every ACTION_RINGTONE_SET and ACTION_ERROR local
 * broadcast in answers. Permissions are changed through Robolectric shadows and their results
 * handed to the activity by hand. The copied sound is compared byte for byte with its asset or
 * served file.
 */
package com.fennorex.cleanbandit.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** J13: a track set as ringtone, notification or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
  /**
   * The one permission the activity is expected to ask for storage; each recorded request is
   * compared with it as an array.
   */
  private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

  private Host host;
  private Audio616908 activity;
  /**
   * Every local broadcast in arrival order; tests read indexes 0 and 1, so the order the service
   * answers in matters.
   */
  private final List<Intent> answers = new ArrayList<Intent>();

  @Before
  public void launch()
  {
    // A phone as a new user has it: neither write-settings nor storage permission granted.
    host = new Host();
    // Done before launch so canWrite is false from the activity's start; setCanWrite itself
    // asserts that canWrite agrees.
    setCanWrite(false);
    activity = host.launch().get();
    // Both outcomes of the service go to one receiver, so a test can check which came and in what
    // order.
    IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
    filter.addAction(SetRingtoneService.ACTION_ERROR);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        answers.add(intent);
      }
    }, filter);
  }

  @Test
  public void setsTheFirstTrackAsRingtoneAfterThePermissionPrompts() throws IOException
  {
    // Group 1 with item 0 asks for the first track as ringtone; without write-settings permission
    // this shows a prompt dialog, answered by its positive button next.
    select(1, 0);
    click(AlertDialog.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    setCanWrite(true);
    // The result is RESULT_CANCELED although the permission is now granted, so the storage request
    // that follows shows that the activity rechecks canWrite rather than trusting the result code.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(STORAGE, request.requestedPermissions);
    host.shadowApp.grantPermissions(STORAGE);
    // Robolectric does not call onRequestPermissionsResult by itself, so the grant is recorded on
    // the shadow app and the callback is made by hand with a matching result.
    activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
    host.run();

    // The ringtone default must now name a MediaStore row for a copy of the morning_light.wav
    // asset in the public ringtones folder.
    assertSoundIsTheCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "morning_light.wav");
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, answers.get(0).getAction());
  }

  @Test
  public void notificationAndAlarmSoundsGoToTheirFolders() throws IOException
  {
    setCanWrite(true);
    host.shadowApp.grantPermissions(STORAGE);
    // Both permissions are already granted, so each selection goes on without a prompt: track 1
    // becomes the notification sound and track 2 the alarm.
    select(2, 1);
    select(3, 2);
    host.run();

    assertSoundIsTheCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "evening_tide.wav");
    assertSoundIsTheCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "night_drive.wav");
  }

  @Test
  public void refusedPermissionsSetNothing()
  {
    // Write settings: the prompt cancelled, then the settings screen left without granting.
    select(1, 0);
    // The negative button must close the prompt without opening the settings screen, so no
    // activity is started for a result.
    click(AlertDialog.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    select(1, 0);
    click(AlertDialog.BUTTON_POSITIVE);
    // Leaving the settings screen with canWrite still false must end the attempt before storage is
    // asked for.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(activity).getLastRequestedPermission());

    // Storage: refused at the system prompt, then after the rationale.
    setCanWrite(true);
    // The rationale flag is still false, so this selection goes straight to the system prompt,
    // which is then denied.
    select(2, 0);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
    // Once the rationale is due, the selection shows a dialog first, and its positive button makes
    // the second request.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
    select(3, 0);
    click(AlertDialog.BUTTON_POSITIVE);
    request = shadowOf(activity).getLastRequestedPermission();
    // The request code is expected to equal the group id of the selection, here 3 for an alarm.
    assertEquals(3, request.requestCode);
    activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
    host.run();

    // No service start and no default sound of any of the three types: every refused path stops
    // before the service.
    assertNull(host.shadowApp.getNextStartedService());
    for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
  }

  @Test
  public void liveStreamAndRingtoneWithoutTelephonyAreRefusedWithAToast()
  {
    setCanWrite(true);
    host.shadowApp.grantPermissions(STORAGE);
    // Track 4 is the live stream; refusing it must only raise a toast.
    select(2, 4);
    assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    // With phone type NONE a ringtone is refused while both permissions stay granted, so the toast
    // alone shows the refusal.
    shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    select(1, 0);
    assertEquals("This device has no telephony for a ringtone", ShadowToast.getTextOfLatestToast());
    host.run();

    // No broadcast at all: neither refusal reaches the service.
    assertTrue(answers.isEmpty());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void remoteTrackIsFetchedAndAMissingOneAnswersError() throws IOException
  {
    setCanWrite(true);
    host.shadowApp.grantPermissions(STORAGE);
    MediaServer server = MediaServer.startDefault();
    try
    {
      // Track 3 is fetched from the local server and set as the notification sound.
      select(2, 3);
      host.run();
      // A track whose URL the server answers with 404 is handed straight to the service, skipping
      // the activity, to reach its error path.
      Intent missing = new Intent(host.app, SetRingtoneService.class);
      missing.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("http://localhost:8616/music/missing.wav", "Missing", "", AudioItem.Type.FILE));
      missing.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
      host.deliver(missing);
      // LocalBroadcastManager delivers sendBroadcast through the main looper, so idling it is what
      // puts the answers into the list before they are checked.
      shadowOf(Looper.getMainLooper()).idle();
    }
    finally
    {
      server.stop();
    }
    // answers[0] is the remote track being set and answers[1] the error, in the order the two
    // requests ran.
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, answers.get(0).getAction());
    File copy = soundFile(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "remote_song.wav");
    // The copy must equal, byte for byte, the file the server serves from stubs/media.
    assertArrayEquals(read(new FileInputStream("stubs/media/remote_song.wav")), read(new FileInputStream(copy)));
    assertEquals(SetRingtoneService.ACTION_ERROR, answers.get(1).getAction());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
  }

  /**
   * Builds the menu item the activity's context-menu handler reads: the item id picks the track
   * row and the group id the sound kind, which these tests use as 1 ringtone, 2 notification, 3
   * alarm.
   */
  private void select(int group, int track)
  {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
  }

  /**
   * Presses a button of the latest dialog, then idles the main looper so the work the click posts
   * runs before the test goes on.
   */
  private static void click(int button)
  {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void setCanWrite(boolean allowed)
  {
    AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    // Checks that canWrite follows the mode just set, so each test starts from the state it
    // intends.
    assertEquals(allowed, Settings.System.canWrite(host.app));
  }

  /**
   * The file of the MediaStore row that the default sound of the type points at: a sound of that
   * kind, named as the track, in the public folder of the type.
   */
  private File soundFile(int type, String folder, String kind, String name)
  {
    // Reads the default sound's URI and its MediaStore row; the projection order fixes the indexes
    // 0 to 4 read below.
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    Cursor row = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, kind, MediaStore.MediaColumns.IS_PENDING }, null, null, null);
    assertTrue(row.moveToFirst());
    assertEquals(folder, row.getString(1));
    assertEquals(name, row.getString(2));
    // The kind flag, such as IS_RINGTONE, must be 1 and IS_PENDING 0, so the row is published and
    // marked as that sound.
    assertEquals(1, row.getInt(3));
    assertEquals(0, row.getInt(4));
    File file = new File(row.getString(0));
    row.close();
    return file;
  }

  private void assertSoundIsTheCopy(int type, String folder, String kind, String asset) throws IOException
  {
    File copy = soundFile(type, folder, kind, asset);
    // The asset is found under audio/ by the file name that is also the display name expected in
    // the row.
    assertArrayEquals(read(host.app.getAssets().open("audio/" + asset)), read(new FileInputStream(copy)));
  }

  private static byte[] read(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    // read returns -1 only at end of stream, and each pass writes exactly the count read, so the
    // output holds every byte once.
    while ((count = in.read(buffer)) != -1)
      out.write(buffer, 0, count);
    in.close();
    return out.toByteArray();
  }
}
