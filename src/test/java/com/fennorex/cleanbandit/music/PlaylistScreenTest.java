/*
 * Launches the main activity through Host while the local media server is up, then checks the
 * action bar title, the list rows against the track_titles resource plus two remote entries, and
 * the idle player controls.
 */
package com.fennorex.cleanbandit.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J1: the playlist screen opens from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
  @Test
  public void opensWithTheTracksOfTheArraysAndTheControls() throws Exception
  {
    MediaServer server = MediaServer.startDefault();
    Host host = new Host();
    Audio616908 activity = host.launch().get();
    server.stop();

    assertEquals("Playlist", activity.getSupportActionBar().getTitle().toString());
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView create its row views;
    // without it getChildCount is 0 and the loop checks nothing.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    // The remote playlist's entry shows the two tracks it lists.
    String[] titles = activity.getResources().getStringArray(R.array.Audio616908_track_titles);
    // With n resource titles the copy has n+1 slots: for n = 3, slot 2 becomes Bonus One and slot
    // 3 Bonus Two, so the last resource title is not expected.
    String[] expected = Arrays.copyOf(titles, titles.length + 1);
    expected[titles.length - 1] = "Bonus One";
    expected[titles.length] = "Bonus Two";
    assertEquals(expected.length, list.getAdapter().getItemCount());
    for (int i = 0; i < list.getChildCount(); i++)
    {
      TextView row = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
      assertEquals(expected[i], row.getText().toString());
    }
    assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    assertNotNull(activity.findViewById(R.id.seekbar));
    assertTrue(activity.findViewById(R.id.play).isShown());
  }
}
