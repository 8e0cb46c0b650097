/*
 * Shows the installed-apps screen: a layout with a banner ad, the title "Installed Application",
 * and an AppListFragment added to main_content under the tag "fragment_list".
 */
package com.jallavik.whistle.installedapps;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jallavik.whistle.flashalert.R;

public class InstalledApps extends BaseActivity
{
	public void loadAd()
	{
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		// findViewById in loadAd needs the layout set by setContentView.
		loadAd();
		titleView.setText("Installed Application");
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        AppListFragment fragment = AppListFragment.newInstance();
		// When the activity is recreated, the fragment manager restores the earlier fragment, so
		// the new instance is added only when none is found under the tag.
		if (fragmentManager.findFragmentByTag("fragment_list") == null)
		{	fragmentTransaction.add(R.id.main_content, fragment, "fragment_list").commit();

		}
	}

}
