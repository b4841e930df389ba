/*
 * Moves one ImageControl out of its grid cell in the main image frame into an undecorated frame
 * that covers one screen, and later puts it back. maximizeFullScreenImageCtrl builds the frame,
 * installs an application-wide key dispatcher and records the control's zoom, offset, size and
 * movement flag. It then finds the control's parent panel and slot and reparents the control into
 * a JLayeredPane, adding an optional toolbar and adjustment panel. Arrow keys and the prev/next
 * buttons call setNewImageControl, which puts the shown control back before taking the next one.
 * Closing runs in two event-queue turns, and a non-null m_MaximizedCtrl marks an active session.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.BaloonFadingPanel;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class ImageControlFullScreenMode {

	private MainImageFrame m_MainImageFrame;
	/**
	 * Control currently shown in the full-screen frame; null between sessions, which
	 * maximizeFullScreenImageCtrl and onCloseFullScreenStep2 both test.
	 */
	ImageControl m_MaximizedCtrl;
	
	private JPanel m_ImagePanel;
	private ImageAdjustment 	m_ImageAdjustmentDlg;
	private ActionListener          m_Listener;
	
	/**
	 * Grid panel that held the maximized control; together with m_PanelConstraints and
	 * m_ParentPanelIndex it lets the control be re-added to the same cell and child position.
	 */
	private JPanel m_ParentPanel;
	private GridBagConstraints m_PanelConstraints;
	
	private JPanel		m_PanelNormalMode;
	private JFrame	 	m_FullScreenFrame;
	private Dimension	m_FullScreenSize;
	
	/**
	 * Bounds, size, zoom mode, zoom factor and offset captured by storeControlParameters and
	 * written back by restoreImageControl.
	 */
	private Rectangle m_CtrlOldBounds;
	private Dimension m_CtrlOldSize;
	private boolean		oldZoomToFit;
	private double		oldZoomFactor;
	/**
	 * Dispatcher registered with the current KeyboardFocusManager while a session is open; null
	 * once it has been removed on close.
	 */
	private KeyEventDispatcher m_KED;
	private java.awt.Point oldOffset;
	  final boolean DEBUG = false;
	  
	private JLayeredPane m_MainPanel;
	/**
	 * Position and container the adjustment panel is detached from while in full screen, so
	 * onCloseFullScreenStep2 can re-insert it at the same index.
	 */
	private int                 m_ImageAdjustmentDlgParentIndex;
	private JComponent          m_ImageAdjustmentDlgParent;
	private JPanel              m_ImageAdjustmentDlgPanel;
	private LayoutManager       m_PanelLayoutManager;
	private int  m_ParentPanelIndex;
	private boolean m_ImageControlMovementEnabled;
	/**
	 * When true the toolbar is built in the light style; otherwise darkMode is passed to
	 * PanelFiFo.
	 */
	private boolean SMILEDESIGN;
	
	public ImageControlFullScreenMode(boolean smiledesign) {
		SMILEDESIGN = smiledesign;
	}
	/**
	 * Optional; if never called, the full-screen view shows no toolbar or adjustment panel and the
	 * balloon tip is placed with no extra offset.
	 */
	public void  setImageAdjustmentDlg(ImageAdjustment dlg, JPanel imageAdjustmentDlgPanel, JPanel imageAdjustmentDlgParent, int parentIndex)
	{
		m_ImageAdjustmentDlg = dlg;
		m_ImageAdjustmentDlgPanel = imageAdjustmentDlgPanel;
		m_ImageAdjustmentDlgParent = imageAdjustmentDlgParent;
		m_ImageAdjustmentDlgParentIndex = parentIndex;
	}
	
	/**
	 * Requires m_MainImageFrame to be set, because the new frame is placed on the screen that
	 * currently shows the main window and gets that screen's full bounds.
	 */
	public void createGUI()
	{
		Window w = m_MainImageFrame.getMainFrame();
		GraphicsDevice gd = ScreenLocationUtil.getGraphicsDevice(w);
		m_FullScreenFrame = new JFrame(gd.getDefaultConfiguration());
		m_FullScreenFrame.setLocationRelativeTo(null);
		m_FullScreenFrame.setBounds(ScreenLocationUtil.boundsOfScreen(w));
		m_FullScreenFrame.setTitle("Romexis FullScreen");
		// The undecorated setting must come before the translucent background below, since AWT
		// rejects a non-opaque background on a decorated frame.
		m_FullScreenFrame.setUndecorated(true);
		m_FullScreenFrame.setBackground(new Color(0, 0, 0, 0));
		m_FullScreenFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		m_PanelNormalMode = new JPanel();
		m_PanelNormalMode.setLayout(new BorderLayout());
		m_PanelNormalMode.setBackground(Color.DARK_GRAY);
		m_PanelNormalMode.setAlignmentX(0.5f);
		m_PanelNormalMode.setAlignmentY(0.5f);
		// Large button that closes full screen; it disables itself before closing so a second
		// click cannot start another close.
		final JButton btn =  new JButton(ResImg.L_FULLSCREENMODE_CONTROL_MESSAGE);
		btn.setFont(btn.getFont().deriveFont(20.0f));
		btn.setBackground(Color.darkGray);
		m_PanelNormalMode.add(btn);
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The close runs on a later event-queue turn, after the click event has been fully
				// processed.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						btn.setEnabled(false);
						onCloseFullScreen();
					}
				});
			}
		});

		// Null layout, so every child is placed by explicit bounds; the control goes on
		// DEFAULT_LAYER, toolbar and adjustment panel on PALETTE_LAYER and the balloon tip on
		// POPUP_LAYER.
		m_MainPanel = new JLayeredPane();
		m_MainPanel.setBackground(new Color(128,0,0,128));
		m_MainPanel.setLayout(null);
		m_MainPanel.setBorder(BorderFactory.createEmptyBorder());
		m_MainPanel.setPreferredSize(m_FullScreenSize);
		m_MainPanel.setMinimumSize(m_FullScreenSize);
		m_MainPanel.setMaximumSize(m_FullScreenSize);
		// Sized from the frame bounds just set, i.e. the whole screen.
		m_MainPanel.setBounds(0,0,m_FullScreenFrame.getBounds().width,m_FullScreenFrame.getBounds().height);
		m_FullScreenFrame.getContentPane().add(m_MainPanel);

		m_FullScreenFrame.addWindowListener(new WindowAdapter(){
			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// A close request from the window system takes the same two-step path as the
				// button and the Escape key.
				onCloseFullScreen();
			}});
	}
	
	/**
	 * Called before the control is switched into full-screen mode, so the values saved are the
	 * windowed ones that restoreImageControl reapplies.
	 */
	private void storeControlParameters()
	{
		m_ImageControlMovementEnabled = m_MaximizedCtrl.isImageControlMovementEnabled();
		m_CtrlOldBounds = m_MaximizedCtrl.getBounds();
		m_CtrlOldSize = m_MaximizedCtrl.getSize();
		oldZoomToFit = m_MaximizedCtrl.getImageView().getZoomToFit();
		oldZoomFactor = m_MaximizedCtrl.getImageView().getZoomFactor();
		// The offset is copied into a new Point so later changes to the view's offset object do
		// not alter the saved value.
		oldOffset = new Point(m_MaximizedCtrl.getImageView().getOffset());
	}
	/**
	 * Deferred to the event queue; nothing happens when nextImageControl returns null or the same
	 * control, e.g. with only one image.
	 */
	private void selectNextImageControl() {
		SwingUtilities.invokeLater(()->{
		ImageControl next = m_MaximizedCtrl.nextImageControl();
			if(next != null && next != m_MaximizedCtrl)
			{
				setNewImageControl(next);
			}
		});
	}
	private void selectPreviousImageControl() {
		SwingUtilities.invokeLater(()->{
			ImageControl prev = m_MaximizedCtrl.prevImageControl();
			if(prev != null && prev != m_MaximizedCtrl)
				setNewImageControl(prev);
		});
	}
	/**
	 * Swaps the shown control: the old one goes back into its saved cell and gets its saved state,
	 * then the new one's state, parent and constraints are captured and it is moved into the
	 * layered pane at full size.
	 */
	private void setNewImageControl(ImageControl tomax) {
		m_MainPanel.remove(m_MaximizedCtrl);
		//restore old
		m_ParentPanel.add(m_MaximizedCtrl,m_PanelConstraints,m_ParentPanelIndex);
		restoreImageControl();
		//new setup
		m_MaximizedCtrl = tomax;
		storeControlParameters();
		storeParentPanelOfMaximizedImageControl();
		// Assumes the parent panel uses GridBagLayout; getConstraints returns a copy, so the
		// constraints remain usable after the control is removed from the panel.
		GridBagLayout layout = (GridBagLayout)m_ParentPanel.getLayout();
		GridBagConstraints gbc = layout.getConstraints(m_MaximizedCtrl);
		m_PanelConstraints = gbc;
		// Recomputes the child index by identity in the panel
		// storeParentPanelOfMaximizedImageControl selected, overwriting the index that method
		// stored.
		int ind = 0;
		for(Component c:m_ParentPanel.getComponents())
			{
			if(c == tomax)
				{
				m_ParentPanelIndex = ind;
				break;
				}
			ind++;
			}
		m_ParentPanel.remove(tomax);
		//MAXIMIZE
		tomax.setIsFullScreenMode(m_MainPanel, true);
		tomax.setSize(m_MainPanel.getSize());
		tomax.setBounds(m_MainPanel.getBounds());	
		m_MainPanel.add(tomax,JLayeredPane.DEFAULT_LAYER);
        
        // m_MaximizedCtrl is already tomax here, so this hides the new control, enables
        // zoom-to-fit and shows it again, the same sequence used at the end of
        // maximizeFullScreenImageCtrl.
        m_MaximizedCtrl.setVisible(false);
        tomax.getImageView().setZoomToFit(true);
        m_MaximizedCtrl.setVisible(true);
        tomax.repaintFrame();
        // Keeps the adjustment panel acting on the control that is now visible.
        if(m_ImageAdjustmentDlg != null)
        	m_ImageAdjustmentDlg.setImageControl(m_MaximizedCtrl);
	}
	private void restoreImageControl() {
		m_MaximizedCtrl.getImageView().setZoomToFit(oldZoomToFit);
		m_MaximizedCtrl.getImageView().setZoomFactor(oldZoomFactor);
		m_MaximizedCtrl.setSize(m_CtrlOldSize);
		m_MaximizedCtrl.getImageView().setOffset(oldOffset);
		// The control is held in a local because m_MaximizedCtrl is reassigned in
		// setNewImageControl, or set to null in onCloseFullScreenStep2, before this runnable
		// executes.
		final ImageControl max = m_MaximizedCtrl;
		SwingUtilities.invokeLater(()->{
			max.zoomToFit();
			max.revalidate();
			max.repaintFrame(false);
		});
		// Leaves full-screen mode only after the size and view have been restored; the movement
		// flag is then reapplied exactly as it was saved.
		m_MaximizedCtrl.setIsFullScreenMode(m_MainPanel, false);
		if(m_ImageControlMovementEnabled)
			m_MaximizedCtrl.enableImageControlMovement();
		else
			m_MaximizedCtrl.disableImageControlMovement();
	}
	private void onCloseFullScreen() {
			onCloseFullScreenStep1();
	}
	/**
	 * Clears always-on-top and full-screen mode, then sizes frame, layered pane and control to
	 * m_FullScreenSize, so the frame stays as large as the screen without being in exclusive
	 * full-screen mode.
	 */
	private void setFrameWindowed() {
		m_FullScreenFrame.setAlwaysOnTop(false);
		{
			m_FullScreenFrame.setExtendedState(JFrame.NORMAL);
			ScreenLocationUtil.setFullScreenModeOff(m_FullScreenFrame);
			m_FullScreenFrame.toFront();
			m_FullScreenFrame.setSize((int)m_FullScreenSize.getWidth(), (int)m_FullScreenSize.getHeight());
			m_MainPanel.setSize((int)m_FullScreenSize.getWidth(), (int)m_FullScreenSize.getHeight());
			if(m_MaximizedCtrl != null)
				m_MaximizedCtrl.setSize((int)m_FullScreenSize.getWidth(), (int)m_FullScreenSize.getHeight());
		}
	}
	/**
	 * First close step: the dispatcher is removed before anything else so arrow or Escape keys
	 * cannot start more swaps or closes while the layout is being torn down.
	 */
	private void onCloseFullScreenStep1() {
		RxLogWriter.LOG.debug("onCloseFullScreen()");
		if(m_KED != null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this.m_KED);
			m_KED = null;
		}
		// The frame leaves full-screen mode here; rebuilding the main window is deferred to step 2
		// on the next event-queue turn.
		setFrameWindowed();
		SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onCloseFullScreenStep2();
				}});
	}
	/**
	 * A second close request, e.g. Escape after the button, finds m_MaximizedCtrl null and returns
	 * without doing anything.
	 */
	private void onCloseFullScreenStep2() {
		if(m_MaximizedCtrl == null)
		{
			RxLogWriter.LOG.debug("onCloseFullScreen() - already closed");
			return;
		}
	    m_MaximizedCtrl.setVisible(false);
		m_MainPanel.removeAll();
		m_FullScreenFrame.getContentPane().removeAll();
		if(m_PanelNormalMode != null)
		{
			m_PanelNormalMode.setVisible(false);
			m_ParentPanel.remove(m_PanelNormalMode);
			m_ParentPanel.revalidate();
			m_ParentPanel.repaint();
		}
		m_FullScreenFrame.removeAll();
		// Re-inserts the control with the saved constraints at the saved child index so the grid
		// shows the same arrangement as before.
		m_ParentPanel.add(m_MaximizedCtrl, m_PanelConstraints, m_ParentPanelIndex);
		m_MaximizedCtrl.setVisible(true);
		m_ParentPanel.revalidate();
		m_ParentPanel.repaint();
		m_FullScreenFrame.setVisible(false);
		// The full-screen frame is disposed, so a new session builds a fresh one in createGUI.
		m_FullScreenFrame.dispose();
		
		if(m_ImageAdjustmentDlg != null)
		{
			// With no recorded parent the adjustment panel is added straight to the main frame
			// instead of its earlier slot.
			if(m_ImageAdjustmentDlgParent != null)
			{
				m_ImageAdjustmentDlgParent.add(m_ImageAdjustmentDlgPanel,m_ImageAdjustmentDlgParentIndex);
				m_ImageAdjustmentDlgParent.revalidate();
				m_ImageAdjustmentDlgParent.repaint();
			}
			else
			{
				Frame mainFrame = m_MainImageFrame.getMainFrame();
				mainFrame.add(m_ImageAdjustmentDlgPanel);
			}
		m_ImageAdjustmentDlgPanel.setVisible(true);	
		}
		
		
		m_ParentPanel.revalidate();
		m_ParentPanel.repaint();
		// Restores zoom, offset, size and movement state only after the control is back in its
		// parent, while m_MaximizedCtrl still refers to it.
		restoreImageControl();
		m_ImagePanel.revalidate();
		m_ImagePanel.repaint();
		
		//remake layout
		m_MainImageFrame.setWeights();//update everything
		m_MainImageFrame.repaintFrame();
		
		m_MaximizedCtrl.repaint();
		m_ParentPanel.repaint();
		// Clearing this ends the session; maximizeFullScreenImageCtrl accepts a new control only
		// after this point.
		m_MaximizedCtrl = null;
		m_MainImageFrame.getMainFrame().setVisible(true);
		m_MainImageFrame.getMainFrame().toFront();
		m_MainImageFrame.getMainFrame().requestFocus();
		
		//refresh layout
		if(m_MainImageFrame.getStudy() != null)
		{
			// Reapplies the current study's layout so the grid is rebuilt with the restored
			// control.
			m_MainImageFrame.setStudyLayout(m_MainImageFrame.getStudy());
		}
		// The listener is notified on a later turn with ID 1 and command "Done", and is rechecked
		// inside the runnable because setListener may have cleared it in between.
		if(m_Listener != null)
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if(m_Listener != null)
					m_Listener.actionPerformed(new ActionEvent(this,1,"Done"));
				}
			});
	}
	/**
	 * Debug aid: logs the child panels of the adjustment panel's parent and any ImageControls
	 * directly inside them; it changes nothing.
	 */
	private void dumpComponents() {
		if(m_ImageAdjustmentDlgParent != null)
			dumpComponents(m_ImageAdjustmentDlgParent);
	}
	private void dumpComponents(JComponent	parent) {
		if(parent == null)
			{
				RxLogWriter.LOG.debug("dumpComponents: parent is null");
				return;
			}
		Component[] components = parent.getComponents();
		if(components == null || components.length == 0)
		{
			RxLogWriter.LOG.debug("dumpComponents: parent has no components: " + parent);
			return;
		}
		for(int n = 0; n < components.length;n++)
			{
				RxLogWriter.LOG.debug("m_ImagePanel checking components[" + n +  "]" + components[n]);
				if((components[n] instanceof JPanel) && components[n] != null)
					{
						JPanel panel = (JPanel)components[n];
						if(panel != null)
						{
							Component [] cs = panel.getComponents();
							if(cs == null || cs.length == 0)
								{
								RxLogWriter.LOG.debug("dumpComponents: panel has no components: " + panel);
								}
							else
							{
							RxLogWriter.LOG.debug("\tm_ImagePanel found Jpanel components[" + n +  "]" +  panel);
							for(int i =0; i < cs.length;i++)
							{
								RxLogWriter.LOG.debug("\t\t checking cmp at [" + i+ "]" + cs[i]) ;
								if(cs[i] instanceof ImageControl)
								{
									RxLogWriter.LOG.debug("\t\t\t found ImageControl at [" + i+ "]" + cs[i]) ;
								}
							}
							}
						}
					}
			}
	}
	/**
	 * Returns false without building a frame when an argument is null, the control has no view or
	 * image, or another control is already maximized; returns true once the control is shown full
	 * screen.
	 */
	public boolean maximizeFullScreenImageCtrl(MainImageFrame mainImageFrame, ImageControl ctrl,LinkedList<ImageControl> imageControls) {
		if(mainImageFrame == null || ctrl == null || ctrl.getImageView() == null || ctrl.hasImage() == false)
			return false;
			if(m_MaximizedCtrl != null)
			{
				RxLogWriter.LOG.debug("ImageControlFullScreenmode - another ImageControl is already fullscreen!");
				return false;
			}
			m_MainImageFrame = mainImageFrame;
			// The frame is built first because the control's full-screen size is read from its
			// bounds below.
			this.createGUI();
			this.createKeyboardListener();
			
			if(m_MaximizedCtrl != null)
			{
				RxLogWriter.LOG.debug("ImageControlFullScreenmode - another ImageControl is already fullscreen!");
				return false;
			}
			
			if(ctrl == null)
			{
				RxLogWriter.LOG.debug("ImageControlFullScreenmode -  ImageControl is null!");
				return false;
			}
			
			RxLogWriter.LOG.debug("Setting fullscreen control: " + ctrl);
			m_MaximizedCtrl = ctrl;
			// The snapshot is taken before full-screen mode and disabled movement change the
			// control, so the windowed values are the ones saved.
			storeControlParameters();
	        m_MaximizedCtrl.setIsFullScreenMode(m_MainPanel,true);
	        m_MaximizedCtrl.disableImageControlMovement();
	        m_MaximizedCtrl.setVisible(false);
	        
			Frame mainFrame = m_MainImageFrame.getMainFrame();
			// Equals the screen bounds set in createGUI, e.g. 1920 x 1080 on a full-HD monitor.
			m_FullScreenSize = new Dimension(m_FullScreenFrame.getWidth(),m_FullScreenFrame.getHeight());
			RxLogWriter.LOG.debug("screen size: " + m_FullScreenSize + " frameBounds: " + m_FullScreenFrame.getBounds());
			m_ImagePanel = m_MainImageFrame.getImagePanel();
			//locate image control
			if( storeParentPanelOfMaximizedImageControl() == false)
				{
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KED);
				m_KED = null;
				m_MaximizedCtrl.setIsFullScreenMode(m_MainPanel, false);
				if(m_ImageControlMovementEnabled)
					m_MaximizedCtrl.enableImageControlMovement();
				m_MaximizedCtrl.setVisible(true);
				m_MaximizedCtrl = null;
				return false;
				}
			LayoutManager parentLayout = m_ImagePanel.getLayout();
			GridBagLayout layout = (GridBagLayout)m_ParentPanel.getLayout();
			GridBagConstraints gbc = layout.getConstraints(m_MaximizedCtrl);
			m_PanelConstraints = gbc;
			m_ParentPanel.remove(m_MaximizedCtrl);
			mainFrame.remove(m_MaximizedCtrl);
			// The adjustment panel is taken out of its normal place so it can be shown over the
			// image in the layered pane.
			if(m_ImageAdjustmentDlgPanel != null && this.m_ImageAdjustmentDlgParent != null)
				m_ImageAdjustmentDlgParent.remove(m_ImageAdjustmentDlgPanel);
			//FORCE  LAYOUT
			m_ParentPanel.revalidate();
			m_ParentPanel.repaint();
			parentLayout.layoutContainer(m_ParentPanel);
			m_ParentPanel.revalidate();
			m_ParentPanel.repaint();
			
			// The control fills the layered pane and is raised to the front of its layer.
			m_MainPanel.add(m_MaximizedCtrl,JLayeredPane.DEFAULT_LAYER);
			m_MaximizedCtrl.setSize(this.m_FullScreenSize);
			m_MaximizedCtrl.setBounds(m_MainPanel.getBounds());
			m_MainPanel.moveToFront(m_MaximizedCtrl);
			
			//SHOW BUTTON
			if(m_ImageAdjustmentDlg != null)
			{
				//Construct close button
				final JPanel controlpanel = m_ImageAdjustmentDlgPanel;//add control dlg
				JPanel panelRight = new JPanel();
		        panelRight.setAlignmentX(0);
		        panelRight.setAlignmentY(0);
		        panelRight.setLayout(new BoxLayout(panelRight,BoxLayout.Y_AXIS));
		        panelRight.setOpaque(true);
		        panelRight.setBackground(new Color(67,91,121));
		        AbstractAction action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onCloseFullScreen();
					}};
		        final JButton buttonClose = UITools.createButton(action,ResUI.loadIcon("i_image_close_primary.png"),ResUI.loadIcon("i_image_close_selected.png"),ResUI.loadIcon("i_image_close_selected.png"),ResImg.TIP_IMAGE_CLOSE,"ResImg.TIP_IMAGE_CLOSE",new Dimension(16,16));
		        buttonClose.setOpaque(false);
		        buttonClose.setBorder(BorderFactory.createEmptyBorder(4, 1,1,1));
		       //prev button
		        action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						selectPreviousImageControl();
					}};
				
		        final JButton prevbtn = UITools.createButton(action,ResUI.loadIcon("i_previous_primary.png"),ResUI.loadIcon("i_previous_selected.png"),ResUI.loadIcon("i_previous_selected.png"),ResImg.L_PREV_STUDY_IMAGE,"ResImg.L_PREV_STUDY_IMAGE",new Dimension(16,16));
				prevbtn.setOpaque(false);
				prevbtn.setBorder(BorderFactory.createEmptyBorder(4, 1,1,1));
				//Next button
		        action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						selectNextImageControl();
					}};
				
		        final JButton nextbtn = UITools.createButton(action,ResUI.loadIcon("i_next_primary.png"),ResUI.loadIcon("i_next_selected.png"),ResUI.loadIcon("i_next_selected.png"),ResImg.L_NEXT_STUDY_IMAGE,"ResImg.L_NEXT_STUDY_IMAGE",new Dimension(16,16));
		        nextbtn.setOpaque(false);
		        nextbtn.setBorder(BorderFactory.createEmptyBorder(4, 1,1,1));
		       
		        //dark panel unless the smile design is used
		        final boolean darkMode = !SMILEDESIGN;

		        // PanelFiFo builds the title bar with close, previous and next buttons, using the
		        // adjustment panel's current width.
		        final JPanel menuPanel = PanelFiFo.getLabelPanel(buttonClose, prevbtn,nextbtn,ResImg.L_FULLSCREENMODE_TOOLBAR_TITLE, false, controlpanel.getWidth(), true,null,darkMode);
		        menuPanel.addMouseListener(new MouseAdapter() {
		        	public void mouseReleased(MouseEvent e) 
		        	{
						// Clicking the title bar toggles the adjustment panel and switches the
						// arrow icon; the code expects that icon on a JLabel at child index 8 of
						// the menu panel.
						boolean on = !controlpanel.isVisible();
						controlpanel.setVisible(on);
						JLabel label  = (JLabel)menuPanel.getComponent(8);
						if(on)
							label.setIcon(darkMode ?  PanelFiFo.m_UpIconDark : PanelFiFo.m_UpIcon);
						else
							label.setIcon(darkMode ?  PanelFiFo.m_DownIconDark: PanelFiFo.m_DownIcon);
						
						menuPanel.repaint();
					};
				});
		        
				int offsetX = 10;
				int offsetY = 10;
				int controlW = controlpanel.getWidth();
				int controlH = controlpanel.getHeight();
				int controlMaxH = (int) controlpanel.getMaximumSize().getHeight();
				int menuW = menuPanel.getWidth();
				int menuH = menuPanel.getHeight();
				// On macOS the top gap grows to 20 pixels for the menu bar.
				if(RxTools.isMacOS())
					offsetY = 20;	//FOR MAC MENU
				//sanity check
				if((offsetY + menuH + 8 + controlMaxH + 20) > m_FullScreenSize.getHeight())
				{
				//ADJUST TO SCREEN				
				controlMaxH = (int) (m_FullScreenSize.getHeight() - (offsetY + menuH + 8 + 20));
				}
				//Flat look
	            Dimension d = menuPanel.getSize();
	            // The preferred, minimum and maximum sizes get double height, but setBounds below
	            // uses menuH read before this, which sets the actual height under the null layout.
	            d.height *=2;
	            menuPanel.setPreferredSize(d);
	            menuPanel.setMaximumSize(d);
	            menuPanel.setMinimumSize(d);
	            menuPanel.setSize(d);
	            
				// Both panels are right-aligned with a 10-pixel margin: on a 1920-pixel frame with
				// controlW 300, x = 1920-300-10 = 1610, and the adjustment panel starts 8 pixels
				// below the menu.
				menuPanel.setBounds(m_FullScreenFrame.getWidth() - controlW - offsetX,offsetY,controlW,menuH);
				controlpanel.setBounds(m_FullScreenFrame.getWidth() - controlW - offsetX,offsetY + menuH + 8,controlW,controlMaxH);
				// The adjustment panel starts hidden; clicking the menu shows it.
				controlpanel.setVisible(false);
				m_MainPanel.add(menuPanel,JLayeredPane.PALETTE_LAYER);
				m_MainPanel.add(controlpanel,JLayeredPane.PALETTE_LAYER);
			}
			RxLogWriter.LOG.debug("m_MaximizedCtrl set bounds:" + m_MaximizedCtrl.getBounds());
			m_MainPanel.revalidate();
			// pack may change the frame size, so the bounds are reset afterwards to the screen
			// that now holds the frame.
			m_FullScreenFrame.pack();
			m_FullScreenFrame.setVisible(true);
			GraphicsDevice gd = ScreenLocationUtil.getGraphicsDevice(m_FullScreenFrame);
			m_FullScreenFrame.setBounds(gd.getDefaultConfiguration().getBounds()); 
			//switch to fullscreen
			if(UITools.isMac())
				{
				ScreenLocationUtil.setFullScreenMode(m_FullScreenFrame);
				setFrameWindowed();
				m_FullScreenFrame.setBounds(gd.getDefaultConfiguration().getBounds()); 
				}
			else
				{
				//windows/linux
				ScreenLocationUtil.setFullScreenMode(m_FullScreenFrame);
				setFrameWindowed();
				m_FullScreenFrame.setBounds(gd.getDefaultConfiguration().getBounds()); 
				}
			//set full size
			m_MaximizedCtrl.setBounds(0,0,m_FullScreenFrame.getWidth(),m_FullScreenFrame.getHeight());
			//add help
			startBaloonFadingTip();
			RxLogWriter.LOG.debug("Setting fullscreen control done.");
			RxLogWriter.LOG.debug("m_MaximizedCtrl: " + m_MaximizedCtrl.getBounds());
			RxLogWriter.LOG.debug("m_MainPanel: " + m_MainPanel.getBounds());
			RxLogWriter.LOG.debug("m_FullScreenFrame: " + m_FullScreenFrame.getBounds());
			m_MainPanel.setVisible(true);
			 m_MaximizedCtrl.setVisible(false);
			 m_MaximizedCtrl.getImageView().setZoomToFit(true);
			 m_MaximizedCtrl.setVisible(true);
			 dumpComponents();
			// Passes the full-screen frame to the main image frame.
			m_MainImageFrame.setFullScreenModemFrame(this.m_FullScreenFrame);
			return true;
	}
	/**
	 * Searches the direct JPanel children of m_ImagePanel for the first one that directly contains
	 * m_MaximizedCtrl, storing it as m_ParentPanel; returns false without changing fields when
	 * none does.
	 */
	private boolean storeParentPanelOfMaximizedImageControl() {
		Component[] components = m_ImagePanel.getComponents();
		JPanel parent = null;
		int componentIndex = 0;
		for(int n = 0; n < components.length;n++)
		{
			if(components[n] instanceof JPanel)
			{
				JPanel panel = (JPanel)components[n];
				//get components
				Component [] cs = panel.getComponents();
				// componentIndex counts positions inside the panel being scanned and is reset at
				// each JPanel child; a match breaks before the increment, so it holds the match
				// position i at that moment.
				componentIndex = 0;
				if(parent == null)
					{
						for(int i =0; i < cs.length;i++)
						{
							if(cs[i] instanceof ImageControl)
								{
								ImageControl imagectrl =		(ImageControl)cs[i];
								if(imagectrl == this.m_MaximizedCtrl)
									{
									parent = panel;
									break;
									}
								}
							componentIndex++;
						}
						continue;
					}
			}
		}
		if(parent == null)
			{
			RxLogWriter.LOG.debug("imageControlFullScreenMode - parent is null");
			return false;
			}
		m_ParentPanel = parent;//for checking
		m_ParentPanelIndex = componentIndex;//image control index
		return true;
	}
    /**
     * Registers a dispatcher with the current KeyboardFocusManager, so it sees key events across
     * the application before the focused component; only KEY_RELEASED events are handled.
     */
    private void createKeyboardListener() {

		  m_KED = new KeyEventDispatcher() {
				  @Override
				  public boolean dispatchKeyEvent(KeyEvent ke) {
					  if(ke.getID() == KeyEvent.KEY_RELEASED)
					  {
						  if(ke.getKeyCode() == KeyEvent.VK_ESCAPE)
							{
							  	RxLogWriter.LOG.debug("ImageControlFullScreenMode:KeyEventDispatcher:got esc:removing");
							  	// Escape removes this dispatcher and schedules the close, and
							  	// returns false so the release still reaches its normal target.
							  	KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
							  	SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										onCloseFullScreen();
									}});

							  	return false;
							}
						  else if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
							  RxLogWriter.LOG.debug("Got LEFT key!");
							  selectPreviousImageControl();
							  // Returning true consumes the arrow-key release, so the focused
							  // component does not also receive it.
							  return true;
						  }
						  else if (ke.getKeyCode() ==  KeyEvent.VK_RIGHT) {
							  RxLogWriter.LOG.debug("Got RIGHT key!");
							  selectNextImageControl();
							  return true;
						  }
					  }
					  return false;
		    		  }
		  };
		  KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KED);
	   }

	/**
	 * Listener told, after a close, that the main window has been restored.
	 */
	public void setListener(ActionListener actionListener) {
		m_Listener = actionListener;
	}
	private BaloonFadingPanel m_BaloonFaidingToolTip;
	/**
	 * Replaces any running balloon with a fresh "press Esc" tip on the popup layer near the top
	 * right, left of the adjustment panel.
	 */
	public void startBaloonFadingTip() {
		String strBaloon;
		strBaloon = ResImg.L_PRESS_ESC_TO_RETURN;
		if(m_BaloonFaidingToolTip != null)
			{
			m_BaloonFaidingToolTip.stopAnimation();
			m_BaloonFaidingToolTip = null;
			}
		m_BaloonFaidingToolTip = new BaloonFadingPanel(strBaloon,null);
		m_BaloonFaidingToolTip.createGUI();
		m_BaloonFaidingToolTip.setComponent(m_MainPanel);
		m_BaloonFaidingToolTip.setVisible(false);
		m_MainPanel.add(m_BaloonFaidingToolTip,JLayeredPane.POPUP_LAYER);
		//set to the right coordinates
		int bw = m_BaloonFaidingToolTip.getWidth();
		int bh = m_BaloonFaidingToolTip.getHeight();
		int dlgw = 0;
		if(m_ImageAdjustmentDlg != null)
			dlgw = m_ImageAdjustmentDlg.getInnerPanel().getWidth();
				
		// With a 1920-pixel frame, a 300-pixel balloon and a 250-pixel adjustment panel, posX =
		// 1920-300-50-250 = 1320; results below 10 are clamped to 10.
		int posX = m_FullScreenFrame.getWidth() - bw - 50 - dlgw;//margin
		int posY = 50;

		if(posX < 10)
			posX = 10;
		if(posY < 10)
			posY = 10;
		m_BaloonFaidingToolTip.setLocation(posX, posY);
		m_BaloonFaidingToolTip.setBounds(posX, posY, bw, bh);
		m_BaloonFaidingToolTip.setOffsets(0,0);
		m_BaloonFaidingToolTip.setVisible(true);
		m_MainPanel.revalidate();
		m_BaloonFaidingToolTip.setListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// An event with ID 2 removes the balloon from the pane; every event
						// returns focus to the full-screen frame so the key dispatcher keeps
						// working.
						if(e.getID() ==  2)
						{
							m_MainPanel.remove(m_BaloonFaidingToolTip);
							m_BaloonFaidingToolTip = null;
						}
							m_FullScreenFrame.requestFocus();
					}
				});
		m_BaloonFaidingToolTip.startAnimation();
		RxLogWriter.LOG.debug("m_BaloonFaidingToolTip bounds: " + m_BaloonFaidingToolTip.getBounds());
		m_MainPanel.repaint();
	}
	public void stopBaloonFadingTip() {
		
		if(m_BaloonFaidingToolTip != null)
		{
			m_BaloonFaidingToolTip.stopAnimation();
			m_BaloonFaidingToolTip = null;
		}
	}
	/**
	 * Like setFrameWindowed, but shrinks the frame to 100 pixels less than the screen in each
	 * direction and does not resize the pane or the control.
	 */
	private void onWindowedMode() {
		m_FullScreenFrame.setAlwaysOnTop(false);
		m_FullScreenFrame.setExtendedState(JFrame.NORMAL);
		ScreenLocationUtil.setFullScreenModeOff(m_FullScreenFrame);
		m_FullScreenFrame.toFront();
		m_FullScreenFrame.setSize((int)m_FullScreenSize.getWidth() - 100, (int)m_FullScreenSize.getHeight() - 100);
		m_FullScreenFrame.repaint();
	}
}
