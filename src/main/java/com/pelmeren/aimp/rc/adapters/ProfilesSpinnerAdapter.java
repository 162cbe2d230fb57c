/*
 * Lists saved connection profiles in a spinner and checks in the background whether a host answers
 * at each one. Each profile is wrapped in a ProfileInfo whose name, address and port cannot be
 * changed, and which also holds the last version reply and whether a check has finished.
 * requeryHosts resets every entry and sends one version request per profile on a cached thread
 * pool. An AvailabilityListener for each request writes the outcome back into its entry, counts
 * finished replies and reports progress through CheckerListener. A generation counter, raised by
 * each requery and each profile reload, lets replies from an earlier round be ignored.
 */
package com.pelmeren.aimp.rc.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelmeren.aimp.rc.activities.WelcomeActivity;
import com.pelmeren.aimp.rc.prefs.ProfilesDatabase.ConnectionProfile;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.Controller.AimpVersions;
import com.pelmeren.aimp.rc.remote.onResultListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfilesSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	/**
	 * The setters throw, so identity is fixed once wrapped. Only setState changes: a null versions
	 * value with checked true means the host is unreachable.
	 */
	public class ProfileInfo extends ConnectionProfile
	{
		private AimpVersions mVersions;
		private boolean mChecked;

		public ProfileInfo(ConnectionProfile profile, AimpVersions versions, boolean checked)
		{
			super(profile.getIp(), profile.getPort(), profile.getName());
			mVersions = versions;
			mChecked = checked;
		}

		public AimpVersions getVersions()
		{
			return mVersions;
		}

		public boolean isChecked()
		{
			return mChecked;
		}

		public boolean isReachable()
		{
			return mVersions != null;
		}

		@Override
		public void setIp(String ip)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setName(String name)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void setPort(int port)
		{
			throw new UnsupportedOperationException();
		}

		public void setState(AimpVersions versions, boolean checked)
		{
			mChecked = checked;
			mVersions = versions;
		}
	}

	/**
	 * Listener for hosts availability. Notifies when updating for first host starts,
	 * when each update finishes and when updating for all hosts finishes.
	 * 
	 */
	public interface CheckerListener
	{
		public void onCheckingFinished();

		public void onCheckingStarted();

		public void onItemScanned(int position, boolean availability);
	}

	/**
	 * Records the generation when it is created. onResult or onException stores the outcome, and
	 * onFinish reports mAvailable, so the report is right only if one of those two ran earlier for
	 * this request.
	 */
	private class AvailabilityListener extends onResultListener<AimpVersions>
	{
		private int mItemNum;
		private boolean mAvailable;
		private final int mRequery;

		/**
		 * Built with a null listener target, so reporting goes through mUpdateListener and not
		 * through the base class.
		 */
		public AvailabilityListener(int itemNum)
		{
			super(null);
			mRequery = mRequeryGeneration;
			// Only the first profile's listener fires onCheckingStarted, once per requery and
			// before any request is sent.
			if (itemNum == 0 && mUpdateListener != null)
			{
				mUpdateListener.onCheckingStarted();
			}
			this.mItemNum = itemNum;
		}

		/**
		 * A listener created in generation 3 is stale once a requery raises the counter to 4. Its
		 * reply then neither updates an entry nor counts toward the round.
		 */
		private boolean isStale()
		{
			return mRequery != mRequeryGeneration;
		}

		@Override
		public void onException(Exception e)
		{
			if (!isStale())
			{
				mProfiles.get(mItemNum).setState(null, true);
			}
			mAvailable = false;
			super.onException(e);
		}

		@Override
		public void onFinish(AimpVersions result)
		{
			if (isStale())
			{
				super.onFinish(result);
				return;
			}
			// Counts toward the current round only. When the count reaches the profile count (the
			// third reply of 3), onCheckingFinished fires.
			mCheckedAmount++;
			if (mUpdateListener != null)
			{
				mUpdateListener.onItemScanned(mItemNum, mAvailable);
			}
			if (mCheckedAmount == mProfiles.size())
			{
				if (mUpdateListener != null)
				{
					mUpdateListener.onCheckingFinished();
				}
			}

			notifyDataSetChanged();
			super.onFinish(result);
		}

		@Override
		public void onResult(AimpVersions result)
		{
			if (!isStale())
			{
				mProfiles.get(mItemNum).setState(result, true);
			}
			mAvailable = true;
			super.onResult(result);
		}
	}

	private static class Holder
	{
		public TextView textMain;
		public TextView textSecondary;
	}

	private static final String TAG = ProfilesSpinnerAdapter.class.getSimpleName();

	private ArrayList<ProfileInfo> mProfiles = new ArrayList<ProfileInfo>();
	private LayoutInflater mInflater;
	private int mSelectedItem = -1;
	/**
	 * Integer.MAX_VALUE marks flags not yet captured. The first inflated row stores the default
	 * paint flags of its text.
	 */
	private int mDefaultPaintFlags = Integer.MAX_VALUE;
	private static final int TYPE_SIMPLE = 0;
	private static final int TYPE_SELECTED = 1;

	private Controller mControl;
	private CheckerListener mUpdateListener;
	private ExecutorService mVersionsExecutor;
	private volatile int mCheckedAmount;
	/**
	 * Generation number compared by each listener against the one it recorded at creation.
	 */
	private volatile int mRequeryGeneration;

	public ProfilesSpinnerAdapter(ArrayList<ConnectionProfile> profiles, LayoutInflater inflater, Controller control)
	{
		prepareProfilesInfo(profiles);

		mInflater = inflater;
		mControl = control;
		mVersionsExecutor = Executors.newCachedThreadPool();
	}

	private void prepareProfilesInfo(ArrayList<ConnectionProfile> profiles)
	{
		// Raised so that replies meant for the old list, whose positions may now point at
		// different profiles, are dropped.
		mRequeryGeneration++;
		mProfiles.clear();
		for (int i = 0; i < profiles.size(); i++)
		{
			ConnectionProfile entry = profiles.get(i);
			mProfiles.add(new ProfileInfo(entry, null, false));
		}
	}

	public void closeExecutor()
	{
		mVersionsExecutor.shutdownNow();
	}

	@Override
	public int getCount()
	{
		return mProfiles != null ? mProfiles.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mProfiles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		return position == mSelectedItem ? TYPE_SELECTED : TYPE_SIMPLE;
	}

	private View getPreparedView(int position, View convertView, Holder holder)
	{
		// Resets the flags first, because a reused view may still carry the strike-through of
		// another profile.
		if (holder.textMain.getPaintFlags() != mDefaultPaintFlags)
		{
			holder.textMain.setPaintFlags(mDefaultPaintFlags);
		}
		holder.textMain.setText(mProfiles.get(position).getName());
		String availText = null;
		// There are three states: not yet checked shows the checking text, checked with versions
		// shows the AIMP version, and checked with null shows the unreachable text.
		if (mProfiles.get(position).isChecked())
		{
			final AimpVersions versions = mProfiles.get(position).getVersions();
			if (versions != null)
			{
				availText = "Доступен" + ": AIMP v." + mProfiles.get(position).getVersions().getAimpVersion();
				// A host that answers with a plugin version not supported by WelcomeActivity has
				// its name struck through.
				if (!WelcomeActivity.isPluginVersionSupported(versions))
				{
					// Strike-through is only added to a view still at default flags. Recycled
					// views carry the flags over, so they are restored at the top of this method.
					if (holder.textMain.getPaintFlags() == mDefaultPaintFlags)
					{
						holder.textMain.setPaintFlags(holder.textMain.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
				}
				else if (holder.textMain.getPaintFlags() != mDefaultPaintFlags)
				{
					holder.textMain.setPaintFlags(mDefaultPaintFlags);
				}
			}
			else
			{
				availText = "Недоступен";
			}
		}
		else
		{
			availText = "Проверка...";
		}

		holder.textSecondary.setText(availText);

		// Only the selected row gets the highlight. Other rows are set to transparent so a reused
		// view loses any highlight it carried.
		if (getItemViewType(position) == TYPE_SELECTED)
		{
			convertView.setBackgroundColor(0x7036A7CC);
		}
		else
		{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder = null;
		if (convertView == null)
		{
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
			holder = new Holder();
			holder.textMain = (TextView) convertView.findViewById(android.R.id.text1);
			holder.textSecondary = (TextView) convertView.findViewById(android.R.id.text2);
			// Default flags are captured once, from the first view inflated, before any
			// strike-through is applied.
			if (mDefaultPaintFlags == Integer.MAX_VALUE)
			{
				mDefaultPaintFlags = holder.textMain.getPaintFlags();
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		return getPreparedView(position, convertView, holder);
	}

	@Override
	public int getViewTypeCount()
	{
		// Two types, so the selected row and plain rows are reused separately.
		return 2;
	}

	/**
	 * To be used when profiles were updated, but no other actions apply; e.g.
	 * you just moved some elements only
	 */
	public void notifyHostsChanged()
	{
		requeryHosts();
		notifyDataSetChanged();
	}

	/**
	 * Reloads the given profiles and rechecks all hosts.
	 */
	public void notifyHostsMayChanged(ArrayList<ConnectionProfile> profiles)
	{
		prepareProfilesInfo(profiles);
		notifyHostsChanged();
	}

	/**
	 * This will invoke an asynchronous update for all hosts. Each is updated
	 * independently, so you may get not synchronized updates.
	 * 
	 * @see CheckerListener
	 */
	public void requeryHosts()
	{
		// Reset before the requests go out, so this round's count starts at 0. With no profiles,
		// neither the started nor the finished callback fires.
		mCheckedAmount = 0;
		// Raising the generation makes replies still pending from the last round stale.
		mRequeryGeneration++;
		int itemNum = 0;
		for (ProfileInfo prof : mProfiles)
		{
			// Each entry goes back to unchecked, so it shows the checking text until its reply
			// arrives. The listener gets its position in the same order as mProfiles.
			prof.setState(null, false);
			mControl.getVersionsExplicit(new AvailabilityListener(itemNum++), prof.getPort(), prof.getIp(),
					mVersionsExecutor);
		}
	}

	public void setCheckerListener(CheckerListener listener)
	{
		mUpdateListener = listener;
	}

	/**
	 * mSelectedItem starts at -1, which matches no position, so no row is highlighted until this
	 * is called.
	 */
	public void setSelectedItem(int selectedItem)
	{
		this.mSelectedItem = selectedItem;
		notifyDataSetChanged();
	}
}
