/*
 * Hosts one BrowserView fragment in the content area and lists the sites as an options menu.
 * Choosing a site stores its name and address in private shared preferences, then passes the
 * address to that fragment through Callbacks. Back moves the static WebView back through its
 * history and leaves the activity only when there is nothing to go back to.
 */
package com.branedor.hdvideodownloader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends FragmentActivity implements Constants
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager restores the fragment already there, and adding
		// another would stack a second one over it.
		if(savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BrowserView()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		for(int i = 0; i < SITES.length; i++)
		{
			menu.add(Menu.NONE, i, i, SITES[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int i = item.getItemId();
		getSharedPreferences("com.branedor.videodownloader.APP_PREF_NAME", Context.MODE_PRIVATE).edit()
		.putString("com.branedor.videodownloader.SITE", SITES[i])
		.putString("com.branedor.videodownloader.APP_URL", SITE_URLS[i])
		.commit();
		((Callbacks) getSupportFragmentManager().findFragmentById(android.R.id.content)).onItemSelected(SITE_URLS[i]);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back is used up while the WebView has history, and only on its first page does the
		// activity finish.
		if(BrowserView.web.canGoBack())
		{
			BrowserView.loadPreviousURL();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
