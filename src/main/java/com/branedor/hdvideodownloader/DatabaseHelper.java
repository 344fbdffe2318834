/*
 * Opens the SQLite database that keeps one download_record row per download. Building an instance
 * also sets the static VIDEO_PATH to the HDVideoDownloader folder on external storage and creates
 * that folder, so VIDEO_PATH is null until the first instance exists.
 */
package com.branedor.hdvideodownloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper
{
	public static String VIDEO_PATH;

	public DatabaseHelper(Context context)
	{
		super(context, "video_downloader.db", null, 1);
		VIDEO_PATH = Environment.getExternalStorageDirectory() + File.separator + "HDVideoDownloader";
		new File(VIDEO_PATH).mkdirs();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Schema version 1; onUpgrade does nothing, so raising the version in the constructor
		// leaves this table as it is.
		db.execSQL("CREATE TABLE download_record (title TEXT, file_name TEXT, date TEXT, size INTEGER, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public SQLiteDatabase openDataBase()
	{
		return getWritableDatabase();
	}
}
