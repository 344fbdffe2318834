/*
 * Lets the activity hand the address of a chosen site to the fragment shown in its content area.
 */
package com.branedor.hdvideodownloader;

public interface Callbacks
{
	public void onItemSelected(String url);
}
