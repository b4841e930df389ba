/*
 * Shows a before image and an after image side by side in a full-screen, undecorated,
 * always-on-top black frame, with a small balloon hint in a separate dialog that stays visible for
 * a few seconds and then fades out. createGUI builds the frame, takes the images from
 * SmileDesignUI when one is given, creates the hint dialog, installs an application-wide key
 * dispatcher and starts the fade timer. A key press, mouse click or close request on the frame or
 * the dialog leads to onCloseWindow, which stops the timers, disposes both windows and removes the
 * dispatcher. Pressing P instead joins both images into one slide and prints it on a single
 * landscape page through PrinterJob and ImagePrintable. The main method runs the same screen
 * without SmileDesignUI and loads two test images from the working directory after the GUI is
 * built.
 */
package renvitec.smiledesign;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.uikit.RoundedBorder;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageView;

import javax.print.attribute.standard.DialogOwner;

public class SmileDesignPresentation
{
	
	/**
	 * Source of the images and of the application's main frame; null with the no-argument
	 * constructor, and each use here checks for that.
	 */
	private final SmileDesignUI m_UI;
	private JFrame m_MainFrame;
	private final ImageControl imageControl;
	private final ImageView imageView;
	private JPanel m_MainPanel;
	private JPanel m_LeftPanel;
	private JPanel m_RightPanel;
	/**
	 * Undecorated, non-modal dialog owned by the main frame that hosts the balloon; disposed when
	 * the fade-out ends or the presentation closes.
	 */
	private JDialog m_Dialog;
	/**
	 * Holds a Baloon; the timer listeners and the deferred start cast it to Baloon to reach its
	 * transparency.
	 */
	private JPanel m_Tooltip;
	private javax.swing.Timer m_TimerFadeOut;
	private javax.swing.Timer m_TimerFadeIn;
	/**
	 * Registered with the global KeyboardFocusManager in createGUI; onCloseWindow removes it,
	 * otherwise it would keep reacting to P after the windows are gone.
	 */
	private KeyEventDispatcher m_KED;
	/**
	 * Both images are filled from m_UI in createGUI or from files in setTestData; onPrint needs
	 * both to be loaded.
	 */
	private BufferedImage m_BeforeImage;
	private BufferedImage m_AfterImage;
	private ImagePanel m_AfterPanel;
	private ImagePanel m_BeforePanel;

	/**
	 * Transparent panel that draws a rounded outline and two lines of text, all through an alpha
	 * composite taken from transparency, so changing transparency fades the whole balloon.
	 */
	private class Baloon extends JPanel
	{
		/**
		 * Stored unclamped; the fade timers push it above 1 or below 0, so it is clamped only at
		 * paint time.
		 */
		public float transparency = 1.f;
		public String string = "";
		public String string2 = "";
		public Baloon(String str, String str2)
		{
			// Fully transparent background so only the outline and the text show over whatever is
			// behind.
			setBackground(new Color(0,0,0,0));
			string = str;
			string2 = str2;
		}

		public void setTransparency(float t)
		{
			transparency = t;
			repaint();
		}

		public void paintComponent(java.awt.Graphics g)
		{
			Graphics2D g2d = ((java.awt.Graphics2D)g);

			// Saved so the original composite can be restored at the end and later painting is not
			// drawn half-transparent.
			Composite c = g2d.getComposite();
			
			{
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			}
			
			super.paintComponent(g);
		
			{
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				
				g2d.setBackground(new Color(0,0,0,0));

				super.paintComponent(g);

				// Clamp to 0..1 because AlphaComposite.getInstance throws IllegalArgumentException
				// outside that range; 1.5 becomes 1 and -0.1 becomes 0.
				float alpha=transparency > 1.f ? 1.f : (transparency < 0.f ? 0.f : transparency);
				
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha));
			}

			Font font = g2d.getFont().deriveFont(Font.PLAIN,24f);
			Font font2 = g2d.getFont().deriveFont(Font.PLAIN,18f);
			g2d.setFont(font);
			
			int w = getWidth();
			int h = getHeight();

			g2d.setColor(new Color(200,200,200));
			g2d.setStroke(new BasicStroke(5.f));

			g2d.setColor(new Color(200,200,200));
			// The outline starts 10 pixels in and is w-15 by h-15, so on a 500x100 balloon it
			// spans x 10..495 and y 10..95 with a 5-pixel stroke.
			g2d.drawRoundRect(10, 10, w-15, h-15, 30, 30);

			FontMetrics fm = g2d.getFontMetrics(font);
			Rectangle2D rect = fm.getStringBounds(string, g2d);
			FontMetrics fm2 = g2d.getFontMetrics(font2);
			Rectangle2D rect2 = fm2.getStringBounds(string2, g2d);

			// Centres the first line horizontally; the second line reuses this x, so it is
			// left-aligned with the first rather than centred on its own.
			float x = (float)(this.getWidth()/2 - rect.getWidth()/2.);
			// Baseline of the first line, raised by half the second line's height so the pair sits
			// around the middle; e.g. height 100, first bounds 28 tall with ascent 22, second 21
			// tall: y = 50 - 14 + 22 - 10.5 = 47.5.
			float y = (float)(this.getHeight()/2 - rect.getHeight()/2. + fm.getAscent() - rect2.getHeight()/2.);

			g2d.drawString(string, x, y);

			g2d.setFont(font2);
			// The second baseline sits 10 pixels plus the smaller font's ascent below the first.
			g2d.drawString(string2, x, y+10+fm2.getAscent());

			g2d.setComposite(c);
		}

		/**
		 * Applies the same clamped alpha to the border so it fades together with the content.
		 */
		public void paintBorder(java.awt.Graphics g)
		{
			Graphics2D g2d = ((java.awt.Graphics2D)g);

			Composite c = g2d.getComposite();
			
			{
				float alpha=transparency > 1.f ? 1.f : (transparency < 0.f ? 0.f : transparency);
				
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha));
			}

			super.paintBorder(g);

			g2d.setComposite(c);
		}
	}

	/**
	 * Black panel that scales its image to fit while keeping the aspect ratio and centres it; with
	 * a null image it stays plain black.
	 */
	private class ImagePanel extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private BufferedImage image;
		
		public ImagePanel(BufferedImage img)
		{
			super();
			image=img;
		}

		public void setImage(BufferedImage img)
		{
			image=img;
			repaint();
		}
		
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2d = ((java.awt.Graphics2D)g);

			{
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				
				int width = getWidth();
				int height = getHeight();
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, width, height);
				if(image == null)
					return;
				int w = image.getWidth();
				int h = image.getHeight();
				double sw = (double)width / (double)w;
				double sh = (double)height / (double)h;
				// The smaller ratio makes the image fit both ways; e.g. panel 800x600 and image
				// 1600x900 give sw 0.5, sh 0.667, s 0.5, drawn 800x450 at x 0, y 75.
				double s = Math.min(sw, sh);
				int w2 = (int)((double)w * s);
				int h2 = (int)((double)h * s);
				int x = (width - w2) / 2;
				if(x < 0)
					x = 0;
				int y = (height - h2) / 2;
				if(y < 0)
					y = 0;
				if(image != null)
					g.drawImage(image, x, y, w2, h2, null);
			}
		}
	};
	
	/**
	 * Undecorated, always-on-top black frame sized to the default screen's display mode; any key
	 * press, mouse click or close request ends the presentation through onCloseWindow.
	 */
	final class MainFrame extends JFrame
	{
		private final boolean DEBUG = false;
		private static final long serialVersionUID = 1L;

        public MainFrame()
        {
        	// Default screen only; createGUI later resizes the frame to the screen that holds the
        	// application window.
        	GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    		int width = gd.getDisplayMode().getWidth();
    		int height = gd.getDisplayMode().getHeight();
        	Dimension screenSize = new Dimension(width, height);
        	
			setLayout(null);
			setBackground(Color.BLACK);
			setAlwaysOnTop(true);
			setUndecorated(true);
			
			setSize(screenSize);
			setMinimumSize(screenSize);
			setMaximumSize(screenSize);
			setResizable(false);
			
			addWindowListener(new WindowAdapter()
			{
			    public void windowClosing(WindowEvent e)
			    {
					onCloseWindow();
			    }
			});


			// Any key closes, except P: the dispatcher installed in createGUI consumes P before it
			// reaches this listener.
			addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent ke)
				{
					onCloseWindow();
				}
			});

			addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					onCloseWindow();
				}
			});
           

		}	
	}

	/**
	 * imageControl and imageView stay null when ui is null or returns no image control.
	 */
	public SmileDesignPresentation(SmileDesignUI ui)
	{
		m_UI = ui;
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int width = gd.getDisplayMode().getWidth();
		int height = gd.getDisplayMode().getHeight();
		
		imageControl = m_UI != null ? m_UI.getImageControl() : null;
		imageView = (imageControl != null)?imageControl.getImageView():null;
	}
	
	/**
	 * Used by main; the images then come from setTestData after createGUI.
	 */
	public SmileDesignPresentation()
	{
		m_UI = null;
		imageView = null;
		imageControl = null;
	}
		
	/**
	 * Builds and shows everything in one pass and must run before onPrint, moveToScreen or
	 * setTestData, which all use the frame or panels created here.
	 */
	public void createGUI() 
	{
		m_MainFrame = new MainFrame();

		if(m_UI != null)
 			m_MainFrame.setLocationRelativeTo(m_UI.getApp().getMainFrame());
		
		// Size of the screen holding the application window (or this frame without a UI),
		// replacing the default-screen size set by the MainFrame constructor.
		Dimension screenSize = getCurrentScreenDevice();

		int width = (int)screenSize.getWidth();
		int height = (int)screenSize.getHeight();
		
		m_MainFrame.setSize(screenSize);
		m_MainFrame.setMinimumSize(screenSize);
		m_MainFrame.setMaximumSize(screenSize);

		Dimension d = new Dimension(width,height);

		m_MainPanel = new JPanel();
		m_MainPanel.setLayout(new BoxLayout(m_MainPanel,BoxLayout.X_AXIS));
		m_MainPanel.setSize(d);
		m_MainPanel.setMinimumSize(d);
		m_MainPanel.setMaximumSize(d);
		m_MainPanel.setBackground(Color.BLACK);
		
		m_LeftPanel = new JPanel();
		m_LeftPanel.setLayout(new BoxLayout(m_LeftPanel,BoxLayout.Y_AXIS));		
		m_RightPanel = new JPanel();
		m_RightPanel.setLayout(new BoxLayout(m_RightPanel,BoxLayout.Y_AXIS));

		if(m_UI != null)
		{
			// The UI is asked to prepare the presentation images before they are fetched.
			m_UI.createSmileImagesForPresentation();
			m_BeforeImage = m_UI.getBeforeImage();
			m_AfterImage = m_UI.getAfterImage();
		}
		// without the smile design window (the test main) the panels start empty
		m_BeforePanel = new ImagePanel(m_BeforeImage);
		m_BeforePanel.setVisible(true);
		m_LeftPanel.add(m_BeforePanel);

		m_AfterPanel = new ImagePanel(m_AfterImage);
		m_AfterPanel.setVisible(true);
		m_RightPanel.add(m_AfterPanel);

		// m_MainPanel was sized to the screen, so each half is half the width minus 10 by the
		// height minus 10; e.g. 1920x1080 gives 950x1070.
		d = new Dimension(m_MainPanel.getWidth()/2-10,m_MainPanel.getHeight()-10);

		m_LeftPanel.setPreferredSize(d);
		m_LeftPanel.setMaximumSize(d);
		m_LeftPanel.setSize(d);
		m_LeftPanel.setVisible(true);		
		m_LeftPanel.setBackground(Color.BLACK);
		m_RightPanel.setPreferredSize(d);
		m_RightPanel.setMaximumSize(d);
		m_RightPanel.setSize(d);
		m_RightPanel.setVisible(true);		
		m_RightPanel.setBackground(Color.BLACK);

		// Glue before, between and after the halves spreads the spare width evenly around them.
		m_MainPanel.add(Box.createGlue());
		m_MainPanel.add(m_LeftPanel);
		m_MainPanel.add(Box.createGlue());
		m_MainPanel.add(m_RightPanel);
		m_MainPanel.add(Box.createGlue());
		
		m_MainFrame.add(m_MainPanel);
		
		// Created before the timers and the deferred start, which cast m_Tooltip and use m_Dialog.
		createToolTip();
		m_MainFrame.pack();
		m_MainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Sees key presses from every window of the application before any component; returning
		// true for P consumes it so printing starts instead of the close listeners firing, while
		// other keys pass on and close.
		m_KED = new KeyEventDispatcher()
		{
			public boolean dispatchKeyEvent(KeyEvent ke)
			{
				if(ke.getID() == KeyEvent.KEY_PRESSED)
				{
				    if(ke.getKeyCode() == KeyEvent.VK_P)
				    {
						onPrint();
						return true;
				    }
				}
				return false;
			}
		};					
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KED);

		m_MainPanel.setVisible(true);
		m_MainFrame.setVisible(true);
		
		// Raises transparency by 0.3 per tick: 0.3, 0.6, 0.9, 1.2; once above 1 it stops itself
		// and starts the fade-out timer.
		ActionListener actionFadeIn = new ActionListener()
		{
		    @Override
			public void actionPerformed(ActionEvent e)
		    {
		    	if(m_Tooltip != null)
		    	{
		    		float tt = ((Baloon)m_Tooltip).transparency;
		    		tt += 0.3f;
		    		if(tt > 1.f)
		    		{
		    			if(m_TimerFadeIn != null)
		    				m_TimerFadeIn.stop();
			    		if(m_TimerFadeOut != null)
			    		{
			    			((Baloon)m_Tooltip).transparency = 1.5f;
			    			m_TimerFadeOut.start();
			    		}
		    		}
		    		((Baloon)m_Tooltip).setTransparency(tt);
		    	}
		    }
		};

		// Lowers transparency by 0.1 per tick; when the result drops below 0.01 the dialog is
		// disposed and the timer stops, so from 1 the fade takes about ten ticks.
		ActionListener actionFadeOut = new ActionListener()
		{
		    @Override
			public void actionPerformed(ActionEvent e)
		    {
		    	if(m_Tooltip != null)
		    	{
		    		float tt = ((Baloon)m_Tooltip).transparency;
		    		tt -= 0.1f;
		    		if(tt < 0.01 && m_Dialog != null)
		    		{
		    			m_Dialog.dispose();
			    		if(m_TimerFadeOut != null)
			    		{
			    			m_TimerFadeOut.stop();
			    		}
		    		}
		    		((Baloon)m_Tooltip).setTransparency(tt);
		    	}
		    }
		  };	
		  
		((Baloon)m_Tooltip).transparency = 0.f;
	    // the tooltip stays fully visible for a while, then fades out in small steps
	    m_TimerFadeOut = new Timer(100,actionFadeOut);
	    // First tick comes 5000 ms after start, then every 50 ms, since setDelay replaces the 100
	    // ms given to the constructor.
	    m_TimerFadeOut.setInitialDelay(5000);
		m_TimerFadeOut.setDelay(50);
	    m_TimerFadeOut.setRepeats(true);
	    // Ticks every 100 ms while running.
	    m_TimerFadeIn = new Timer(100,actionFadeIn);
	    m_TimerFadeIn.setRepeats(true);
	    
		// Deferred to a later event-dispatch turn, after the frame is shown, so the dialog appears
		// over it at full opacity and the fade-out countdown begins.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				((Baloon)m_Tooltip).transparency = 1.f;
				m_Dialog.setVisible(true);
				m_TimerFadeOut.start();
			}
		});
		
	}
	
	/**
	 * Looks up the screen of the application's main frame, or of this frame when there is no UI,
	 * and returns its display-mode size; if that screen is not in the list, the default screen's
	 * size is used.
	 */
	private Dimension getCurrentScreenDevice()
	{
		Window myWindow = (m_UI != null) ? m_UI.getApp().getMainFrame() : m_MainFrame;
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		GraphicsConfiguration config = myWindow.getGraphicsConfiguration();
		GraphicsDevice myScreen = config.getDevice();
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();

		GraphicsDevice[] allScreens = env.getScreenDevices();
		String str;

		int myScreenIndex = -1;
		for( int i = 0; i < allScreens.length; i++ )
		{
			str = allScreens[i].getIDstring() + " size : " + allScreens[i].getDisplayMode().getWidth() + "," + allScreens[i].getDisplayMode().getHeight();
			RxLogWriter.LOG.debug(str);
			// The loop stops at the match, so screens listed after it are not logged.
			if( allScreens[i].equals(myScreen) )
			{
				myScreenIndex = i;
				
				break;
			}
		}
		RxLogWriter.LOG.debug("window is on screen" + myScreenIndex);
		// -1 means no match, and the default screen stays in gd.
		if((myScreenIndex > -1) && (allScreens[myScreenIndex] != null))
		{
			gd = allScreens[myScreenIndex];
		}

		int width = gd.getDisplayMode().getWidth();
		int height = gd.getDisplayMode().getHeight();

		return new Dimension(width,height);
	}

	/**
	 * Hides the frame, centres it on the screen whose ID matches the given window's screen, then
	 * shows it again; needs createGUI to have run.
	 */
	public void moveToScreen( java.awt.Window window )
    {
		m_MainFrame.setVisible(false); //-- make sure we are invisible

        java.awt.GraphicsConfiguration settings = window.getGraphicsConfiguration();

        java.awt.GraphicsEnvironment graphicsEnvironment = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();
        java.awt.GraphicsDevice graphicsDevices[] = graphicsEnvironment.getScreenDevices();
        int n = graphicsDevices.length;
        for( int i = 0; i < n; ++i )
        {
            java.awt.GraphicsDevice graphicsDevice = graphicsDevices[ i ];
            if( graphicsDevice.getIDstring().contentEquals( settings.getDevice().getIDstring() ) )
            {
                java.awt.GraphicsConfiguration graphicsConfiguration = graphicsDevice.getDefaultConfiguration();
                // The temporary frame exists only to give setLocationRelativeTo a window on the
                // target screen and is disposed right after.
                javax.swing.JFrame dummy = new javax.swing.JFrame( graphicsConfiguration );
                m_MainFrame.setLocationRelativeTo( dummy );
                dummy.dispose();
            }
        }
        
        m_MainFrame.setVisible(true);
    }
	
	/**
	 * Builds the 500x100 balloon dialog with the two ResImg texts and places it near the top right
	 * of the frame; a close request, click or key press on it also ends the presentation.
	 */
	private void createToolTip()
	{
		JDialog d;
		m_Dialog = d = new JDialog(m_MainFrame,false)
		{
			// the dialog shows only the balloon
			public void paint(Graphics g)
			{
				if(m_Tooltip != null)
					m_Tooltip.paint(g);
			}
		};
		d.setUndecorated(true);

		
		JPanel tooltip = new Baloon(ResImg.L_BEFORE_AFTER_TOOLTIP_1,ResImg.L_BEFORE_AFTER_TOOLTIP_2);
		tooltip.setFont(tooltip.getFont().deriveFont(20f));
		Dimension s = new Dimension(500,100);
	    d.setPreferredSize(s);
	    d.setSize(s);
	    d.setMinimumSize(s);
	    d.setMaximumSize(s);

	    d.setBackground(new Color(0,0,0,0));

		Border outer = BorderFactory.createEmptyBorder(2,3,2,1);
		
		Border frameBorder =
			BorderFactory.createCompoundBorder(outer,
			RoundedBorder.createRoundedBorder(10,2.f,new Color(255,255,255,255),Color.DARK_GRAY,Color.GRAY));

	    tooltip.setPreferredSize(s);
	    tooltip.setSize(s);
	    tooltip.setMinimumSize(s);
	    tooltip.setMaximumSize(s);
	    tooltip.setAlignmentX(0.5f);
        tooltip.setVisible(true);
	    tooltip.setOpaque(false);
	    tooltip.setBackground(new Color(0,0,0,0));
        tooltip.setForeground(Color.WHITE);
	    
	    m_Tooltip = tooltip;
	    
	    d.add(tooltip);
	    d.pack();
	    // 50 pixels from the top and right edges; e.g. on a 1920-pixel frame with the 500-pixel
	    // dialog, x = 1370.
	    d.setLocation(m_MainFrame.getWidth()-d.getWidth()-50, 50);
		d.addWindowListener(new WindowAdapter()
		{
		    public void windowClosing(WindowEvent e)
		    {
				onCloseWindow();
		    }
		});

		d.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				onCloseWindow();
			}
		});

		d.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				onCloseWindow();
			}
		});
	}
	
	/**
	 * Same as createGUI.
	 */
	public void create()
	{
		createGUI();
	}

	/**
	 * Timers stop first so no tick reaches the disposed dialog, then both windows go, then the
	 * dispatcher is removed so P no longer prints.
	 */
	public void onCloseWindow()
	{
		if(m_TimerFadeOut != null)
			m_TimerFadeOut.stop();
		
		if(m_TimerFadeIn != null)
			m_TimerFadeIn.stop();

		if(m_Dialog != null)
			m_Dialog.dispose();

    	if( m_MainFrame != null )
    		m_MainFrame.dispose();
		
    	KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KED);
	}
	
	/**
	 * Demo without SmileDesignUI: the panels start empty and the two JPEG files are read after the
	 * frame is showing.
	 */
	public static void main(String[] args)
	{
		SmileDesignPresentation p = new SmileDesignPresentation();
		p.createGUI();
		p.setTestData();
	}

	/**
	 * Paths are relative to the working directory; a read error is logged and the panels keep
	 * their earlier images, while a file ImageIO cannot decode yields null and leaves its panel
	 * black.
	 */
	private void setTestData()
	{
		try
		{
			m_BeforeImage = ImageIO.read(new File("0_Vis1.jpeg"));
			m_AfterImage = ImageIO.read(new File("0_Vis2.jpeg"));
			
	    	m_BeforePanel.setImage(m_BeforeImage);
			m_AfterPanel.setImage(m_AfterImage);
		}
		catch(IOException e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Always-on-top is dropped so the print dialog can show above the frame; the slide puts the
	 * before image at the left and the after image 20 pixels to its right, e.g. 1000x800 and
	 * 1200x900 give a 2220x900 slide.
	 */
	protected void onPrint()
	{
    	m_MainFrame.setAlwaysOnTop(false); //-- drop always-on-top while printing
		
		BufferedImage slide = new BufferedImage(m_BeforeImage.getWidth() + m_AfterImage.getWidth() + 20, Math.max(m_BeforeImage.getHeight(), m_AfterImage.getHeight()),BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = slide.createGraphics();
		g2d.drawImage(m_BeforeImage,0,0,null);
		g2d.drawImage(m_AfterImage, m_BeforeImage.getWidth()+20, 0, null);	
		g2d.dispose();
		
		if(slide != null)
			print(slide);
	}
	
	/**
	 * Sets up a landscape job with ImagePrintable and prints only if the user confirms the print
	 * dialog; run() executes the body on the calling thread, so this method returns only after the
	 * dialog closes and print() returns.
	 */
	private void print(final BufferedImage image)
	{
	    Thread printThread = new Thread(new Runnable()
	    {
		    @Override
			public void run()
		    {        
		    	final PrinterJob printJob = PrinterJob.getPrinterJob();

		    	final PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		    	// Names the presentation frame as owner of the print dialog.
		    	aset.add( new DialogOwner( SmileDesignPresentation.this.m_MainFrame ) );

		        PageFormat pf = printJob.getPageFormat(aset);
		    	
	            pf.setOrientation(PageFormat.LANDSCAPE);
		        
		        printJob.setPrintable(new ImagePrintable(printJob,image),pf);
		        printJob.setJobName("Sample Imaging Smile Design");

		        // show the print dialog; print only if the user confirms
	            if( printJob.printDialog() )
	            {
			        try 
			        {
			        	printJob.print(); //-- this will print
				    } 
			        catch(PrinterException ex)
				    {
				    	RxLogWriter.LOG.catching(ex);
				    }
	            }				    
		    }
	    });
	    
	    printThread.run();
		try
		{
		    printThread.join();    
		}
	    catch (InterruptedException ex)
	    {
	    	RxLogWriter.LOG.catching(ex);
	    }

    	// Gives focus back to the frame so the next key press reaches it.
    	m_MainFrame.requestFocus();
	}

	/**
	 * Points to centimetres: divide by 72 points per inch, then by 0.393700787 inches per cm; e.g.
	 * 72 gives 1 / 0.3937 = 2.54.
	 */
	protected static double fromPPItoCM(double dpi) //-- ppi ==> cm
	{
		return dpi / 72. / 0.393700787;
	}

	/**
	 * Centimetres to inches, then to points; e.g. 2.54 cm is 1 inch, 72 points.
	 */
	protected static double fromCMToPPI(double cm) //-- cm ==> ppi
	{
		return toPPI(cm * 0.393700787);
	}

	/**
	 * 72 points per inch, the unit of java.awt.print page geometry.
	 */
	protected static double toPPI(double inch)
	{
		return inch * 72.;
	}
	
	/**
	 * One-page printable that draws the image at the top left of the imageable area, scaled to fit
	 * its width; the fields start from the default page and are refreshed from the page format
	 * actually used.
	 */
	private class ImagePrintable implements Printable
	{
	    private double x,y,width,height;
		private int orientation;
		private BufferedImage image;

		public ImagePrintable(PrinterJob printJob,BufferedImage image)
		{
	        final PageFormat pageFormat = printJob.defaultPage();
	        x = pageFormat.getImageableX();
	        y = pageFormat.getImageableY();
	        width = pageFormat.getImageableWidth();
	        height = pageFormat.getImageableHeight();
	        orientation = pageFormat.getOrientation();

	        this.image = image;
		}
		
		@Override
		public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
		{
	        // Only page 0 exists; any other index returns NO_SUCH_PAGE, which ends the job after
	        // one page.
	        if(pageIndex == 0)
	        {
		        x = pageFormat.getImageableX();
		        y = pageFormat.getImageableY();
		        width = pageFormat.getImageableWidth();
		        height = pageFormat.getImageableHeight();
		        orientation = pageFormat.getOrientation();

	    		RxLogWriter.LOG.debug("Printing Smile Design Before After: page: " + pageIndex);
		        
	            int pWidth=(int)width;
	            int pHeight=(int)height;
	            
	            RxLogWriter.LOG.debug("Image size: " + image.getWidth() + "," + image.getHeight());
	            if (orientation == PageFormat.PORTRAIT)
	            {
	            	RxLogWriter.LOG.debug("PORTRAIT, printable size: " + width + "," + height);
	                pWidth = (int)Math.min(width,image.getWidth());
	                pHeight = pWidth * image.getHeight() / image.getWidth();
	            } 
	            else
	            {
	            	RxLogWriter.LOG.debug("LANDSCAPE, printable size: " + width + "," + height);
	                pHeight = (int)Math.min(width,image.getHeight());
	                pWidth = pHeight * image.getWidth() / image.getHeight();
	            }

	            // Size actually drawn: width is the smaller of imageable width and image width,
	            // height keeps the aspect ratio, so the image is never enlarged; e.g. 720 wide
	            // imageable area and a 2220x900 image give 720x291.
	            pWidth = (int)Math.min(width,image.getWidth());
	            pHeight = pWidth * image.getHeight() / image.getWidth();
	            
	            RxLogWriter.LOG.debug("printable: " + x + "," + y + " " + pWidth + "," + pHeight + " image: " + image.getWidth() + "," + image.getHeight());                    

				// Maps the whole source image into the destination rectangle at the imageable
				// origin.
				g.drawImage(image,(int)x,(int)y,pWidth,pHeight,0,0,image.getWidth(),image.getHeight(),null);
				
				return Printable.PAGE_EXISTS;
	        }

	        return Printable.NO_SUCH_PAGE;
		}
	}
	
	

}
