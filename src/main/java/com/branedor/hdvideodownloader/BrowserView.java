/*
 * Detects video links while the user browses, offers to save them, and downloads them with
 * progress notifications. When a page finishes loading, the WebView client either takes a direct
 * .mp4/.mov link at once or, for the site named in the SITE preference, starts a worker thread
 * that scrapes the page with Jsoup into title and strURL. Worker threads reach the UI only through
 * the Handler messages SHOWPOPUP, NOTALLOWPOPUP and PROCESSSTART, or through posted runnables. The
 * download dialog picks a file name and checks it, then DownloadFile records the download in the
 * database and streams the file while showNotification reports progress. The static WebView,
 * preferences and progress fields are shared across instances and threads.
 */
package com.branedor.hdvideodownloader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BrowserView extends Fragment implements Constants, Callbacks
{
	/**
	 * Static, so loadPreviousURL and other static callers can reach it; each onCreateView replaces
	 * it.
	 */
	static WebView web ;
	/**
	 * Snapshot of the history taken once in onCreateView; it does not follow later navigation.
	 */
	static WebBackForwardList mWebBackForwardList;
	static SharedPreferences sharedPreferences;
	EditText editText;

	/**
	 * Both timeouts are in milliseconds.
	 */
	private final int TIMEOUT_CONNECTION = 5000;
	private final int TIMEOUT_SOCKET = 30000;
	/**
	 * Download progress in percent (0–100), written by the download thread and read by runnables
	 * posted to the handler.
	 */
	static int Status = 0;
	/**
	 * Set true when htmlParser starts and false when a SHOWPOPUP message is handled.
	 */
	static boolean flagOnce = false;
	/**
	 * True from the moment a download's database row is written until showNotification sees
	 * progress 100.
	 */
	static boolean isDownloading = false;
	ProgressBar bar;
	String fileName = "";
	Boolean isSDPresent;
	DatabaseHelper databaseHelper;
	/**
	 * Message codes for the handler created in onCreateView.
	 */
	final int SHOWPOPUP = 0;
	final int NOTALLOWPOPUP = 1;
	final int PROCESSSTART =2;

	/**
	 * Opens a URL chosen elsewhere in the shared WebView.
	 */
	@Override
	public void	onItemSelected(String url) {
		web.loadUrl(url);
	}
	/**
	 * No-op Callbacks implementation that ignores every URL it is given.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String url) {
		}

	};
	public BrowserView() {
	}

	/**
	 * Builds the browser, hooks page-finish detection and creates the handler that the worker
	 * threads report through.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.browser_view, container, false);
		// The result decides whether a database helper exists; onResume refreshes the flag later,
		// but the helper is not created again.
		isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if(isSDPresent)
		{
			databaseHelper = new DatabaseHelper(getActivity());
		}
		bar = (ProgressBar) rootView.findViewById(R.id.progress);
		web = (WebView)rootView.findViewById(R.id.web_view);
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setAppCacheEnabled(true);
		webSettings.getJavaScriptEnabled();
		webSettings.setSupportMultipleWindows(false);
		// This copy is fixed at this point, so indexes read from it later reflect the history as
		// it was here.
		mWebBackForwardList = web.copyBackForwardList();

		web.setWebViewClient(new WebViewClient()
		{
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{


			}
			// Returning true after loading the URL in this view keeps every link inside the app's
			// WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true; 
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				bar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				bar.setVisibility(View.GONE);
				// Only plain http pages are checked, so an https page never triggers detection.
				if(url.startsWith("http://"))
				{
					Log.e("urlToSend :- ", url);
					// The address field stays hidden but still holds the current URL.
					editText.setText(url);

					// Called directly here to refresh isSDPresent after each page.
					onResume();
					// Direct video links need no scraping: the page URL itself becomes strURL and
					// the popup is requested at once.
					if((url.contains(".mp4")) || (url.contains(".mov")))
					{
						Log.e("url", "" + web.getOriginalUrl());
						strURL = url;
						title = web.getTitle();
						handler.sendEmptyMessage(SHOWPOPUP);
					}
					// Only the branch whose name matches the SITE preference can run, and each one
					// sends a page id or URL to htmlParser on its own thread, since Jsoup does
					// network I/O.
					if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("DailyMotion"))
					{
						if(!url.equalsIgnoreCase("http://touch.dailymotion.com"))
						{
							if(url.contains("/video/"))
							{
								// The last path segment is the video id, e.g. ".../video/x1abc"
								// gives "x1abc".
								final String str = url.substring((url.lastIndexOf("/")+1), (url.length()));
								Thread th = new Thread(new Runnable()
								{	 public void run()
								{
									htmlParser(str);
								}});
								th.start();
							}
						}
					}
					if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("LiveLeak"))
					{
						if(!url.equalsIgnoreCase("http://www.liveleak.com"))
						{
							if(url.contains("/view?"))
							{
								final String str = url;
								Thread th = new Thread(new Runnable()
								{	 public void run()
								{
									htmlParser(str);
								}});
								th.start();
							}
						}
					}

					if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("HD-Trailers"))
					{
						if(!url.equalsIgnoreCase("http://www.hd-trailers.net/"))
						{
							if(url.contains("/view?"))
							{
								final String str = url;
								Thread th = new Thread(new Runnable()
								{	 public void run()
								{
									htmlParser(str);
								}});
								th.start();
							}
						}
					}
					if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("Vimeo"))
					{
						if(!url.equalsIgnoreCase("http://vimeo.com/m/"))
						{
							// Keeps only the last path segment and scrapes only when it is all
							// digits, e.g. ".../m/12345" passes and ".../m/channels" does not.
							url = url.substring((url.lastIndexOf("/")+1), (url.length()));
							if(isInteger(url,10))
							{
								final String str = url;
								Thread th = new Thread(new Runnable()
								{	 public void run()
								{
									htmlParser(str);
								}});
								th.start();
							}
						}

					}
					if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("TED"))
					{
						if(!url.equalsIgnoreCase("http://www.ted.com/"))
						{
							final String str = url;
							Thread th = new Thread(new Runnable()
							{	 public void run()
							{
								htmlParser(str);
							}});
							th.start();
						}

					}
					if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("HuLu"))
					{
						if(!url.equalsIgnoreCase("http://www.hulu.com/"))
						{
							final String str = url;
							Log.e("str--", str);
							Thread th = new Thread(new Runnable()
							{	 public void run()
							{
								htmlParser(str);
							}});
							th.start();
						}

					}

					if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("MetaCafe"))
					{

						if(url.contains("http://www.metacafe.com/watch/"))
						{
							final String str = url;
							Thread th = new Thread(new Runnable()
							{	 public void run()
							{
								htmlParser(str);
							}});
							th.start();
						}

					}
				}
			}
		});
		// Empty click handler; it consumes nothing and has no effect.
		web.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{}});
		// Assigned before the first loadUrl, so page-finish callbacks can read it.
		sharedPreferences = getActivity().getSharedPreferences("com.branedor.videodownloader.APP_PREF_NAME",Context.MODE_PRIVATE);

		// The start page comes from the APP_URL preference, falling back to the default shown.
		String url = sharedPreferences.getString("com.branedor.videodownloader.APP_URL", "http://www.videobash.com");
		web.loadUrl(url);

		editText = (EditText) rootView.findViewById(R.id.addrss);
		editText.setVisibility(View.GONE);
		editText.setFocusableInTouchMode(true);
		editText.setHint("Type URL (Or use the bookmarks tab)");
		editText.setText(web.getUrl());
		editText.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				editText.setFocusable(true);
				return false;
			}});
		// Runs on the main thread, so the dialogs, toasts and progress bar requested by worker
		// threads are touched only here.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case SHOWPOPUP:
				{
					flagOnce=false;
					// showPopupFlag stays true while a dialog is open, so a second detection does
					// not stack another dialog.
					if(!showPopupFlag)
					{
						showDownloadPopUp(title, strURL);
					}
					break;
				}
				case NOTALLOWPOPUP:
				{
					SplashScreen.showAlert(getActivity(), "Video Downloader", "Site Admin not allowed to download this video via this link. Please choose another video or another link.");
					break;
				}
				// No break follows, but control only falls through to default, which does nothing.
				case PROCESSSTART:
				{
					bar.setVisibility(View.GONE);

					Toast.makeText(getActivity(), "Downloading start...", Toast.LENGTH_LONG).show();
				}
				default:
					break;
				}
			}
		};
		return rootView;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the preference URL rather than the page now shown.
		sharedPreferences = getActivity().getSharedPreferences("com.branedor.videodownloader.APP_PREF_NAME",Context.MODE_PRIVATE);
		String url = sharedPreferences.getString("com.branedor.videodownloader.APP_URL", "http://www.videobash.com");
		outState.putString("com.branedor.videodownloader.APP_URL", url);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A restored URL is loaded first and then replaced at once by the preference URL loaded
		// below.
		restoreState(savedInstanceState);
		sharedPreferences = getActivity().getSharedPreferences("com.branedor.videodownloader.APP_PREF_NAME",Context.MODE_PRIVATE);
		String url = sharedPreferences.getString("com.branedor.videodownloader.APP_URL", "http://www.videobash.com");
		web.loadUrl(url);

	}

	private void restoreState(Bundle savedInstanceState)
	{
		sharedPreferences = getActivity().getSharedPreferences("com.branedor.videodownloader.APP_PREF_NAME",Context.MODE_PRIVATE);
		if (savedInstanceState != null)
		{
			String url = savedInstanceState.getString("com.branedor.videodownloader.APP_URL");
			web.loadUrl(url);
		}
	}

	/**
	 * Runs on a worker thread; fileURL and surl come from the same URL in the dialog's call. The
	 * file name is checked again here because this method is public and can be called directly.
	 */
	public void DownloadFile(final String fileURL, final String fileName, final String title,final String surl)
	{
		try
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit(); 
			editor.putString("com.branedor.videodownloader.APP_DOWNLOAD_FILE_URL", fileURL);
			editor.commit();
			final File file = new File((DatabaseHelper.VIDEO_PATH + File.separator + fileName));
			if(!isInVideoFolder(file))
			{
				return;
			}

			final URL url = new URL(fileURL);
			URLConnection ucon = url.openConnection();
			ucon.connect(); 
			// A length of zero or -1 (unknown) is treated as the site refusing the download and
			// shows the NOTALLOWPOPUP alert.
			final int file_size = ucon.getContentLength();
			if(file_size > 0 )
			{
				handler.sendEmptyMessage(PROCESSSTART);

				// The record is written before any bytes arrive, so it exists even if streaming
				// fails later.
				insertInToDB(title,fileName, file_size ,surl);
				isDownloading = true;
				ucon.setReadTimeout(TIMEOUT_CONNECTION);
				ucon.setConnectTimeout(TIMEOUT_SOCKET);
				InputStream is = ucon.getInputStream();
				BufferedInputStream inStream = new BufferedInputStream(is, 1024*5);
				FileOutputStream outStream = new FileOutputStream(file);
				byte[] buff = new byte[5 * 1024];
				long total = 0;
				int len;

				while ((len = inStream.read(buff)) != -1)
				{
					outStream.write(buff, 0, len);
					total += len;
					// total is a long, so total * 100 cannot overflow; e.g. 2560 of 10240 bytes
					// gives 25, and only the final chunk reaches 100.
					Status = (int) (total * 100 / file_size);

					// The runnable reads the static Status when it runs, so it may show a later
					// value than the one computed for this chunk.
					handler.post(new Runnable()
					{
						public void run()
						{
							showNotification(title,Status);
						}
					});
				}
				outStream.flush();
				outStream.close();
				inStream.close();
			}
			else 
			{ 
				handler.sendEmptyMessage(NOTALLOWPOPUP);
			}
		}
		catch(Exception e)
		{
			// Any failure, including a network or file error, is only printed; no message reaches
			// the user.
			e.printStackTrace();
		}
	}

	/**
	 * Resolves both paths canonically and tests the prefix, so a name such as "../a.mp4" or one
	 * that resolves through a link outside the folder is rejected. The trailing separator stops a
	 * sibling folder whose name begins with the same text from passing.
	 */
	private static boolean isInVideoFolder(File file)
	{
		try
		{
			String base = new File(DatabaseHelper.VIDEO_PATH + File.separator).getCanonicalPath();
			if(!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Needs databaseHelper, which exists only if storage was mounted when onCreateView ran; opens
	 * and closes the database for a single row.
	 */
	private void insertInToDB(String title, String file_name, int size,String surl)
	{
		SQLiteDatabase db = databaseHelper.openDataBase();
		ContentValues values = new ContentValues();
		Date date = new Date();
		String datetime = DateFormat.format("yyyy-MM-dd kk:mm:ss", date ).toString();
		// Insert new row
		values.put("title", title );
		values.put("file_name", file_name );
		values.put("date", datetime );
		values.put("size", size );
		values.put("url", surl );
		db.insert("download_record",null, values);
		db.close();
	}

	/**
	 * Every call uses notification id 0, so each update replaces the previous one instead of
	 * adding a new entry.
	 */
	@SuppressLint("NewApi")
	public void showNotification(String name,int progress)
	{
		try
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				NotificationManager mNotifyManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder mBuilder =  new Notification.Builder(getActivity());

				mBuilder.setContentTitle(name)
				.setContentText("Download in progress")
				.setSmallIcon(R.drawable.download);
				mBuilder.setProgress(100, progress, false);
				mNotifyManager.notify(0, mBuilder.build());
				// On completion the same builder is reused: the progress bar is removed and a tap
				// opens MainActivity and dismisses the notification.
				if(progress == 100)
				{
					mBuilder.setContentText("Download complete")  .setProgress(0,0,false);

					Intent notificationIntent = new Intent(getActivity(), MainActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);
					mBuilder.setContentIntent(contentIntent);
					mBuilder.setAutoCancel(true);

					isDownloading = false;
					mNotifyManager.notify(0, mBuilder.build());
					Toast.makeText(getActivity(), "Download Complete.", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Older platforms get a custom RemoteViews layout marked ongoing and not clearable
				// while the download runs.
				final NotificationManager mNotifyManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				CharSequence tickerText = "Download in progress.";



				Notification notification = new Notification();
				notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

				RemoteViews contentView = new RemoteViews(getActivity().getPackageName(), R.layout.noti);
				contentView.setImageViewResource(R.id.status_icon, R.drawable.download);
				contentView.setTextViewText(R.id.status_text, tickerText);
				contentView.setProgressBar(R.id.status_progress, 100, progress, false);

				notification.contentView = contentView;
				mNotifyManager.notify(0, notification);

				// Builds a fresh layout with an empty progress bar and adds the auto-cancel flag
				// and a tap intent that opens MainActivity.
				if(progress == 100)
				{
					Intent notificationIntent = new Intent(getActivity(), MainActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);

					notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
					isDownloading = false;
					tickerText = "Downloading Complete.";
					contentView = new RemoteViews(getActivity().getPackageName(), R.layout.noti);
					contentView.setImageViewResource(R.id.status_icon, R.drawable.download);
					contentView.setTextViewText(R.id.status_text, tickerText);
					contentView.setProgressBar(R.id.status_progress, 100, 0, false);
					notification.contentView = contentView;
					notification.contentIntent = contentIntent;
					mNotifyManager.notify(0, notification);

					Toast.makeText(getActivity(), "Download Complete.", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Steps the WebView back and returns the index from the snapshot taken in onCreateView minus
	 * one, not the live history.
	 */
	public static int loadPreviousURL()
	{
		web.goBack();
		return mWebBackForwardList.getCurrentIndex()-1;
	}

	Handler handler;
	/**
	 * Shared by the page-finish callback, the scraper threads and the dialog: strURL is the
	 * detected video URL and title its page title.
	 */
	String url = "";
	String strURL = "",title = "";
	boolean showPopupFlag = false;
	/**
	 * Scrapes the page for the current SITE preference and stores the video URL in strURL and its
	 * title in title. It sends SHOWPOPUP only when strURL differs from the value held on entry, so
	 * a page whose video was already offered does not prompt again.
	 */
	public void htmlParser( String url)
	{
		String lastURL = strURL;
		try
		{
			flagOnce = true;
			if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("DailyMotion"))
			{
				try
				{
					// Here url is only the video id, taken from the page URL in onPageFinished.
					url = "http://www.dailymotion.com//embed//video//"+url+"/";
					Document doc = Jsoup.connect(url).get();

					Log.e("description : ", "" + url);

					String str = doc.getElementsByTag("title").first().html();
					// Keeps the text before the first "-", minus the space in front of it, e.g.
					// "Clip - Site" gives "Clip"; a title without "-" throws and ends this branch.
					str  = str.substring(0, (str.indexOf("-")-1));
					title = str;

					// Depends on the eighth script element holding the player data; the URL runs
					// from "http" to the end marker and is percent-decoded twice.
					str = doc.getElementsByTag("script").get(7).toString();
					str = str.substring(str.indexOf("video_url"), (str.indexOf("daily_video_link")));
					strURL = decode(decode(str.substring(str.indexOf("http"),str.indexOf("%22%2C%22"))));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("LiveLeak"))
			{
				try
				{
					Document doc = Jsoup.connect(url).get();
					String str = doc.getElementsByTag("script").get(12).toString();

					title = doc.getElementsByTag("title").first().html();

					strURL = str.substring(str.indexOf("file: "), (str.indexOf("&ec_rate")));
					// drop the "file: " prefix and the character that follows it
					strURL = strURL.substring(7,strURL.length());

				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("Vimeo"))
			{
				url = "http://player.vimeo.com/v2/video/"+url+"/";
				Document doc = Jsoup.connect(url).get();

				title = doc.getElementsByTag("title").first().html();
				String str = doc.getElementsByTag("script").toString();
				// The first key found among "mobile", "hd" and "sd", in that order, decides the
				// quality: the text from that key to two characters before "height" is wrapped in
				// braces so JSONObject can parse it and read "url".
				strURL = str.substring(str.indexOf("cdn_url"), str.length());
				if(strURL.contains("mobile"))
				{
					strURL = strURL.substring(strURL.indexOf("mobile"), strURL.indexOf("height")-2);
					strURL = "{\""+strURL+"}}";
					JSONObject json = new JSONObject(strURL);
					JSONObject json2 = json.getJSONObject("mobile");
					strURL = json2.getString("url");
				}
				else if(strURL.contains("hd"))
				{
					strURL = strURL.substring(strURL.indexOf("hd"), strURL.indexOf("height")-2);
					strURL = "{\""+strURL+"}}";
					JSONObject json = new JSONObject(strURL);
					JSONObject json2 = json.getJSONObject("hd");
					strURL = json2.getString("url");
				}
				else if(strURL.contains("sd"))
				{
					strURL = strURL.substring(strURL.indexOf("sd"), strURL.indexOf("height")-2);
					strURL = "{\""+strURL+"}}";
					JSONObject json = new JSONObject(strURL);
					JSONObject json2 = json.getJSONObject("sd");
					strURL = json2.getString("url");
				}
			}
			if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("TED"))
			{
				Document doc = Jsoup.connect(url).get();
				title = doc.getElementsByTag("title").first().html();
				Elements scriptElements = doc.select("script");
				String str = "";
				for (Element scriptElement : scriptElements)
				{
					str = scriptElement.html();
					if(str.contains("resources"))
					{
						str = str.substring(str.indexOf("resources"),str.length()-1);
						str = str.substring(str.indexOf("http://"),str.indexOf("}],")-1);
						strURL = str;
						break;
					}
				}
				Log.e("strURL : ", strURL);
			}
			if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("HuLu"))
			{
				Document doc = Jsoup.connect(url).get();
				title = doc.getElementsByTag("title").first().html();
				Elements scriptElements = doc.select("script");
				String str = "";
				for (Element scriptElement : scriptElements)
				{
					str = scriptElement.html();
					if(str.contains("resources"))
					{
						str = str.substring(str.indexOf("resources"),str.length()-1);
						str = str.substring(str.indexOf("http://"),str.indexOf("}],")-1);
						strURL = str;
						break;
					}
				}
				Log.e("strURL : ", strURL);
			}
			if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("MetaCafe"))
			{
				Document doc = Jsoup.connect(url).get();
				title = doc.getElementsByTag("title").first().html();
				// This branch only logs each script's text and leaves strURL as it was, so it
				// never produces a popup.
				Elements scriptElements = doc.getElementsByTag("script");
				String str = "";
				for (Element scriptElement : scriptElements)
				{
					str = scriptElement.html();
					Log.e("str : ","str--->   "+str);
				}
			}
			// Errors from the branches without an inner try jump to the catch and skip this check,
			// so no popup is shown.
			if(!strURL.equals(lastURL)) handler.sendEmptyMessage(SHOWPOPUP);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void showDownloadPopUp(String message,final String surl)
	{
		// Keeps the untrimmed title for the download record, since message may be shortened below.
		final String title = message;
		showPopupFlag = true;
		if(sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("HD-Trailers") || sharedPreferences.getString("com.branedor.videodownloader.SITE", "").equalsIgnoreCase("Videobash"))
		{
			if(surl.contains("?"))
			{
				fileName = surl.substring(surl.lastIndexOf("/")+1, surl.indexOf("?"));
			}
			else
			{
				fileName = surl.substring(surl.lastIndexOf("/")+1, surl.length());
				// For these two sites, when the URL has no query, the message shown becomes the
				// text after its last "/" without its final character.
				message = message.substring(message.lastIndexOf("/")+1, message.length()-1);
			}
		}
		else
		{
			fileName = surl.substring(surl.lastIndexOf("/")+1, surl.contains("?") ? surl.indexOf("?") : surl.length());
		}
		if(fileName.length()==0)
		{
			fileName = title.replaceAll(" ", "");
		}
		if(!(fileName.contains(".mp4")) && !(fileName.contains(".mov")) && !(fileName.contains(".avi")))
		{
			fileName = fileName+".mp4";
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Download");
		alert.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
		final EditText fileNameEdittext = new EditText(getActivity());

		fileNameEdittext.setText(fileName);

		alert.setView(fileNameEdittext);

		alert.setMessage(message+"\n\n\n"+"Save As:")
		.setPositiveButton("Download", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Storage state is checked at click time; isSDPresent is refreshed on every page
				// finish and in onResume.
				if(isSDPresent)
				{
					showPopupFlag = false;
					// The edited name is checked again because the user may have typed a path that
					// leaves the video folder.
					fileName = fileNameEdittext.getText().toString().trim();
					File file = new File((DatabaseHelper.VIDEO_PATH + File.separator + fileName));
					if(!isInVideoFolder(file))
					{
						Toast.makeText(getActivity(), "Invalid file name! select another file name.", Toast.LENGTH_LONG).show();
					}
					else if(file.exists())
					{
						Toast.makeText(getActivity(), "File Exist! select another file or rename it.", Toast.LENGTH_LONG).show();
					}
					else
					{

						bar.setVisibility(View.VISIBLE);
						// The download runs off the main thread because it does blocking network
						// and file I/O.
						Thread t = new Thread(new Runnable()
						{public void run()
						{
							DownloadFile(surl, fileName, title,surl);
						}});
						t.start();
					}
				}
				else
				{
					Util.showAlert(getActivity(), "Download Failed ", "Unable to download Videos ! Please mount your SDCard to download Videos.");
				}
			}


		})

		.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			// Cancel and dismissing the dialog both clear the flag, so the next detection can show
			// a dialog again.
			public void onClick(DialogInterface dialog, int which)
			{
				showPopupFlag = false;
				fileName = "";
			}
		})

		.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog) {
				showPopupFlag = false;
				fileName = "";
			}});
		alert.show();
	}
	/**
	 * Decodes percent-escapes as UTF-8 and turns "+" into a space; returns "" only if UTF-8 were
	 * unsupported, while a malformed escape throws to the caller.
	 */
	public static String decode(String encoded)
	{
		String decoded ="";
		try
		{
			decoded = URLDecoder.decode(encoded, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return decoded;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Accepts only a single whole number in the given radix that fits in an int, after trimming,
	 * e.g. "123" is true and "123 abc" or "99999999999" are false.
	 */
	public static boolean isInteger(String s, int radix)
	{
		Scanner sc = new Scanner(s.trim());
		if(!sc.hasNextInt(radix))
		{
			return false;
		}
		sc.nextInt(radix);
		if(sc.hasNext()) return false;
		return true;
	}
}
