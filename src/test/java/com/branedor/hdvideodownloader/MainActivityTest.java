/*
 * Checks MainActivity and its BrowserView under Robolectric: the start page and the progress bar
 * around a page load, a site chosen from the options menu being saved and loaded again after the
 * activity is recreated, and Back walking the WebView history before it finishes the activity.
 * chooseSite is shared with SiteParserTest so both pick a site the way a user does.
 */
package com.branedor.hdvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** Opens the options menu and taps the site of that name, as a user does. */
	static void chooseSite(MainActivity activity, String site)
	{
		// RoboMenu receives the items that onCreateOptionsMenu adds, so the item with the wanted
		// title can be found by its text.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for(int i = 0; i < menu.size(); i++)
		{
			if(site.equals(menu.getItem(i).getTitle().toString()))
			{
				// Clicking through the shadow activity reaches onOptionsItemSelected with the
				// item's id, which is the site's array index.
				shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
				return;
			}
		}
		// A title missing from the menu fails at once instead of leaving the previous site loaded.
		throw new AssertionError("no menu item " + site);
	}

	@Test
	public void startOpensTheStartPageAndShowsTheFinishedPage()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.web_view);
		// With no site chosen yet, the first SITE_URLS entry, Videobash, is loaded.
		assertEquals("http://www.videobash.com", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		View bar = activity.findViewById(R.id.progress);
		// Starting a page shows the progress bar, and finishing it hides the bar again.
		client.onPageStarted(web, "http://www.videobash.com/", null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The finished page's address is also written into the addrss field.
		client.onPageFinished(web, "http://www.videobash.com/");
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("http://www.videobash.com/", ((EditText) activity.findViewById(R.id.addrss)).getText().toString());
	}

	@Test
	public void aChosenSiteIsStoredLoadedAndOpenedAgainAfterARestart()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		chooseSite(controller.get(), "Vimeo");
		SharedPreferences preferences = controller.get().getSharedPreferences("com.branedor.videodownloader.APP_PREF_NAME", Context.MODE_PRIVATE);
		assertEquals("Vimeo", preferences.getString("com.branedor.videodownloader.SITE", null));
		assertEquals("http://vimeo.com/m/", preferences.getString("com.branedor.videodownloader.APP_URL", null));
		WebView web = (WebView) controller.get().findViewById(R.id.web_view);
		assertEquals("http://vimeo.com/m/", shadowOf(web).getLastLoadedUrl());

		// recreate destroys and rebuilds the activity together with its WebView, and the new
		// WebView loads Vimeo again instead of the Videobash default.
		controller.recreate();
		WebView recreated = (WebView) controller.get().findViewById(R.id.web_view);
		assertNotSame(web, recreated);
		assertEquals("http://vimeo.com/m/", shadowOf(recreated).getLastLoadedUrl());
	}

	@Test
	public void backShowsThePreviousPageThenLeaves()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.web_view);
		// Robolectric's WebView keeps no history of its own: the two pages that the user saw
		shadowOf(web).pushEntryToHistory("http://www.videobash.com/");
		shadowOf(web).pushEntryToHistory("http://www.ted.com/");
		// Two entries in the history mean canGoBack is true, so the first Back returns to
		// Videobash and the activity stays open.
		activity.onBackPressed();
		assertEquals("http://www.videobash.com/", web.getUrl());
		assertFalse(activity.isFinishing());
		// At the first history entry canGoBack is false, so Back falls through to the default and
		// finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
