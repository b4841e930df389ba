package sytavio.ui;

import belsatec.uikit.UITools;

/**
 * Opens a web address (a material's data sheet) in the system's browser.
 */
public class BrowserLauncher
{
	/**
	 * @param url the address to open
	 * @throws Exception when the address is malformed or no browser can be started
	 */
	public static void displayURL(String url) throws Exception
	{
		// Any failure to open the address is passed on to the caller.
		UITools.openUrl(url);
	}
}
