/*
 * Builds a borderless, always-on-top window the size of the default screen with a fully
 * transparent background. It shows an outline-style copy of the project's teeth holder, and a
 * small floating dialog carries a transparency slider and a lock toggle. create turns the
 * CadCam-export property on, calls createGUI, and turns it off again if no dialog was built. Mouse
 * events on the full-screen panel go to a TeethHolderController in CadCam mode, and painting draws
 * the copied holder and then the controller. Slider moves reach the copy through onTransparency,
 * and closing the dialog disposes both windows and clears the property.
 */
package renvitec.smiledesign;

import belsatec.uikit.LayoutTools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IShell;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.tools.ImageView;

public class SmileDesignCadCamExport {		
	
	/**
	 * Source of the image control, image view and project; fixed at construction.
	 */
	private final SmileDesignUI m_UI;
	private ControllerPanel m_Controller;
	private TeethHolderPanel m_TeethHolderPanel;
	private MainFrame m_MainFrame;
	private final Dimension screenSize;
	
	private TeethHolder m_TeethHolder;
	private TeethHolderController m_TeethHolderController;
	/**
	 * Transparency in percent, 0 to 100. createGUI reads it from the copied holder, the slider
	 * writes it, and unlocking with the toggle applies it to the holder again.
	 */
	protected int m_Transparency = 100;
	private ChangeListener m_TransparencySliderListener;
	
	/**
	 * Mirrors the lock toggle's selected state; set only in the toggle's action listener.
	 */
	protected boolean m_EnableDrag = false;
	
	private final ImageControl imageControl;
	private final ImageView imageView;
	/**
	 * Screen image size taken from the image view once in createGUI; the controller draws against
	 * these bounds rather than the panel's own bounds.
	 */
	private Rectangle m_ViewBounds;
	
	/**
	 * Null-layout, undecorated, non-resizable frame sized to the default screen's display mode, so
	 * the panel added later can cover the whole screen.
	 */
	final class MainFrame extends JFrame
	{
		private static final long serialVersionUID = 1L;

		public MainFrame()
		{
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int width = gd.getDisplayMode().getWidth();
			int height = gd.getDisplayMode().getHeight();
			Dimension screenSize = new Dimension(width, height);

			this.setLayout(null);
			
			this.setAlwaysOnTop(true);
			this.setUndecorated(true);
			// Alpha 0 lets whatever lies behind the window show through wherever the panel paints
			// nothing opaque.
			this.setBackground(new Color(0,0,0,0));
			// fill the screen.
			this.setSize( screenSize );
			this.setMinimumSize(screenSize);
			this.setMaximumSize(screenSize);
			this.setResizable( false );
			this.setLayout(null);
		}
	}

	/**
	 * Only measures the screen and fetches the image control and view; no windows exist until
	 * createGUI runs.
	 */
	public SmileDesignCadCamExport(SmileDesignUI ui) {
		m_UI = ui;
		GraphicsDevice gd = 
			  GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int width = gd.getDisplayMode().getWidth();
		int height = gd.getDisplayMode().getHeight();
		RxLogWriter.LOG.debug("SmileDesign CadCamExport framesize: " + width + "," + height);
		imageControl = m_UI.getImageControl();
		imageView = imageControl.getImageView();
		screenSize = new Dimension(width, height);
		imageControl.getSize();
	}
	
	/**
	 * Returns before creating anything when the UI, project, shell or shell's teeth holder is
	 * null, leaving m_Controller null; onTransparency and the close paths dereference objects
	 * created here, so it must run first.
	 */
	public void createGUI()
	{
		if( m_UI == null || m_UI.m_Project == null || m_UI.m_Project.getShell() == null )
			return;
		
		IShell shell = m_UI.m_Project.getShell();
		TeethHolder th = shell.getTeethHolder();
		if( th == null )
			return;
		
		m_MainFrame = new MainFrame();
		m_MainFrame.setLayout(null);
		m_MainFrame.setLocationRelativeTo(null);
		m_MainFrame.getRootPane().putClientProperty( "apple.awt.draggableWindowBackground", Boolean.FALSE );
		m_MainFrame.getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);

		// fullscreen flag
		boolean fullscreen = false;
		// fullscreen is always false here, so the frame ends in NORMAL state after being
		// iconified.
		m_MainFrame.setExtendedState(JFrame.ICONIFIED);
		m_MainFrame.setExtendedState( fullscreen ? JFrame.MAXIMIZED_BOTH : JFrame.NORMAL);

		// create Control panels and frames. (transparency slider)
		m_Controller = new ControllerPanel();
		m_Controller.setAlwaysOnTop(true);
		// Centre of the frame, used as the copy's location; for a 1920x1080 frame at (0,0) this
		// gives (960,540).
		Point ploc = m_MainFrame.getLocation();
		ploc.x += m_MainFrame.getWidth()/2;
		ploc.y += m_MainFrame.getHeight()/2;
		
		// create the teethholder Panel
		m_TeethHolderPanel = new TeethHolderPanel();
		m_TeethHolderPanel.setVisible(true);
		m_TeethHolderPanel.putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);
		m_TeethHolderPanel.setSize(screenSize);
		m_TeethHolderPanel.setMinimumSize(screenSize);
		m_TeethHolderPanel.setMaximumSize(screenSize);
		
		// copy the teethholder for our CadCAm view
		double caliber = th.getCaliber();
		// All later styling, transparency and controller wiring act on the object returned by
		// copy(), not on the shell's holder.
		m_TeethHolder = th.copy();
		m_TeethHolder.setVisible(true);
		m_TeethHolder.setOutlineStyle(true);
		m_TeethHolder.setAnnotations(false);
		m_TeethHolder.setShowEmptyBoxes(false);
		m_TeethHolder.setToothEditEnabled(false);
		m_TeethHolder.setLocation(ploc);
		
		// switch off smile area to show all the teeth
		m_TeethHolder.setSmileArea(null);
		
		m_TeethHolder.setOutlineStyle(Color.DARK_GRAY);
		m_TeethHolder.m_forcemac = true;
		if( caliber > 0.0 )
			m_TeethHolder.setCaliber(caliber);

		// create the teethHolderController
		m_TeethHolderController = new TeethHolderController(m_TeethHolderPanel, m_TeethHolder);
		
		if( caliber > 0.0 ) 
			m_TeethHolderController.setCaliber(caliber);
		
		// switch on CadCam mode
		m_TeethHolderController.setCadCamMode();
		
		// add the controller to the teethholder
		m_TeethHolder.setContoller(m_TeethHolderController);
		
		// Must precede setTransparencyLabelValue so the slider starts at the holder's own value.
		m_Transparency = m_TeethHolder.getTransparency();
		
		m_ViewBounds = imageView.getScreenImageSize();
		
		// show the control Panel
		m_Controller.setLocation(0, (int) (screenSize.getHeight()/2));
		m_Controller.setVisible(true);
		// Setting the slider value fires its change listener when the value differs, which
		// schedules onTransparency; m_MainFrame already exists at this point.
		m_Controller.setTransparencyLabelValue(m_Transparency);
		
		// add the teethholder Panel
		m_MainFrame.add( m_TeethHolderPanel );
		
		// The main frame is also always on top, so releasing the mouse on the panel brings the
		// dialog back in front of it.
		m_TeethHolderPanel.addMouseListener( new MouseAdapter(){
			@Override
			public void mouseReleased(MouseEvent e) {
				m_Controller.toFront();
			}
		});

		// show UI
		m_MainFrame.setVisible(true);		
		
		m_TeethHolderController.setCadCamMode();
	}
	
	public void create(){
		RxProperties.setProperty(RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON, Boolean.valueOf(true));
		createGUI();
		// m_Controller stays null only when createGUI returned early, so the export flag is reset
		// in that case.
		if( m_Controller == null )
			RxProperties.setProperty(RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON, Boolean.valueOf(false));
	}

	/**
	 * Stores the value, applies it to the copied holder and repaints; it needs createGUI to have
	 * built the holder and frame.
	 */
	protected void onTransparency(int val ) {
		m_Transparency = val;
		m_TeethHolder.setTransparency(val);
		m_MainFrame.repaint();
	} 


	// is our Smile/SilhouetteDrawing Panel
	final class TeethHolderPanel extends JComponent
	{
		private static final long serialVersionUID = 1L;

		public TeethHolderPanel(){
			createMouseListener();
		}
		
		private MouseAdapter m_MouseListener;

		int nLocX = 0;
		int nLocY = 0;
		Point orig = null;
		Point loca = null;
		
		/**
		 * One adapter is registered as both mouse and motion listener; each press, drag, release
		 * and click is forwarded to the controller and followed by a repaint.
		 */
		private void createMouseListener()
		{
			m_MouseListener = new MouseAdapter()
			{	
				public void mouseDragged(MouseEvent e) {
					m_TeethHolderController.mouseDragged(e);	
					repaint();
				}

				public void mousePressed(MouseEvent e) {
					m_TeethHolderController.mousePressed(e);
					repaint();
				}

				public void mouseReleased(MouseEvent e) {					
					m_TeethHolderController.mouseReleased(e);
					repaint();
				}	
				
				public void mouseClicked(MouseEvent e) {
					m_TeethHolderController.mouseClicked(e);
					repaint();
				}				
			};	
		
			this.addMouseListener(m_MouseListener);
			this.addMouseMotionListener(m_MouseListener);		
		}

		@Override
		public void paintComponent(Graphics g) {

			super.paintComponent(g);
			Graphics2D g2do = (Graphics2D) g;
	
			// enable High Quality
			g2do.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2do.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2do.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2do.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			// clear back
			g2do.setComposite(AlphaComposite.Clear);
			g2do.fillRect(0, 0, this.getWidth(), this.getHeight());		
			
			// to draw with transparency, the composite has to be enabled.
			g2do.setComposite(AlphaComposite.SrcOver);

			double scale = 1.0;

			// The holder draws into the panel bounds and the controller into m_ViewBounds, both at
			// a fixed scale of 1.0.
			if( m_TeethHolder != null )
			{
				m_TeethHolder.draw(g2do, getBounds(), scale);
				if( m_TeethHolderController != null )
				{
					m_TeethHolderController.draw(g2do, m_ViewBounds, scale);
				}
			}
		}
	}

	/**
	 * Non-modal 150 by 240 dialog owned by the main frame, holding the logo, the lock toggle and
	 * the transparency slider.
	 */
	final class ControllerPanel extends RxDialog {

		private static final long serialVersionUID = 1L;
		final int CONTROLPANEL_WIDTH = 150;
		final int CONTROLPANEL_HEIGHT = 240;
		final Dimension DIM = new Dimension( CONTROLPANEL_WIDTH, CONTROLPANEL_HEIGHT );
		private final MouseAdapter m_ControlPanelMouseListener;

		private JPanel m_LabelPanel;
		private JLabel m_TransparencyValueLabel;
		private JSlider m_SliderTransparency;

		public ControllerPanel()
		{
			super(m_MainFrame, "Romexis", false, false, false);
			m_ControlPanelMouseListener = createControlPanelMouseListener();

			setBackground( Color.white );
			setSize( DIM );
			setMaximumSize( DIM );
			setMinimumSize( DIM );
			setPreferredSize( DIM );

			add(createControllerPanel());
			setAlwaysOnTop( true );
			setResizable( false );
			// Closing the window runs close, which disposes both windows and clears the export
			// property.
			addWindowListener( new WindowAdapter(){
				@Override
				public void windowClosed(WindowEvent e) {
					close();
				}
			});
		}

		public void setTransparencyLabelValue(int val){

			// "%2d" pads to at least two characters: 5 becomes " 5%", 100 becomes "100%".
			String str = String.format("%2d",val) + "%";
			m_TransparencyValueLabel.setText(str);
			m_SliderTransparency.setValue(val);
		}

		public JPanel createControllerPanel()
		{
			m_SliderTransparency = new JSlider();
			m_SliderTransparency.setMaximum(100);
			m_SliderTransparency.setMinimum(0);
			m_SliderTransparency.setMajorTickSpacing(25);
			m_SliderTransparency.setMinorTickSpacing(5);
			m_SliderTransparency.setValue(SmileDesignCadCamExport.this.m_Transparency);
			m_SliderTransparency.setBackground( Color.WHITE );
			m_TransparencyValueLabel = new JLabel( " 0 %");

			// Work is deferred with invokeLater, and the slider value is read again when it runs,
			// so the value applied is the value current at that moment.
			m_TransparencySliderListener = new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							onTransparency(m_SliderTransparency.getValue());
							String val  = String.format("%2d",m_SliderTransparency.getValue()) + "%";
							m_TransparencyValueLabel.setText(val);
						}
					});			
				}
			};

			m_SliderTransparency.addChangeListener(m_TransparencySliderListener);

			// Starts selected, which shows the unlock icon.
			final JToggleButton tbEdit = new JToggleButton();

			tbEdit.setSelected( true );
			tbEdit.setIcon( ResImg.loadIcon( "i_lockbar-short.png", false ) );
			tbEdit.setRolloverIcon( ResImg.loadIcon( "i_lockbar_h-short.png", false ) );
			tbEdit.setSelectedIcon( ResImg.loadIcon( "i_unlockbar-short.png", false ) );
			tbEdit.setRolloverSelectedIcon( ResImg.loadIcon( "i_unlockbar_h-short.png", false ) );
			tbEdit.setToolTipText( ResImg.TIP_LOCK_SILHOUETTE );
			tbEdit.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			tbEdit.setOpaque( false );
			tbEdit.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					// Selected unlocks: stored transparency, annotations and selection come back.
					// Deselected locks: transparency 0, annotations off, controller deselected.
					m_EnableDrag = tbEdit.isSelected();
					if( m_EnableDrag ){
						m_TeethHolder.setTransparency(SmileDesignCadCamExport.this.m_Transparency);
						m_TeethHolder.setAnnotations(true);	
						m_TeethHolderController.setSelected(true);		
						m_TeethHolderController.setLocked( false );
					}
					else{
						m_TeethHolder.setTransparency(0);
						m_TeethHolder.setAnnotations(false);		
						m_TeethHolderController.setSelected(false);
						m_TeethHolderController.setLocked( true );
					}
					
					m_MainFrame.repaint();
					m_TeethHolderPanel.repaint();
				}				
			});

			ImageIcon romexisIcon = ResImg.loadIcon( "SmileLogo.png", false );
			JLabel iconLabel2 = new JLabel(romexisIcon);
			LayoutTools.setComponentSize(iconLabel2, 96, 96);
			m_LabelPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
			m_LabelPanel.setBackground(Color.WHITE);
			m_LabelPanel.setOpaque(true);
			m_LabelPanel.add( Box.createHorizontalGlue() );
			m_LabelPanel.add( iconLabel2 );
			m_LabelPanel.add( Box.createHorizontalGlue() );

			// The logo panel gets the drag listener, so the dialog is moved by dragging its logo.
			m_LabelPanel.addMouseListener(m_ControlPanelMouseListener);
			m_LabelPanel.addMouseMotionListener(m_ControlPanelMouseListener);

			// panels
			JPanel sliderPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
			sliderPanel.setOpaque(false);
			sliderPanel.add( Box.createHorizontalStrut(5) );
			sliderPanel.add( new JLabel( ResImg.loadIcon( "remote-transparency-slider_1.png", false ) ) );
			sliderPanel.add( m_SliderTransparency );
			sliderPanel.add( m_TransparencyValueLabel );
			sliderPanel.add( Box.createHorizontalStrut(5) );

			JPanel editPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS  );
			editPanel.setOpaque(false);
			editPanel.add( Box.createHorizontalGlue() );
			editPanel.add( new JLabel( ResImg.loadIcon( "i_unlock_silhuette.png", false ) ) );
			editPanel.add( tbEdit );
			editPanel.add( new JLabel( ResImg.loadIcon( "i_lock_silhuette.png", false ) ) );
			editPanel.add( Box.createHorizontalGlue() );

			// controlPanel add everything
			JPanel controllerPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
			controllerPanel.setBackground( Color.white );

			controllerPanel.add( m_LabelPanel );

			JPanel lockTitle = PanelFiFo.getLabelPanel(ResImg.L_LOCK_SILHOUETTE, true, 150, false);
			lockTitle.setAlignmentX(LEFT_ALIGNMENT);
			controllerPanel.add(lockTitle);

			controllerPanel.add( Box.createVerticalStrut(2) );
			controllerPanel.add( editPanel );

			JPanel transparencyTitle = PanelFiFo.getLabelPanel(ResImg.L_TRANSPARENCY, true, 150, false);
			transparencyTitle.setAlignmentX(LEFT_ALIGNMENT);
			controllerPanel.add(transparencyTitle);
			controllerPanel.add( Box.createVerticalStrut(2) );
			controllerPanel.add( sliderPanel );


			return controllerPanel;
		}

		// drag start point on screen and dialog location at that time
		Point orig = null;
		Point loca = null;

		public MouseAdapter createControlPanelMouseListener()
		{
			MouseAdapter listener = new MouseAdapter()
			{
				// Each move inside the logo panel's bounds records the screen pointer position and
				// the dialog location as the drag anchor; a move outside clears the anchor.
				public void mouseMoved(MouseEvent me)
				{
					if( m_LabelPanel.getBounds().contains( me.getPoint() ) ) 
					{
						Point conv = new Point(me.getPoint());
						SwingUtilities.convertPointToScreen( conv, ControllerPanel.this );
						orig = conv;
						loca = ControllerPanel.this.getLocation();
					}
					else
						orig = null;
				}

				public void mouseDragged(MouseEvent me)
				{
					me.getSource();
					me.getPoint();

					Point conv = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen( conv, ControllerPanel.this );
					Point curp = conv;

					// No anchor means the pointer was outside the logo before the drag, so the
					// drag is ignored.
					if( orig == null ) return;
					int nLocX = 0;
					int nLocY = 0;

					// The dialog shifts by the pointer's screen offset from the anchor: location
					// (100,200), anchor (150,250) and pointer (170,240) give (120,190).
					nLocX = loca.x - (orig.x-curp.x); 
					nLocY = loca.y - (orig.y-curp.y);

					ControllerPanel.this.setLocation(nLocX, nLocY);
				}
			};
			
			return listener;
		}

		public void close() {
			dispose();
			m_MainFrame.dispose();
			RxProperties.setProperty(RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON, Boolean.valueOf(false));
		}

		/**
		 * Same teardown as close: both windows disposed and the export property cleared.
		 */
		@Override
		protected void onOK() {
			dispose();
			m_MainFrame.dispose();
			RxProperties.setProperty(RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON, Boolean.valueOf(false));
		}

		@Override
		protected int getHelpCode() {
			return 0;
		}
	}

	/**
	 * Does nothing when createGUI never built the dialog.
	 */
	public void onCloseCadCamExport()
	{
		if( m_Controller != null )
			m_Controller.close();
	}
}
