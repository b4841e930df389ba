package sytavio.txplan;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Shows a HelpText in a small window at the top left of a page of the treatment planning. Added
 * as the page's component listener, it shows the help the first time the page is shown; the
 * help window closes when clicked, when the page is hidden, or after a while.
 */
public class HelpShower extends ComponentAdapter
{
	private final HelpText m_Help;
	private Component m_Parent;
	private boolean m_ShownOnce;
	private JWindow m_Window;

	public HelpShower(HelpText help)
	{
		m_Help = help;
	}

	/**
	 * The page the help belongs to.
	 */
	public void setParent(Component parent)
	{
		m_Parent = parent;
	}

	public Component getParent()
	{
		return m_Parent;
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
		// The help appears only on the first showing; show does not mark it shown while the page
		// is off screen, so a later showing tries again.
		if (!m_ShownOnce)
			show(e.getComponent());
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
		hide();
	}

	/**
	 * Shows the help over the component (nothing when it is not on screen).
	 */
	public void show(Component c)
	{
		if (c == null || !c.isShowing())
			return;
		m_ShownOnce = true;
		// Closes an earlier window, so there is at most one.
		hide();
		Window owner = SwingUtilities.getWindowAncestor(c);
		// Owned by the page's window, so it goes with that window.
		m_Window = new JWindow(owner);
		JLabel l = new JLabel(m_Help.toHtml());
		l.setOpaque(true);
		l.setBackground(UIManager.getColor("ToolTip.background"));
		l.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.gray),
				BorderFactory.createEmptyBorder(6, 8, 6, 8)));
		l.addMouseListener(new java.awt.event.MouseAdapter()
		{
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e)
			{
				hide();
			}
		});
		m_Window.getContentPane().add(l);
		m_Window.pack();
		Point p = c.getLocationOnScreen();
		// Placed 20 pixels right of and below the page's top left corner on screen.
		m_Window.setLocation(p.x + 20, p.y + 20);
		m_Window.setVisible(true);
		final JWindow w = m_Window;
		// Stays at least 10 seconds, or longer when the tooltip dismiss delay is longer: a delay
		// of 4000 gives 10000.
		javax.swing.Timer t = new javax.swing.Timer(Math.max(10000, ToolTipManager.sharedInstance().getDismissDelay()),
				new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						// Once the help has been closed or shown anew, this timer leaves the newer
						// window open.
						if (m_Window == w)
							hide();
					}
				});
		t.setRepeats(false);
		t.start();
	}

	/**
	 * Closes the help window, if shown.
	 */
	public void hide()
	{
		if (m_Window != null)
		{
			m_Window.dispose();
			m_Window = null;
		}
	}
}
