package Updater;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;

// Downloads the updates that the updater installs
public class ZipFormServices
{
	private Frame _owner;
	private JDialog _waitDialog = null;

	public ZipFormServices(Frame owner)
	{
		_owner = owner;
	}

	// The dialog shown while a download runs; null for none
	public void setShowWaitDialog(JDialog waitDialog)
	{
		_waitDialog = waitDialog;
	}

	/**
	 * Downloads a file from the first url of the list that serves it whole
	 * @param filePath - Destination file path
	 * @param urls - One url, or several separated by ';', tried in order
	 * @return true if one url downloaded
	 */
	public boolean getDesktopUpdates(String filePath, String urls)
	{
		boolean nRet = false;
		if (_waitDialog != null)
		{
			_waitDialog.setLocationRelativeTo(_owner);
			_waitDialog.setVisible(true);
		}

		File target = new File(filePath);
		File part = new File(filePath + ".part");
		for (String url : urls.split(";"))
		{
			System.out.println("Downloading " + url.trim() + " to " + filePath);
			try
			{
				try (InputStream is = new URL(url.trim()).openStream())
				{
					Files.copy(is, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				nRet = true;
				break;
			}
			catch (Exception ex)
			{
				System.out.println("Download failed: " + ex);
			}
		}
		part.delete();

		if (_waitDialog != null)
		{
			_waitDialog.setVisible(false);
		}
		return nRet;
	}
}
