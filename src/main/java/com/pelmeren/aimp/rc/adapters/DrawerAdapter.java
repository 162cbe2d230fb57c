/*
 * Feeds the navigation drawer list from AimpState: three fixed rows followed by one row per
 * playlist. Position 0 is the favourites entry and position 1 the queue entry. Position 2 is a
 * header that cannot be clicked and shows the playlist count. Positions from 3 onward map to
 * playlist position minus START_VIEWS_COUNT. The row type decides both which layout initItem
 * inflates and how getView fills it. The favourites count is pushed in through setFavouritesSize,
 * while the queue and playlist figures are read from AimpState each time a row is drawn.
 */
package com.pelmeren.aimp.rc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.Playlist;

public class DrawerAdapter extends BaseAdapter
{
	/**
	 * Number of fixed rows before the first playlist. getItemsCount adds the playlist count, so 5
	 * playlists give 8 rows.
	 */
	public static final int START_VIEWS_COUNT = 3;
	
	public final static int TYPE_SEPARATOR = 0;
	public final static int TYPE_LIST = 1;
	public final static int TYPE_FAVS = 2;
	public final static int TYPE_QUEUE = 3;
	
	private final static int HEADER_POS_LISTS = 2;
	private AimpState mAimpState;
	private LayoutInflater mInflater;
	private Context mContext;
	private int mFavouritesSize;
	
	static class ViewHolder
	{
		TextView text;
		TextView listAmount;
		ImageView icon;
	}
	
	public DrawerAdapter(AimpState state, Context context)
	{
		mAimpState = state;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
		
	private int getItemsCount()
	{
		int result = 0;
		int playlists = mAimpState.getPlaylists().size();
		result = START_VIEWS_COUNT + playlists;		
		return result;
	}
	
	@Override
	public int getCount()
	{
		return getItemsCount();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}	
	
	@Override
	public boolean isEnabled(int position)
	{
		// Only the header row returns false, which keeps the list from treating it as clickable.
		boolean result = true;
		int type = getItemViewType(position);
		if (type == TYPE_SEPARATOR)
		{
			result = false;
		}		
		return result;
	}
	
	/**
	 * Stores the count shown on the favourites row and redraws the list, because the adapter has
	 * no source for that count of its own.
	 */
	public void setFavouritesSize(int size)
	{
		mFavouritesSize = size;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position)
	{
		// Maps a position to a row type. For example, position 2 gives TYPE_SEPARATOR, and
		// position 4 gives TYPE_LIST for playlist 1.
		return position == 0 ? TYPE_FAVS : position == 1 ? TYPE_QUEUE : position == HEADER_POS_LISTS ? TYPE_SEPARATOR
				: TYPE_LIST;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View item = convertView;
		if (item == null)
		{
			item = initItem(position, parent);
		}

		// The tag was set in initItem. Because the list reuses views only within the same view
		// type, a reused view has the holder that matches this row's layout.
		ViewHolder holder = (ViewHolder) item.getTag();

		switch (getItemViewType(position))
		{
			case TYPE_FAVS:
			{
				holder.text.setText("Избранные");
				holder.listAmount.setText(String.valueOf(mFavouritesSize));
				holder.icon.setImageResource(R.drawable.drawer_favourites);
				break;
			}
			case TYPE_QUEUE:
			{
				holder.text.setText("Очередь");
				String amount = String.valueOf(mAimpState.getQueueManager().getQueue().size());
				holder.listAmount.setText(amount);
				holder.icon.setImageResource(R.drawable.drawer_queue);
				break;
			}
			case TYPE_SEPARATOR:
			{
				final String plistsText = mContext.getString(R.string.playlists);
				holder.text.setText(plistsText + " (" + mAimpState.getPlaylists().size() + ")");
				break;
			}
			case TYPE_LIST:
			{
				// Subtracting START_VIEWS_COUNT maps position 3 to playlist 0.
				holder.text.setText(mAimpState.getPlaylists().get(position - START_VIEWS_COUNT).getTitle());
				holder.listAmount.setText(String.valueOf(mAimpState.getPlaylists().get(position - START_VIEWS_COUNT)
						.getEntriesCount()));
				break;
			}
			default:
			{
				break;
			}
		}

		return item;
	}

	@Override
	public int getViewTypeCount()
	{
		// The four types, 0 to 3, match the TYPE_ constants. The list needs every value from
		// getItemViewType to be below this count.
		return 4;
	}

	private View initItem(int position, ViewGroup parent)
	{
		ViewHolder holder = new ViewHolder();
		View item;
		switch (getItemViewType(position))
		{
			case TYPE_SEPARATOR:
			{
				item = mInflater.inflate(R.layout.drawer_header_item, parent, false);
				// The header layout is itself the TextView, so listAmount and icon stay null for
				// it. The separator branch in getView only touches text.
				holder.text = (TextView) item;
				break;
			}
			default:
			{
				item = mInflater.inflate(R.layout.drawer_list_item, parent, false);
				holder.text = (TextView) item.findViewById(R.id.item_text);
				holder.listAmount = (TextView) item.findViewById(R.id.item_size);
				holder.icon = (ImageView) item.findViewById(R.id.item_pic);
				break;
			}
		}

		item.setTag(holder);
		return item;
	}
	
}
