/*
 * Shows an HTML message in a modal Swing option-pane dialog, using a read-only JEditorPane styled
 * with the look-and-feel label font. The constructors build and style the pane once. A show method
 * then wraps it, either directly or inside a fixed-size scroll pane, and blocks until the dialog
 * is closed. Link handlers attach to the same pane, and the Closer-based handler can close the
 * dialog kept by showMessage before running its callback.
 */
package Updater;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

public class HtmlInfoMessage
{
	private static final long serialVersionUID = -421233497396067686L;

	private JEditorPane msgPane;
	private String title;
	private Component parent;
	/**
	 * Stays CLOSED_OPTION until the options variant of showScrollableMessage stores the chosen
	 * button's index, or CLOSED_OPTION again if the dialog is closed without a choice.
	 */
	private int choice = JOptionPane.CLOSED_OPTION;
	/**
	 * Set only by the two showMessage methods, so after a scrollable display close() hides nothing
	 * unless an earlier showMessage set it.
	 */
	private JDialog dialog;
	public int getSelectedOption()
	{
		return choice;
	}

	// The flag chooses a normal instead of a bold body font
	public HtmlInfoMessage(Component parent, String title, String htmlMessage, boolean fontStyleNormal)
	{
		this.parent = parent;
		this.title = title;

		msgPane = new JEditorPane();
		msgPane.setContentType("text/html");

		msgPane.setBackground(UIManager.getColor("Panel.background"));

		// Use the label font for the HTML body
		Font font = UIManager.getFont ("Label.font");
        // For a 12 point Dialog label font with fontStyleNormal false this builds body {
        // font-family: Dialog; font-size: 12pt;font-weight:bold}; with true the rule ends right
        // after 12pt.
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt"+ ((fontStyleNormal)?"}":";font-weight:bold}");

        ((HTMLDocument)msgPane.getDocument()).getStyleSheet().addRule(bodyRule);

		msgPane.setEditable(false);
		msgPane.setText(htmlMessage);

		msgPane.select(0,0);
	}

	/**
	 * Defaults to a bold body font.
	 */
	public HtmlInfoMessage(Component parent, String title, String htmlMessage)
	{
		this(parent, title, htmlMessage, false);
	}

	// Adds a hyperlink listener
	public HtmlInfoMessage(Component parent, String title, String htmlMessage, boolean fontStyleNormal, HyperlinkListener linkHandler)
	{
		this(parent, title, htmlMessage, fontStyleNormal);

		msgPane.addHyperlinkListener(linkHandler);
	}

	/**
	 * Shows the message of the dialog window.
	 */
	public void showMessage()
	{
		JOptionPane pane = new JOptionPane(msgPane, JOptionPane.INFORMATION_MESSAGE);

		// createDialog returns a modal dialog, so setVisible(true) blocks until the user closes
		// it.
		dialog = pane.createDialog(parent, title);

		dialog.setVisible(true);
	}

	public void showMessage(int messageWidth, int messageHeight)
	{
		msgPane.setPreferredSize(new Dimension(messageWidth, messageHeight));
		msgPane.setMinimumSize(new Dimension(messageWidth, messageHeight));
		JOptionPane pane = new JOptionPane(msgPane, JOptionPane.INFORMATION_MESSAGE);

		dialog = pane.createDialog(parent, title);

		dialog.setVisible(true);
	}

	public void showScrollableMessage(int messageWidth, int messageHeight)
	{
		//added scrollbars
		JScrollPane sp = new JScrollPane();
		sp.setPreferredSize(new Dimension(messageWidth, messageHeight));
		sp.setMinimumSize(new Dimension(messageWidth, messageHeight));
		sp.setViewportView(msgPane);
		// The scroll pane carries the fixed size, so longer text scrolls inside a box of
		// messageWidth by messageHeight.
		JOptionPane.showMessageDialog(parent, sp, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public void showScrollableMessage(int messageWidth, int messageHeight, String[] options)
	{
		JScrollPane sp = new JScrollPane();
		sp.setPreferredSize(new Dimension(messageWidth, messageHeight));
		sp.setMinimumSize(new Dimension(messageWidth, messageHeight));
		sp.setViewportView(msgPane);
		// The buttons come from options rather than from YES_NO_OPTION, and the returned index
		// into options is what getSelectedOption reports.
		choice = JOptionPane.showOptionDialog(parent, sp, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, 0);
	}

	// Adds an external hyperlink listener
	public void setLinkHandler(HyperlinkListener linkHandler)
	{
		msgPane.addHyperlinkListener(linkHandler);
	}

	interface Closer{
		public void close();
	}

	// Sets an internal link handler that opens activated links in the browser
	public void setLinkHandler(final Closer closer)
	{
		// Each call adds another listener instead of replacing one, so a link activation reaches
		// every handler added so far.
		msgPane.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				// Only activations with a resolvable URL are handled; hover events and links whose
				// URL is null are ignored.
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED) && e.getURL()!=null)
				{
				    DesktopBrowserLauncher.openUrl(e.getURL().toString());
				    // close the dialog as well when a closer is given
				    if(closer != null)
				    {
				        // This calls the outer HtmlInfoMessage.close(), because HyperlinkListener
				        // has no close method; the stored dialog is hidden before the callback
				        // runs.
				        close();
				        closer.close();
				    }
				}
			}
		});
	}

	public void setLinkHandler()
	{
		// The cast selects the Closer overload, since a bare null would match both setLinkHandler
		// overloads; the resulting handler only opens links.
		setLinkHandler((Closer)null);
	}

	public void close()
	{
		if(dialog != null)
		{
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	public static void main(String[] args)
	{
		String html = "This is test html message.<br>This is test html message.<br>This is test html message.<br>This is test html message.<br>This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.This is test html message.";
		HtmlInfoMessage info = new HtmlInfoMessage(null, "Test", html);

		info.showMessage(500, 200);
		info.showScrollableMessage(500, 50);

		// Both dialogs block in turn, so the exit runs only after the second one is closed.
		System.exit(0);
	}

}
