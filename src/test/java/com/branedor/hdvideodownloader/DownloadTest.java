/*
 * Drives the download flow under Robolectric against a local SiteServer. Loading a page in
 * BrowserView's static WebView and finishing it opens a Download dialog whose text field proposes
 * a file name. Setting a name and pressing the positive button starts the download. The tests
 * check the saved bytes, the completion notification, the download_record row, how the name is
 * proposed, and each case that is refused. Each test builds a fresh MainActivity with external
 * storage marked as mounted and stops the server afterwards.
 */
package com.branedor.hdvideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	SiteServer server;
	MainActivity activity;
	BrowserView browser;

	@Before
	public void start() throws Exception
	{
		server = new SiteServer();
		// Set before the activity is built; the last test switches it to removed to reach the
		// failure alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fragment at android.R.id.content is the BrowserView that MainActivity adds on first
		// creation.
		browser = (BrowserView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** The WebView opens url and finishes the page; returns the Download dialog that it opens. */
	AlertDialog open(String url)
	{
		WebView web = BrowserView.web;
		web.loadUrl(url);
		// Robolectric's WebView loads nothing and calls no client methods itself, so the test
		// calls onPageFinished to set off what a finished page does.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// Runs the work queued on the main thread so the dialog is shown before the latest one is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String proposedName(AlertDialog dialog)
	{
		// The dialog's view is the EditText that holds the proposed file name.
		return ((EditText) shadowOf(dialog).getView()).getText().toString();
	}

	static void download(AlertDialog dialog, String name)
	{
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the toast, alert or dialog that the click leads to show before the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertAlert(String title, String message)
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(alert).getTitle().toString());
		assertEquals(message, shadowOf(alert).getMessage().toString());
	}

	@Test
	public void downloadSavesTheFileRecordsItAndNotifies() throws Exception
	{
		byte[] video = new byte[50000];
		// With the last of the 50000 bytes non-zero, a file that is cut short or left all zero
		// fails the byte comparison.
		video[49999] = 7;
		String url = server.put("/clips/trailer.mp4", video, true);
		AlertDialog dialog = open(url);
		assertEquals("Download", shadowOf(dialog).getTitle().toString());
		assertEquals("trailer.mp4", proposedName(dialog));
		download(dialog, "my trailer.mp4");

		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		File file = new File(DatabaseHelper.VIDEO_PATH, "my trailer.mp4");
		// The transfer finishes off the main thread, so waitFor polls until all 50000 bytes are
		// written and notification 0 reads "Download complete".
		SiteServer.waitFor(() -> file.length() == video.length && shadowOf(manager).getNotification(0) != null
				&& "Download complete".equals(shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
		assertTrue(ShadowToast.showedToast("Downloading start..."));
		assertArrayEquals(video, Files.readAllBytes(file.toPath()));
		Notification done = shadowOf(manager).getNotification(0);
		assertEquals(MainActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Environment.getExternalStorageDirectory() + File.separator + "HDVideoDownloader", DatabaseHelper.VIDEO_PATH);

		// A new helper opens the same video_downloader.db that the app wrote; both the title and
		// url columns hold the page address.
		Cursor row = new DatabaseHelper(activity).openDataBase().rawQuery("SELECT title, file_name, date, size, url FROM download_record", null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals(url, row.getString(0));
		assertEquals("my trailer.mp4", row.getString(1));
		// The date is written as year-month-day and hour:minute:second, for example in the form
		// 2xxx-mm-dd hh:mm:ss.
		assertTrue(row.getString(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(video.length, row.getInt(3));
		assertEquals(url, row.getString(4));
		row.close();
	}

	@Test
	public void theProposedNameDropsTheQueryAndEndsInAVideoType() throws Exception
	{
		// The proposal is taken from the last path segment with everything after ? removed.
		AlertDialog dialog = open("http://127.0.0.1/media/clip.mov?token=abc&x=1");
		assertEquals("clip.mov", proposedName(dialog));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling leaves the fragment's fileName empty.
		assertEquals("", browser.fileName);

		// The last segment "stream" has no video extension, so ".mp4" is added to it, and the
		// "clip.mp4" segment before it is not used.
		assertEquals("stream.mp4", proposedName(open("http://127.0.0.1/clip.mp4/stream")));
	}

	@Test
	public void downloadRefusesWhatTheCodeRefuses() throws Exception
	{
		// A name that climbs out of the video folder with .. is refused with a toast.
		download(open(server.put("/a.mp4", "video")), "../../outside.mp4");
		assertEquals("Invalid file name! select another file name.", ShadowToast.getTextOfLatestToast());

		// An empty file already in the folder, which the next download must not overwrite.
		assertTrue(new File(DatabaseHelper.VIDEO_PATH, "kept.mp4").createNewFile());
		download(open(server.put("/b.mp4", "video")), "kept.mp4");
		assertEquals("File Exist! select another file or rename it.", ShadowToast.getTextOfLatestToast());
		// The length is still 0, so the existing file was left untouched.
		assertEquals(0, new File(DatabaseHelper.VIDEO_PATH, "kept.mp4").length());

		// Served chunked and with no Content-Length, a response that the download answers with an
		// alert instead of a file.
		AlertDialog dialog = open(server.put("/c.mp4", "video".getBytes(), false));
		download(dialog, "c.mp4");
		// That alert arrives after the request, so the test waits until a dialog other than the
		// Download one is the latest.
		SiteServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertAlert("Video Downloader", "Site Admin not allowed to download this video via this link. Please choose another video or another link.");

		// With storage unmounted, the download stops before any request and shows the failure
		// alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		download(open(server.put("/d.mp4", "video")), "d.mp4");
		assertAlert("Download Failed ", "Unable to download Videos ! Please mount your SDCard to download Videos.");
		// The folder holds only kept.mp4, so none of the four refused attempts left a file behind.
		assertEquals(1, new File(DatabaseHelper.VIDEO_PATH).list().length);
	}
}
