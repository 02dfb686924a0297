/*
 * Runs the update itself: it finds the user data folder, downloads a new application jar or a
 * runtime package through ZipFormServices, extracts the package, relaunches the application and
 * ends the process. startApplication stores the owner frame and root pane, sets the shared web
 * service and starts a worker thread running appDownloadAndRestart. Shared state lives in static
 * fields and the singleton instance, so showBusyBar and the helpers assume startApplication has
 * run first. Progress goes to MainDesktop._app's list; failure shows a dialog and enables its
 * close button instead of exiting.
 */
package Updater;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public class MainPanel extends JPanel
{
    /**
     * Created lazily by getDesktopPanelInstance; showBusyBar reads its root pane and progress
     * panel through it.
     */
    protected static MainPanel instance = null;
	private JRootPane	_root = null;
	/**
	 * User data folder found by findZipFormFolder. It stays empty when neither candidate exists,
	 * and the elevated Windows path puts its jar and batch file here.
	 */
	public static String _strZipForm = "";
	private static ZipFormServices _webService;
	public Frame		_FrameOwner;

	// Size of (read) buffer
	static final int BUFFER = 2048;

	protected MainPanel(LayoutManager manager)
	{
		super(manager);
		setOpaque(false);
	}

    public static synchronized MainPanel getDesktopPanelInstance()
    {
		if (instance==null){
			instance=new MainPanel(new BorderLayout());
		}
        return instance;
    }

	// Find the user folder to store the zipform stuff
	private boolean findZipFormFolder()
	{
        // Tries user.home plus the ROOT_DIR resource first; any non-Mac system then falls back to
        // the USERPROFILE variable when it is set.
        String userHome = System.getProperty("user.home");
        String userHomePath = userHome + File.separator + Resources.global.getString("ROOT_DIR");
        File zfHome = new File(userHomePath);
        boolean zfHomeExists = false;
        if(zfHome.isDirectory())
        {
            _strZipForm = userHomePath;
            zfHomeExists = true;
        }
        else // for windows, fall back to the USERPROFILE environment folder
        {
            if(!MainPanel.isMac())
            {
                String envUserProfile = System.getenv("USERPROFILE");
                if(envUserProfile != null)
                {
                    String userProfilePath = envUserProfile + File.separator + Resources.global.getString("ROOT_DIR");
                    zfHome = new File(userProfilePath);
                    if(zfHome.isDirectory())
                    {
                        _strZipForm = userProfilePath;
                        zfHomeExists = true;
                    }
                }
            }

        }

		return zfHomeExists;
	}

	public void Initialize() {
	}

	public boolean startApplication(Frame owner, String guId, String userName, String memberId, JRootPane rootPane, int updateApplication, String urlsDesktop, String applicationFolder)
	{
        if ( owner != null)
        {
            _FrameOwner = owner;
        }
        _root = rootPane;

		// Find zipform library folder on the system
		findZipFormFolder();

		// The service must be set before the thread starts, because showBusyBar and
		// appDownloadAndRestart read it through the static getter.
		set_webService(new ZipFormServices(_FrameOwner));
		System.out.println("Creating thread");
		Thread thread = new Thread()
		{
			public void run()
			{
			    System.out.println("Thread.run()");
				appDownloadAndRestart(updateApplication, urlsDesktop, applicationFolder);
			}
		};
		thread.start();

		// Returns true in every case; download and restart results are reported later by the
		// worker thread.
		return true;
	}

	@Override
	public void finalize() throws Throwable
	{
	    super.finalize();
	    System.out.println("MainPanel.finalize(): called");
	}

	// Simple detection of system OS.
	public static boolean isMac()
	{
		boolean _ismac = false;
		String osName = System.getProperty("os.name");

		if (osName.indexOf("Mac") >= 0)
			_ismac = true;

		return _ismac;
	}

	public static boolean _FromApplet = false;

	private HiPerfInfiniteProgressPanel fwait = new HiPerfInfiniteProgressPanel(false);
	private static void showBusyBar(boolean show)
	{
		// Needs the static web service set by startApplication. The progress panel becomes the
		// glass pane only when a root pane was passed; without one it is still shown or hidden but
		// never installed.
		get_webService().setShowWaitDialog(null);
		HiPerfInfiniteProgressPanel fwait = instance.fwait;

		JRootPane root = instance._root;

		if (root != null)
		{
		    root.setGlassPane(fwait);
	    }

		fwait.setVisible(show);
	}

	private void set_webService(ZipFormServices _webService) {
		MainPanel._webService = _webService;
	}

	private static ZipFormServices get_webService() {
		return _webService;
	}

    private boolean isVista()
	{
        try
        {
            String osName = System.getProperty("os.name" );
            // Windows with os.version of at least 6.0 counts, such as 6.1 or 10.0. A missing or
            // non-numeric version makes the parse throw, and the method returns false.
            float osVersion = Float.parseFloat(System.getProperty("os.version"));
            if ( osName.indexOf("Windows") != -1 && ( osVersion >= 6.0f ) )
            {
                return true;
            }
            return false;
        }
        catch ( Exception e )
        {
            return false;
        }
	}

	/**
	 * Create new Text File in the user folder
	 * @param content text to add to the document
	 * @param filename File name of the text document
	 */
	private void saveTextFile(String content, String filename)
	{
		File f = new File(_strZipForm + File.separator + filename);
		// The old file is deleted first; a write failure is only logged, and the method returns
		// normally.
		f.delete();
		try
		{
		    PrintStream str = new PrintStream(f);
		    str.println(content);
		    str.close();
		}
		catch (Exception ex)
		{
		    System.out.println("Could not write to user folder: " + filename);
		}
	}

	/**
	 * Detects if a file exists
	 * @param FileName path and file name to detect.
	 * @return if the file exits or not
	 */
	private boolean fileExists(String FileName) {
		File file = new File(FileName);
		return file.exists();
	}

	/**
	 * Relaunches the installed application for the current platform and returns true on failure,
	 * not on success: a missing launcher file or an exec exception sets someError. exec only
	 * starts the process, so a launch that fails afterwards still counts as success here.
	 */
	private boolean tryToRestartApplication(String appFolder, String jarPath, boolean tryRunAsAdmin)
	{
	    String _appFileName = "";
		boolean someError = false;

		MainDesktop._app.AddMessageToList("Trying to reload application...");
        try
        {
            if ( tryRunAsAdmin )
            {
                // The batch text copies the downloaded jar from the user folder into appFolder and
                // then starts the Windows executable. It is saved as update.bat in _strZipForm,
                // while the UPDATE_VISTA_LNK file in appFolder is what cmd.exe starts.
                String cmd = "@echo off\r\n" +
                    "copy /y \"" + jarPath + "\" \"" + appFolder + "\"\r\n" +
                    "\"" + appFolder + Resources.urls.getString("EXE_FILE_WIN") + "\"";
                saveTextFile(cmd, "update.bat");
                _appFileName = appFolder + Resources.urls.getString("UPDATE_VISTA_LNK");
                if (fileExists(_appFileName))
                    Runtime.getRuntime().exec("cmd.exe /c \"" + appFolder + Resources.urls
                                              .getString("UPDATE_VISTA_LNK") +
                                              "\"");
                else
                    someError = true;
            }
            else if (!isMac())
            {
                _appFileName = appFolder + Resources.urls.getString("EXE_FILE_WIN");
                if  (fileExists(_appFileName))
                    Runtime.getRuntime().exec("\"" + appFolder + Resources.urls.getString(
                        "EXE_FILE_WIN") + "\"");
                else
                    someError = true;
            }
            else
            {
                // On Mac the bundle path goes to /usr/bin/open as a separate array element, so
                // spaces in appFolder need no quoting.
                _appFileName = appFolder + Resources.urls.getString("EXE_FILE_MAC");
                if  (fileExists(_appFileName))
                    Runtime.getRuntime().exec(new String[] { "/usr/bin/open", _appFileName });
                else
                    someError = true;
            }
        }
        catch (Exception ex)
        {
            System.out.println("Could not reload application: " + ex.getMessage());
            ex.printStackTrace();
            MainDesktop._app.AddMessageToList("Could not reload application: " + ex.getMessage());
            someError = true;
        }

		if ( someError)
		{
		    MainDesktop._app.AddMessageToList("Error execute " + _appFileName);
		}

		return someError;
	}

	// Extracting a common vm package: make sure destination folders exist before calling unzip.

	/**
	 * Builds the destination path of a zip entry and creates its missing folders
	 * @param entryName - Is the zip entry to check
	 * @param destFolder - Destination folder path
	 * @return the destination path of the entry
	 */
	private String checkEntryName(String entryName, String destFolder)
	{
        // Each non-empty segment is appended after a separator. Every segment but the last is
        // created as a folder, and the last one too when the entry ends in a slash. With
        // destFolder /u/jre/ and entry bin/lib/a.dll this creates /u/jre/bin and /u/jre/bin/lib
        // and returns /u/jre/bin/lib/a.dll; mkdir makes one level at a time, which works because
        // parents come first.
        boolean isFolder = entryName.endsWith("/");
        String entryParts[] = entryName.split("/");
        String tmpPath = destFolder;
        for(int j=0; j < entryParts.length; j++)
        {
            if ( entryParts[j].trim().length()>0)
            {
                // An empty destFolder leaves the first segment without a leading separator, so the
                // path is relative to the working directory.
                if ( tmpPath.trim().length()>0 && !tmpPath.endsWith(File.separator) )
                {
                    tmpPath+=File.separator;
                }
                tmpPath+=entryParts[j];
                File tmpFile = new File(tmpPath);

                if (!tmpFile.exists() && (isFolder || j < entryParts.length-1))
                {
                    tmpFile.mkdir();
                }
            }
        }

	    return tmpPath;
	}

	/**
	 * Tells whether a zip entry resolves to a path inside the given folder
	 * @param entryName - Is the zip entry to check
	 * @param folder - Destination folder path
	 * @return true if the entry stays inside the folder
	 */
	private boolean isInsideFolder(String entryName, String folder) throws IOException
	{
	    String base = new File(folder).getCanonicalPath();
	    String target = new File(folder, entryName).getCanonicalPath();
	    // Both paths are canonicalized, so .. segments are resolved before comparing. With folder
	    // /w/jre/, the entry ../x resolves to /w/x and fails, while bin/java passes. The added
	    // separator keeps a sibling such as /w/jre2 from matching the prefix /w/jre.
	    return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	//Unzip the package into the application folder.
	private boolean unzipVMPackage(String vmPackageName, String outFolder)
	{
	    boolean nRet = true;

        String strOut = outFolder;

        if (strOut.trim().length()>0 && !strOut.endsWith(File.separator) )
        {
            strOut+=File.separator;
        }

        // A non-empty outFolder is taken relative to user.dir, so the recursive call with jre
        // extracts into user.dir/jre/.
        if (strOut.trim().length()>0)
        {
          String appFolder = System.getProperty("user.dir") + File.separator;
          strOut = appFolder + strOut;
            File fileOut = new File(strOut);
            if (!fileOut.exists())
            {
                fileOut.mkdir();
            }
        }

        String strOutEntryName = "";

        try
        {
            BufferedOutputStream dest = null;
            BufferedInputStream is = null;
            // Open Zip file for reading
            ZipFile zipfile = new ZipFile(vmPackageName);

            // Process each entry
            for (Enumeration<? extends ZipEntry> e=zipfile.entries(); e.hasMoreElements();)
            {
                // grab a zip file entry
                ZipEntry entry = e.nextElement();

                //Always unzip vm.zip
                if (entry.getName().equalsIgnoreCase("vm.zip") || strOut.trim().length()>0)
                {
                    // With an empty destination only entries named vm.zip, in any letter case, get
                    // this far; with a destination every entry does. Entries resolving outside the
                    // destination are logged and skipped, and extraction continues.
                    if (strOut.trim().length()>0 && !isInsideFolder(entry.getName(), strOut))
                    {
                        System.out.println("Skipping zip entry outside of " + strOut + ": " + entry.getName());
                        continue;
                    }
                    is = new BufferedInputStream( zipfile.getInputStream(entry) );
                    int count;
                    byte data[] = new byte[BUFFER];

                    strOutEntryName = checkEntryName(entry.getName(), strOut);

                    strOutEntryName = strOutEntryName.trim();

                    // Folder entries end in a slash and are fully handled by checkEntryName; only
                    // file entries are copied, in BUFFER-sized chunks.
                    if (!entry.getName().endsWith("/"))
                    {
                        FileOutputStream fos = new FileOutputStream(strOutEntryName);
                        dest = new BufferedOutputStream(fos, BUFFER);
                        // write the files to the disk
                        while ((count = is.read(data, 0, BUFFER)) != -1)
                        {
                            dest.write(data, 0, count);
                        }
                        // Close the stream and proceed to the next entry
                        dest.flush();
                        dest.close();
                        if (entry.getName().equalsIgnoreCase("vm.zip") )
                        {
                            // The nested archive is extracted into user.dir/jre. The recursive
                            // call comes before &&, so it runs even when nRet is already false,
                            // and any failure leaves the result false.
                            nRet = unzipVMPackage(strOutEntryName, "jre") && nRet;
                        }
                    }
                    is.close();
                }
            }

            zipfile.close();
        }
        catch (Exception e)
        {
            // Any I/O error ends extraction and returns false; files already written stay in
            // place.
            e.printStackTrace();
            nRet = false;
        }

	    return nRet;
	}

	private void appDownloadAndRestart(int updateApplication, String urlsDesktop, String applicationFolder)
	{

		// On Windows 6.0 and later the jar is downloaded into the user folder and copied by the
		// batch file; otherwise it goes straight into appFolder, which must end with a separator.
		boolean tryRunAsAdmin = isVista();
		boolean someError = false;
		boolean exit = true;
		showBusyBar(true);
		String appFolder = applicationFolder;

		// A failed check still lets the update run but clears exit, so success leaves the process
		// open. showMessage blocks this worker thread until the dialog closes, and clicking a link
		// opens it and exits with status 0.
		if (!checkJavaVersion())
		{
            System.out.println("wrong java version");
            exit = false;
            String title = Resources.global.getString("NEW_INSTALL_TITLE");
            String message = Resources.global.getString("NEW_INSTALL_MESSAGE");
            HtmlInfoMessage him = new HtmlInfoMessage(instance, title, message);
            him.setLinkHandler(new HtmlInfoMessage.Closer()
            {
                public void close()
                {
                    System.exit(0);
                }
            });
            him.showMessage();
		}

		try
		{
		    String jarPath = tryRunAsAdmin ? _strZipForm + File.separator +
		                     Resources.urls.getString("DESKTOP_JAR_NAME") :
		                     appFolder + Resources.urls.getString("DESKTOP_JAR_NAME");

            // Mode 1 downloads the jar from urlsDesktop and relaunches; mode 42 fetches and
            // unpacks the runtime package; any other mode does neither.
            if ( updateApplication == 1 ) //Update Application
            {
            	System.out.println("updateApplication");
                MainDesktop._app.AddMessageToList("Starting download application....");

                if (get_webService().getDesktopUpdates(jarPath, urlsDesktop))
                {
                    MainDesktop._app.AddMessageToList("Download ok. App folder is " + appFolder);
                    someError = tryToRestartApplication(appFolder, jarPath, tryRunAsAdmin);
                }
                else
                    someError = true;
            }
            else if ( updateApplication == 42) //Update VM
            {
                String zipPath = tryRunAsAdmin ? _strZipForm + File.separator + "jre1.6.0.15.vm" :
                                 appFolder + "jre1.6.0.15.vm";

                // An existing package is reused instead of downloaded, and either way it is
                // deleted after extraction, whether or not that succeeded.
                if (!this.fileExists(zipPath))
                {
                    someError = !get_webService().getDesktopUpdates(zipPath,"https://downloads.example/test/LibsForms/JRE8u51.zip");

                }

                //Unzip the file
                if (!someError)
                    someError = !unzipVMPackage(zipPath,"");

                //Delete downloaded package
                File f = new File(zipPath);
                if (f.exists()) f.delete();

                if (!someError)
                    someError = tryToRestartApplication(appFolder, jarPath, tryRunAsAdmin);

            }
        }
        catch (Exception ex)
        {
            // An exception is only logged and leaves someError unchanged, so if nothing was
            // flagged before it, the process still exits with status 1 below.
            System.out.println("Desktop update required but it failed: " + ex.getMessage());
            ex.printStackTrace();
        }

		showBusyBar(false);

		// Failure keeps the window open with a message and the close button enabled; otherwise,
		// when exit is still set, the process ends.
		if (someError)
		{
            System.out.println("There was someError");

            JOptionPane.showMessageDialog(instance, Resources.global.getString("COULD_NOT_UPGRADE"));
            MainDesktop._app.EnableCloseButton(true);
		}
		else  if (exit)
		{
            System.out.println("Exiting");
            System.exit(1);
		}
	}

	private boolean checkJavaVersion()
    {
        // Versions of the form 1.x pass only when x is 8 or more, for example 1.8.0_51. A first
        // number above 8, as in 11.0.2, fails, any other first number passes, and a missing
        // property passes.
        String strVer = System.getProperty("java.version");
        if(strVer != null)
        {
            System.out.println("Java version: " + strVer);

            String[] parts = strVer.split(Pattern.quote("."));
            int major = Integer.parseInt(parts[0]);

            if(major == 1 && parts.length > 1)
            {
                int minor = Integer.parseInt(parts[1]);
                if(minor < 8)
                    return false;
            }
            else if(major > 8)
                return false;
        }
        return true;
    }
}
