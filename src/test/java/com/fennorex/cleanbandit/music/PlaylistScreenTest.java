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

/** J1: the playlist screen opens from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
  @Test
  public void opensWithTheTracksOfTheArraysAndTheControls()
  {
    Host host = new Host();
    Audio616908 activity = host.launch().get();

    assertEquals("Playlist", activity.getSupportActionBar().getTitle().toString());
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    // The remote playlist can't be fetched without its server, so its entry is left out.
    String[] titles = activity.getResources().getStringArray(R.array.Audio616908_track_titles);
    assertEquals(titles.length - 1, list.getAdapter().getItemCount());
    for (int i = 0; i < titles.length - 1; i++)
    {
      TextView row = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
      assertEquals(titles[i], row.getText().toString());
    }
    assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    assertNotNull(activity.findViewById(R.id.seekbar));
    assertTrue(activity.findViewById(R.id.play).isShown());
  }
}
