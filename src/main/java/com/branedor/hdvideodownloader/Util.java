/*
 * Shows a dialog with a title, a message and one OK button, which only closes it because its
 * listener is null.
 */
package com.branedor.hdvideodownloader;

import android.app.AlertDialog;
import android.content.Context;

public class Util
{
	public static void showAlert(Context context, String title, String message)
	{
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();
	}
}
