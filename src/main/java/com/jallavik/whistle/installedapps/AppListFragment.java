/*
 * Lists the installed applications, each with a toggle that marks it as a favourite. onCreateView
 * inflates the layout, loads a banner ad and starts LoadAppsTask. The task shows a progress
 * dialog, builds AppInfo entries from PackageManager in the background, then dismisses the dialog
 * and sets AppListAdapter on the ListView. The adapter marks each row from the list saved by
 * SelectedAppsStore, and a tap adds the app to that list or removes it.
 */
package com.jallavik.whistle.installedapps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jallavik.whistle.flashalert.R;

import java.util.ArrayList;
import java.util.List;

/******************************************************************
 * Class to show list of all installed application in phone
 */

public class AppListFragment extends Fragment
{
	Activity activity;
	private PackageManager packageManager = null;
	/**
	 * Written by the background thread in doInBackground and read on the UI thread in
	 * onPostExecute.
	 */
	private List<AppInfo> apps = null;
	View rootView;
	ProgressDialog progressDialog;
	private AppListAdapter adapter;
	private ListView listView;
	SelectedAppsStore store;
	public static AppListFragment newInstance()
	{
		return new AppListFragment();
	}

	
	/**
	 * The default skips packages whose versionName is null.
	 */
	private ArrayList<AppInfo> getInstalledApps()
	{
		return getInstalledApps(false); 
	}

	private ArrayList<AppInfo> getInstalledApps(boolean getSysPackages)
	{
		ArrayList<AppInfo> res = new ArrayList<AppInfo>();
		List<PackageInfo> packs = packageManager.getInstalledPackages(
				PackageManager.GET_META_DATA);
		for (int i = 0; i < packs.size(); i++)
		{
			PackageInfo p = packs.get(i);
			// With getSysPackages false, a package with a null versionName is left out; with true,
			// every package is kept.
			if ((!getSysPackages) && (p.versionName == null))
			{
				continue;
			}
			AppInfo newInfo = new AppInfo();
			// The label and icon are loaded for each package, which is the slow part that runs
			// inside LoadAppsTask.
			newInfo.label = p.applicationInfo.loadLabel(packageManager).toString();
			newInfo.packageName = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = p.applicationInfo.loadIcon(packageManager);
			res.add(newInfo);
		}
		return res;
	}

	public void loadAd()
	{
		// Uses rootView, so it can run only after onCreateView has inflated the layout.
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		rootView = inflater.inflate(R.layout.fragment_list, container, false);
		loadAd();
		listView = (ListView) rootView.findViewById(R.id.posts_list);

		// apps is filled off the UI thread; the list gets its adapter only in onPostExecute. The
		// PackageManager is taken here, as the activity may be gone by the time the task runs.
		packageManager = getActivity().getPackageManager();
		new LoadAppsTask().execute();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Used by onPostExecute as the adapter's context; this runs after onCreateView has already
		// started the task.
		activity = getActivity();
		packageManager = activity.getPackageManager();
		
		 store  = new SelectedAppsStore();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class LoadAppsTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... args)
		{
			
			apps = getInstalledApps();

			return null;

		}

		/**
		 * When the task is over, shows the loaded applications in the list
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			progressDialog.dismiss();
			// The cast holds because getInstalledApps builds an ArrayList.
			adapter = new AppListAdapter(activity, (ArrayList<AppInfo>) apps);
			listView.setAdapter(adapter);

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Shown before the background work starts and dismissed in onPostExecute once the list
			// is ready.
			progressDialog = ProgressDialog.show(getActivity(), "", "Loading application info...");

		}

	}

	public class AppListAdapter extends BaseAdapter
	{
		ArrayList<AppInfo> apps;
		SelectedAppsStore store;
		private Context context;

		public AppListAdapter(Context context, ArrayList<AppInfo> apps)
		{
			super();
			this.context = context;
			this.apps = apps;
			store = new SelectedAppsStore();

		}

		/**
		 * Loads and parses the whole saved list on every call, then compares package names. When
		 * nothing has been saved, loadApps returns null and the result is false.
		 */
		public boolean isFavourite(AppInfo appInfo)
		{
			boolean result = false;

			List<AppInfo> favApps = store.loadApps(context);

			if (favApps != null)
			{
				for (AppInfo app : favApps)
				{

					if (app.packageName.equals(appInfo.packageName))
					{
						result = true;
					}
				}
			}

			return result;

		}

		@Override
		public int getCount()
		{
			return apps.size();
		}

		@Override
		public Object getItem(int position)
		{
			return apps.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the id, so ids are not stable if the list changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder;
			// A new row view is inflated only when no recycled view is passed in, and its holder
			// is kept in the view's tag for reuse.
			if (convertView == null)
			{
				LayoutInflater mInflater = (LayoutInflater) context.
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.item_posts_list, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.txtPostTitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.sicon);
				holder.favourite = (ImageView) convertView
						.findViewById(R.id.favouritesToggle);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final AppInfo app = (AppInfo) getItem(position);
			holder.title.setText(app.label);

			holder.icon.setImageDrawable(app.icon);

			// The favourite state is read from the store on every bind, so a recycled row never
			// keeps the icon or tag of its last app.
			if (isFavourite(app))
			{
				holder.favourite.setImageResource(R.drawable.ic_favorite);
				holder.favourite.setTag("active");
			}
			else
			{
				holder.favourite.setImageResource(R.drawable.ic_favorite_outline);
				holder.favourite.setTag("deactive");
			}

			final ViewHolder clickHolder = holder;

			// A new listener replaces the old one on each bind and captures this row's position.
			holder.favourite.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{

					// The tag holds the current state: "deactive" adds the app, and any other
					// value removes it.
					if (clickHolder.favourite.getTag().toString().equalsIgnoreCase("deactive"))
					{

						// Gson skips the transient icon, so only the label, package name and
						// version are saved.
						store.addApp(context, apps.get(position));
						clickHolder.favourite.setTag("active");
						clickHolder.favourite.setImageResource(R.drawable.ic_favorite);

					}
					else
					{
						store.removeApp(context, apps.get(position));
						clickHolder.favourite.setTag("deactive");
						clickHolder.favourite.setImageResource(R.drawable.ic_favorite_outline);

					}

				}
			});

			return convertView;
		}

		private class ViewHolder
		{
			TextView title;
			ImageView icon;

			ImageView favourite;

		}
	}

}
