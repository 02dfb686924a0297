/*
 * Hosts the updater window, a frame with a log list and a close button that is started from the
 * command line. main checks three arguments on the event thread, stores them on the shared _app
 * frame and calls Initialize. Initialize shows the frame and hands the arguments to the singleton
 * MainPanel to run the update. The panel reports progress through AddMessageToList and, on
 * failure, enables the close button through EnableCloseButton. The window's close box exits with
 * status 0 and the button with status 1.
 */
package Updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MainDesktop   extends JFrame   implements ActionListener
{
	static MainPanel _DesktopPanel;
	private JList<String> lstExecute=null;
	private JPanel Panel1=null;
	private JPanel jPanelTop=null;
	private JButton jButtonClose=null;
	/**
	 * Set in main before Initialize runs; MainPanel reaches the frame through it to log messages
	 * and enable the close button.
	 */
	public static MainDesktop _app;

    /**
     * Update mode from args[0]. With any value other than 1 or 42, MainPanel downloads nothing
     * and, unless the Java version check fails, exits with status 1.
     */
    public int _updateApplication = 0;
    public String _urlsForUpdateDesktop = "";
    public String applicationFolder= "";

	public MainDesktop(String title) throws HeadlessException {
		super(title);
		// Builds the layout only; Initialize must still be called to show the frame and start the
		// update.
		initialize();
	}

	private void initialize()
	{
		this.setSize(new Dimension(528, 391));
		this.add(getJPanel1());
	}

	public void Initialize() throws NumberFormatException, ParseException
	{
	    this.setVisible(false);

	    System.out.println("Getting desktop panel");
	    _DesktopPanel=MainPanel.getDesktopPanelInstance();
		_DesktopPanel._FrameOwner = this;
		_DesktopPanel.Initialize();

		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			@Override
			public void windowClosing(java.awt.event.WindowEvent we)
            {
				System.out.println("windowClosing()");
				System.exit(0);
			}
		});

		this.setVisible(false);
	    this.setSize(530, 390);
		centerFrame(this);

		System.out.println("Setting visible");
		this.setVisible(true);
		_DesktopPanel.setVisible(true);
		// Strips one trailing double quote, then adds a separator if missing: C:\App\" becomes
		// C:\App\, while /opt/app becomes /opt/app/. MainPanel appends file names directly to this
		// folder, so it has to end in a separator.
		if (applicationFolder.endsWith("\""))
		{
		    applicationFolder = applicationFolder.substring(0, applicationFolder.length()-1);
		}

        if (!applicationFolder.endsWith(File.separator))
		{
		    applicationFolder+=File.separator;
		}

		System.out.println("startApplication()");
		// When started through main, _app is this same frame; startApplication returns at once
		// after starting a worker thread.
		_DesktopPanel.startApplication(this, "", "", "", _app.rootPane, _updateApplication, _urlsForUpdateDesktop, applicationFolder);
	}

	// This method centers a JFrame in the screen.
	public static void centerFrame(JFrame frame)
	{
	    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

	    // Determine the new location of the window
	    Point center = ge.getCenterPoint();
	    Rectangle bounds = ge.getMaximumWindowBounds();
	    // The frame is clamped to the usable screen and made at least half of it: with 1920x1040
	    // bounds a 530x390 frame becomes 960x520, placed at the center minus half that size.
	    int w = Math.max(bounds.width/2, Math.min(frame.getWidth(), bounds.width));
	    int h = Math.max(bounds.height/2, Math.min(frame.getHeight(), bounds.height));
	    int x = center.x - w / 2;
	    int y = center.y - h / 2;

	    // Move the window
	    frame.setBounds(x, y, w, h);
	    // Only a frame that fills the whole usable area is switched to maximized.
	    if (w == bounds.width && h == bounds.height)
	    {
	    	frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
	    }

	    frame.validate();
	}

	private JPanel getJPanelTop(){
		if(jPanelTop==null){
			jPanelTop=new JPanel(new FlowLayout(FlowLayout.RIGHT));
			jPanelTop.setBorder(BorderFactory.createLineBorder(Color.gray,1));
			jPanelTop.add(getJButtonClose(),null);
		}
		return jPanelTop;
	}

	private JButton getJButtonClose(){
		if(jButtonClose==null){
			jButtonClose=new JButton();
			jButtonClose.setText(Resources.global.getString("IDCLOSE"));
			jButtonClose.setBounds(new Rectangle(10,10,96,29));
			jButtonClose.setIcon(new ImageIcon(getClass().getResource("/images/exit.png")));
			jButtonClose.setVerticalTextPosition(AbstractButton.CENTER);
			jButtonClose.setHorizontalTextPosition(AbstractButton.RIGHT);
			jButtonClose.setLayout(new FlowLayout(FlowLayout.RIGHT));
			jButtonClose.setBackground(new Color(210,228,238));
			jButtonClose.setFont(new Font("Arial",Font.BOLD,12));
			// Stays disabled until MainPanel reports a failed update.
			jButtonClose.setEnabled(false);
			jButtonClose.addActionListener(this);

		}
		return jButtonClose;
	}
	private JPanel getJPanel1(){
		if(Panel1==null){
			Panel1=new JPanel();
			Panel1.setLayout(new BorderLayout());
			Panel1.add(getJPanelTop(),BorderLayout.NORTH);
			Panel1.add(getLstExecute(),BorderLayout.CENTER);
		}
		return Panel1;
	}

	public void EnableCloseButton(boolean Value){
		// The button is created by the constructor through getJPanel1, so it is not null here.
		jButtonClose.setEnabled(Value);
	}

	public void AddMessageToList(String strMessage){
		@SuppressWarnings("unchecked")
		DefaultListModel<String> model= (DefaultListModel)lstExecute.getModel();
		int pos=model.getSize();
		model.add(pos, strMessage);
	}

	public JList<String> getLstExecute(){
		if(lstExecute==null){
			DefaultListModel<String> model= new DefaultListModel<>();
			lstExecute= new JList<>(model);
		}
		return lstExecute;
	}

	public static void main(final String[] args)
	{
	    System.out.println("In main");

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
			    System.out.println("InvokeLater run()");

				_app = new MainDesktop(Resources.global.getString("UPDATER_DESKTOP_TITLE"));
				// Fewer than three arguments shows an error and exits with status 0 before
				// Initialize runs.
				if (args == null || args.length<3){
					JOptionPane.showMessageDialog(null, Resources.global.getString("INVALID_PARAMETERS"));
					System.out.println("Bad params, exiting");
					System.exit(0);
				}
				// Blank arguments keep the field defaults; a non-numeric args[0] throws
				// NumberFormatException here, before the try below.
				if (args!=null &&  args[0].trim().length()>0){
                    _app._updateApplication = Integer.parseInt(args[0]);
                }

                if (args!=null && args[1].trim().length()>0){
                    _app._urlsForUpdateDesktop = args[1];
                }

                if (args!=null && args[2].trim().length()>0){
                    _app.applicationFolder = args[2];
                }

				try{
				    System.out.println("Initilize()");
					_app.Initialize();
				} catch (Exception ex) {
					// Exceptions from Initialize are only printed and do not end the process.
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Exits with status 1, the same status MainPanel uses after a successful update.
		if (e.getSource() == jButtonClose) {
			System.exit(1);
		}

	}
}
