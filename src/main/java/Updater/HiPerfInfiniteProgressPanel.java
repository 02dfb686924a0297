package Updater;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.Timer;

// Glass pane that shows an endless progress animation and keeps clicks from the window beneath
public class HiPerfInfiniteProgressPanel extends JComponent implements ActionListener
{
	static final int BARS = 12;

	// The flag turns on anti-aliased painting; false keeps the faster plain painting
	private boolean _antiAliasing;
	private int _step = 0;
	private Timer _timer = new Timer(80, this);

	public HiPerfInfiniteProgressPanel(boolean antiAliasing)
	{
		_antiAliasing = antiAliasing;
		setOpaque(false);
		addMouseListener(new MouseAdapter() {});
	}

	@Override
	public void setVisible(boolean show)
	{
		super.setVisible(show);
		if (show)
			_timer.start();
		else
			_timer.stop();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		_step = (_step + 1) % BARS;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g.create();
		if (_antiAliasing)
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		g2.translate(getWidth() / 2, getHeight() / 2);
		for (int i = 0; i < BARS; i++)
		{
			// the bar of the current step is the darkest, the ones behind it fade
			int fade = (_step - i + BARS) % BARS;
			g2.setColor(new Color(80, 80, 80, 255 - fade * 200 / BARS));
			g2.rotate(2 * Math.PI / BARS);
			g2.fillRoundRect(12, -3, 18, 6, 6, 6);
		}
		g2.dispose();
	}
}
