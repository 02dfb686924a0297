/*
 * Drives the updater end to end through its static main entry and the dialogs it opens. A local
 * HTTP server serves a jar, helpers poll for showing Swing dialogs by title, search their
 * component trees for buttons or option panes, and click on the event thread. The tests then check
 * the files written, the status list and the glass pane. tearDown stops the server and disposes
 * the updater window after each test. The start test runs this class's own main in a child JVM,
 * and the HtmlInfoMessage tests show their dialog on a worker thread while the test thread answers
 * it.
 */
package Updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Runs under a display (xvfb-run); the working folder is target/
public class UpdaterTest
{
	/**
	 * Bytes the server returns for /Application.jar; the test compares the downloaded file against
	 * them.
	 */
	static final byte[] JAR = "served application jar".getBytes();
	/**
	 * Read from the same bundle the updater uses, so the expected text matches whatever the bundle
	 * holds.
	 */
	static final String FAILURE = Resources.global.getString("COULD_NOT_UPGRADE");

	HttpServer server;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it
	 * afterwards.
	 */
	volatile boolean busyWhileDownloading;

	@After
	public void tearDown() throws Exception
	{
		// Null in tests that never call startServer.
		if (server != null)
			server.stop(0);
		if (MainDesktop._app != null)
			SwingUtilities.invokeAndWait(() -> MainDesktop._app.dispose());
	}

	String startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which the returned URL reads back; backlog 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Application.jar", exchange -> {
			// Sampling the glass pane while the request is in flight proves the busy bar shows
			// during the download itself, not only before or after it.
			Component glass = MainDesktop._app.getGlassPane();
			busyWhileDownloading = glass instanceof HiPerfInfiniteProgressPanel && glass.isShowing();
			// Declaring the exact length lets the client read the body whole.
			exchange.sendResponseHeaders(200, JAR.length);
			exchange.getResponseBody().write(JAR);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static JDialog waitForDialog(String title) throws Exception
	{
		// Polls up to 200 times at 100 ms, about 20 seconds, before failing.
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
			{
				// isShowing skips disposed or hidden dialogs, which Window.getWindows can still
				// return.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()))
				{
					// a dialog posts its shown event, which resets a JOptionPane's value, while it holds
					// the tree lock: once the lock is free, a click queued from here comes after that event
					synchronized (w.getTreeLock()) {}
					return (JDialog)w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Depth-first; the first match wins. A non-null text casts the match to AbstractButton, so it
	 * only suits button types, while null matches any component of the type.
	 */
	static <T> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText())))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container)child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void click(JDialog dialog, String text) throws Exception
	{
		AbstractButton button = find(dialog, AbstractButton.class, text);
		// invokeAndWait returns only after the button's listeners have run on the event thread.
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	// Runs the updater until its failure message, which it shows on this host since the restart needs a Windows executable
	static String runUntilFailure(String... args) throws Exception
	{
		MainDesktop.main(args);
		// Except on 1.8 runtimes, the install notice shows first and must be dismissed before the
		// failure appears.
		if (!System.getProperty("java.version").startsWith("1.8"))
			click(waitForDialog(Resources.global.getString("NEW_INSTALL_TITLE")), "OK");
		// The default JOptionPane message dialog title, taken from UIManager so it follows the
		// look and feel's locale.
		JDialog failure = waitForDialog(UIManager.getString("OptionPane.messageDialogTitle"));
		String message = (String)find(failure, JOptionPane.class, null).getMessage();
		assertFalse(MainDesktop._app.getGlassPane().isVisible());
		click(failure, "OK");
		AbstractButton close = find(MainDesktop._app, AbstractButton.class, "Close");
		// Waits up to 5 seconds for Close to become enabled after the failure is dismissed.
		for (int i = 0; i < 50 && !close.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue(close.isEnabled());
		return message;
	}

	// Run in a JVM of its own by the start test, since the updater exits once its message is closed
	public static void main(String[] args) throws Exception
	{
		MainDesktop.main(args);
		JDialog message = waitForDialog(UIManager.getString("OptionPane.messageDialogTitle"));
		System.out.println("Shown: " + find(message, JOptionPane.class, null).getMessage());
		// halt ends the JVM at once, without shutdown hooks, so the parent sees the process finish
		// while the message is still open.
		Runtime.getRuntime().halt(0);
	}

	static List<String> messages()
	{
		return Collections.list(((DefaultListModel<String>)MainDesktop._app.getLstExecute().getModel()).elements());
	}

	@Test
	public void applicationUpdateDownloadsFromFirstServingUrlUnderBusyBar() throws Exception
	{
		String url = startServer();
		File appFolder = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "app").toFile();

		// missing.jar has no context and fails, so success proves the second URL of the list was
		// tried.
		assertEquals(FAILURE, runUntilFailure("1", url + "missing.jar;" + url + "Application.jar", appFolder.getPath()));

		assertTrue(busyWhileDownloading);
		assertArrayEquals(JAR, Files.readAllBytes(new File(appFolder, "Application.jar").toPath()));
		assertEquals(Arrays.asList("Starting download application....", "Download ok. App folder is " + appFolder + File.separator,
				"Trying to reload application...", "Error execute " + appFolder + File.separator + "Application.exe"), messages());
	}

	@Test
	public void applicationUpdateWithNoServingUrlShowsFailure() throws Exception
	{
		String url = startServer();
		File appFolder = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "app").toFile();

		assertEquals(FAILURE, runUntilFailure("1", url + "missing.jar", appFolder.getPath()));

		assertFalse(new File(appFolder, "Application.jar").exists());
		// With no URL serving, the list stops after its first entry.
		assertEquals(Arrays.asList("Starting download application...."), messages());
	}

	@Test
	public void vmUpdateUnpacksPackageIntoWorkingFolder() throws Exception
	{
		File appFolder = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "vm").toFile();
		File vmPackage = new File(appFolder, "jre1.6.0.15.vm");
		// Relative to the working folder; deleted first so the later read sees a file written by
		// this run.
		File java = new File("jre" + File.separator + "bin" + File.separator + "java");
		java.delete();
		// The package nests archives: the outer file holds vm.zip, which holds bin/java.
		ByteArrayOutputStream vmZip = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(vmZip))
		{
			zip.putNextEntry(new ZipEntry("bin/java"));
			zip.write("vm".getBytes());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(vmPackage)))
		{
			zip.putNextEntry(new ZipEntry("vm.zip"));
			zip.write(vmZip.toByteArray());
		}

		runUntilFailure("42", "", appFolder.getPath());

		assertEquals("vm", new String(Files.readAllBytes(java.toPath())));
		assertFalse(vmPackage.exists());
		// Checks the inner archive is not left at the first file system root either.
		assertFalse(new File(File.listRoots()[0], "vm.zip").exists());
	}

	@Test
	public void vmUpdateStopsWhenPackageDownloadOrUnpackFails() throws Exception
	{
		File appFolder = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "vm").toFile();
		File vmPackage = new File(appFolder, "jre1.6.0.15.vm");

		// the package's download goes through a proxy on this machine that refuses it
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		try
		{
			// Clearing the properties in finally keeps the refusing proxy from leaking into later
			// tests.
			assertEquals(FAILURE, runUntilFailure("42", "", appFolder.getPath()));
		}
		finally
		{
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		assertEquals(Collections.emptyList(), messages());

		// The first run's window is disposed before the second run starts.
		SwingUtilities.invokeAndWait(() -> MainDesktop._app.dispose());
		// A package that exists but is not a zip makes the unpack step fail; the package must
		// still be removed afterwards.
		Files.write(vmPackage.toPath(), "not a zip".getBytes());
		assertEquals(FAILURE, runUntilFailure("42", "", appFolder.getPath()));
		assertEquals(Collections.emptyList(), messages());
		assertFalse(vmPackage.exists());
	}

	@Test
	public void startWithTooFewArgumentsShowsInvalidParameters() throws Exception
	{
		File output = File.createTempFile("start", ".out", new File("").getAbsoluteFile());
		// Same java binary and class path as this JVM, with only two arguments; stderr is merged
		// into the output file.
		Process start = new ProcessBuilder(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(), "-cp",
				System.getProperty("java.class.path"), UpdaterTest.class.getName(), "1", "http://127.0.0.1:9/")
				.redirectErrorStream(true).redirectOutput(output).start();

		// The child halts itself after printing, so an unfinished wait means the message never
		// appeared.
		assertTrue(start.waitFor(60, TimeUnit.SECONDS));
		assertTrue(Files.readAllLines(output.toPath()).contains("Shown: " + Resources.global.getString("INVALID_PARAMETERS")));
	}

	@Test
	public void javaNoticeLinkClosesDialogAndCallsCloser() throws Exception
	{
		AtomicBoolean closed = new AtomicBoolean();
		HtmlInfoMessage him = new HtmlInfoMessage(null, "Notice", Resources.global.getString("NEW_INSTALL_MESSAGE"));
		him.setLinkHandler(() -> closed.set(true));
		// showMessage blocks until the dialog closes, so it runs on its own thread.
		Thread shown = new Thread(() -> him.showMessage());
		shown.start();

		JDialog dialog = waitForDialog("Notice");
		JEditorPane pane = find(dialog, JEditorPane.class, null);
		URL link = new URL("http://127.0.0.1:9/");
		// Fired on the event thread, as a click on the link would be.
		SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, link)));
		// The timeout lets a dialog that stays open fail the assertions below instead of hanging
		// the run.
		shown.join(5000);

		assertTrue(closed.get());
		assertFalse(dialog.isShowing());
		assertFalse(shown.isAlive());
	}

	@Test
	public void optionsDialogGivesChosenOption() throws Exception
	{
		HtmlInfoMessage him = new HtmlInfoMessage(null, "Options", "<b>Choose</b>");
		Thread shown = new Thread(() -> him.showScrollableMessage(300, 100, new String[] { "First", "Second" }));
		shown.start();

		click(waitForDialog("Options"), "Second");
		shown.join(5000);

		// Index 1 is "Second" in the options array.
		assertEquals(1, him.getSelectedOption());
	}
}
