package Updater;

import java.awt.Desktop;
import java.net.URI;

public class DesktopBrowserLauncher
{
	// Opens the url in the user's default browser
	public static void openUrl(String url)
	{
		try
		{
			Desktop.getDesktop().browse(new URI(url));
		}
		catch (Exception ex)
		{
			System.out.println("Could not open browser at " + url + ": " + ex);
		}
	}
}
