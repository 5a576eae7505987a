/*
 * Binds a Playlist to RecyclerView rows, reading each row's cache state from an optional
 * AudioCacheStore. Either source can be swapped at any time, and each swap rebinds every row. Row
 * listeners are attached once per holder in onCreateViewHolder and look up the holder's position
 * when fired, so recycled rows report their current position.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the episode's title and its cache state; the playlist's
 * current row is marked. A tap and a long press (context menu) are handed to the listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface AudioListAdapterListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final AudioListAdapterListener listener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Package-visible and may be null; getItemCount then reports no rows.
	 */
	Playlist playlist;
	private AudioCacheStore cacheStore;

	public AudioListAdapter(Context context, AudioListAdapterListener listener,
		ContextMenuListener contextMenuListener, Playlist playlist, AudioCacheStore cacheStore)
	{
		this.context = context;
		this.listener = listener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds all rows, as the adapter cannot tell which positions changed.
		notifyDataSetChanged();
	}

	/** null while the cache service is not bound: rows then show no cache state. */
	public void setCacheStore(AudioCacheStore cacheStore)
	{
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext())
			.inflate(R.layout.audio_list_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read at click time; RecyclerView.NO_POSITION (-1) reaches the listener when the
				// row has been removed but not yet laid out again.
				listener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// The current row is both bolded and activated, so a row background that has an activated
		// state marks it too.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item != null ? item.title : "");
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
		// NONE is shown when no store is bound or getItem returned null for this position.
		CacheItem.CacheState state = cacheStore != null && item != null
			? cacheStore.getStatus(item.uri) : CacheItem.CacheState.NONE;
		holder.status.setText(state.getLabel(context));
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView status;

		/**
		 * Looks up both text views once, so binding does no findViewById.
		 */
		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.list_item_title);
			status = row.findViewById(R.id.list_item_status);
		}
	}
}
