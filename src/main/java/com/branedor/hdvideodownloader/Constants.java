/*
 * Pairs each site label with its start address by position: SITES[i] goes with SITE_URLS[i], so
 * both arrays must keep the same length and order.
 */
package com.branedor.hdvideodownloader;

public interface Constants
{
	/**
	 * Index i is also the menu item id and menu order in MainActivity, so reordering an entry
	 * changes which id opens which site.
	 */
	String[] SITES = {"Videobash", "DailyMotion", "LiveLeak", "HD-Trailers", "Vimeo", "TED", "HuLu", "MetaCafe"};
	String[] SITE_URLS = {"http://www.videobash.com", "http://touch.dailymotion.com", "http://www.liveleak.com", "http://www.hd-trailers.net/", "http://vimeo.com/m/", "http://www.ted.com/", "http://www.hulu.com/", "http://www.metacafe.com/"};
}
