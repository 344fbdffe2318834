package com.branedor.hdvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startOpensTheStartPageAndShowsTheFinishedPage()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.web_view);
		assertEquals("http://www.videobash.com", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		View bar = activity.findViewById(R.id.progress);
		client.onPageStarted(web, "http://www.videobash.com/", null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		client.onPageFinished(web, "http://www.videobash.com/");
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("http://www.videobash.com/", ((EditText) activity.findViewById(R.id.addrss)).getText().toString());
	}
}
