/*
 * Checks that each site's parser finds a video address in a finished page and offers it in the
 * Download dialog. The dialog's message holds the page title, and its field holds a file name
 * taken from the address. SiteServer acts as the http proxy, so plain http requests for the sites'
 * host names are answered locally with pages built by page(). A second test checks that a page
 * with no video, and a missing page, open no new dialog.
 */
package com.branedor.hdvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteParserTest
{
	SiteServer server;
	MainActivity activity;

	@Before
	public void start() throws Exception
	{
		server = new SiteServer();
		// Set before the activity is built, so its start page request already goes to the local
		// server.
		server.proxyOtherHosts();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	static String page(String title, int emptyScripts, String script)
	{
		// emptyScripts puts that many empty script elements before the one with content, so a
		// parser that picks a script by its position finds the content there; for example, 7 makes
		// the content the eighth script.
		return "<html><head><title>" + title + "</title></head><body>" + "<script></script>".repeat(emptyScripts) + "<script>" + script + "</script></body></html>";
	}

	/** With site chosen from the menu, the page at url finishes; checks the Download dialog that the parsed video opens, then cancels it. */
	void assertOffered(String site, String url, String title, String name) throws Exception
	{
		MainActivityTest.chooseSite(activity, site);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		WebView web = BrowserView.web;
		web.loadUrl(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// The page is fetched and parsed before the dialog appears, so waitFor polls until a
		// dialog newer than the one before is the latest.
		SiteServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the title followed by three line breaks and "Save As:".
		assertEquals(title + "\n\n\nSave As:", shadowOf(dialog).getMessage().toString());
		assertEquals(name, DownloadTest.proposedName(dialog));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachSiteParserOpensTheDownloadDialog() throws Exception
	{
		// The DailyMotion page is served at a path built from the video id x7cat, and " -
		// Dailymotion" is dropped from the title to give "Funny Cat".
		server.put("//embed//video//x7cat/", page("Funny Cat - Dailymotion", 7, "var info = {\"video_url\":\"http%253A%252F%252Fcdn.example%252Fcat.mp4%22%2C%22daily_video_link\":1};"));
		assertOffered("DailyMotion", "http://touch.dailymotion.com/video/x7cat", "Funny Cat", "cat.mp4");

		String leak = server.put("/view", page("LiveLeak - Storm", 12, "jwplayer.setup({file: \"http://cdn.example/storm.flv&ec_rate=230\"});"));
		// The part of the file address from &ec_rate on is dropped and .mp4 is added to storm.flv,
		// giving storm.flv.mp4.
		assertOffered("LiveLeak", leak + "?i=abc_123", "LiveLeak - Storm", "storm.flv.mp4");

		// Vimeo's page for id 12345 is served at /v2/video/12345/, and the h264 mobile url gives
		// waves.mp4.
		server.put("/v2/video/12345/", page("Ocean Waves", 0, "var c = {\"cdn_url\":\"x\",\"h264\":{\"mobile\":{\"url\":\"http://cdn.example/waves.mp4\",\"height\":360}}};"));
		assertOffered("Vimeo", "http://vimeo.com/m/12345", "Ocean Waves", "waves.mp4");
		// mobile and hd entries, and an address that holds "hd": the mobile address is offered
		server.put("/v2/video/67890/", page("Falls", 0, "var c = {\"cdn_url\":\"x\",\"h264\":{\"mobile\":{\"url\":\"http://cdn.example/hd/falls.mp4\",\"height\":360},\"hd\":{\"url\":\"http://cdn.example/hd/falls_720.mp4\",\"height\":720}}};"));
		assertOffered("Vimeo", "http://vimeo.com/m/67890", "Falls", "falls.mp4");

		// The ?apikey query is removed from the h264 file address, giving talk.mp4.
		String talk = server.put("/talks/ocean", page("Ocean talk", 1, "var talk = {\"resources\":{\"h264\":[{\"file\":\"http://cdn.example/talk.mp4?apikey=1\"}],\"x\":1};"));
		assertOffered("TED", talk, "Ocean talk", "talk.mp4");

		// an address that gives no file name: the title without spaces
		String show = server.put("/watch/1", page("Hulu Show", 0, "var v = {\"resources\":{\"h264\":[{\"file\":\"http://cdn.example/hulu/\"}],\"x\":1};"));
		assertOffered("HuLu", show, "Hulu Show", "HuluShow.mp4");
	}

	@Test
	public void onlyANewlyFoundAddressOpensTheDialog() throws Exception
	{
		MainActivityTest.chooseSite(activity, "TED");
		BrowserView browser = (BrowserView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// htmlParser is called with the page address directly, without the WebView, and opens the
		// first offer.
		browser.htmlParser(server.put("/talks/one", page("One", 0, "var talk = {\"resources\":{\"h264\":[{\"file\":\"http://cdn.example/one.mp4\"}],\"x\":1};")));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The cancelled offer stays the latest dialog, so any later dialog would replace it.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// A talk object with no resources yields no address and so opens no dialog.
		browser.htmlParser(server.put("/talks/quiet", page("Quiet", 0, "var talk = {};")));
		// /talks/missing was never put, so the server answers 404 and, again, no dialog opens.
		browser.htmlParser(server.put("/talks", "<html></html>") + "/missing");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
	}
}
