/*
 * Binds each position of a Playlist to a row built from audio_playlist_row, filling it with that
 * item's text and marking the current track. Holders are made once and then recycled, so each bind
 * must set every visual property again. Taps and context-menu creation call the listeners with the
 * position the holder has at that moment, not the one it had when it was created. setPlaylist
 * swaps the data and redraws every row.
 */
package com.fennorex.cleanbandit.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold on a tinted background.
 * A tap and a long press go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
  public interface OnItemClickListener
  {
    void onItemClick(int position);
  }

  public interface OnItemContextMenuListener
  {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnItemClickListener clickListener;
  private final OnItemContextMenuListener contextMenuListener;
  /**
   * May be null: getItemCount then reports 0, so RecyclerView never calls onBindViewHolder, which
   * reads it without a check.
   */
  Playlist playlist;

  public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                         OnItemContextMenuListener contextMenuListener, Playlist playlist)
  {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Redraws every row, because the size and the current index may both differ in the new
    // playlist.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() { return (playlist != null) ? playlist.size() : 0; }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // The parent is passed so the row's layout params resolve, but it is not attached, because
    // RecyclerView adds the view itself.
    final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The position is read when the tap happens, and it is RecyclerView.NO_POSITION (-1) if
        // the row is being removed. Either listener may be null, and then the event is dropped.
        if (clickListener != null)
          clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        if (contextMenuListener != null)
          contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position)
  {
    AudioItem item = playlist.getItem(position);
    boolean current = playlist.isCurrentIndex(position);
    // A null item shows as blank text, not as stale text from a recycled row.
    holder.title.setText((item != null) ? item.title : "");
    holder.description.setText((item != null) ? item.description : "");
    // Both branches are set because a recycled holder may still carry the bold style or the tint
    // from the row it showed before; the value 0 clears the tint.
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.itemView.setBackgroundColor(current ? 0x331565C0 : 0);
  }

  static class ViewHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;

    ViewHolder(View itemView)
    {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.row_title);
      description = (TextView) itemView.findViewById(R.id.row_description);
    }
  }
}
