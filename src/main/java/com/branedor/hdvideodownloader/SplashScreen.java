package com.branedor.hdvideodownloader;

/** SplashScreen.showAlert is Util.showAlert under the name that BrowserView calls. */
public class SplashScreen extends Util
{
}
