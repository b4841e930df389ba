package torrotor.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisSplitPaneUI;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle
{
	
	public IRxApplication m_App;	
	
	public JawTrackingUI m_JawTrackingUI;
	private JPanel m_MainPanel;
	private MyCardLayout m_MainCardLayout;	

	public ImageController m_ImageController;		

	protected RendererPanelRT m_RendererPanel;
	
	protected AbstractButton m_ButtonViewImage;
	
	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton> ();
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton> ();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton> ();
	protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton> ();
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton> ();
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton> ();

	public JComboBox<String> m_ComboImageList;
	public JPanel m_ToolBarPanel;

	ActionController m_ActionController;
	
	private JawTrackingController m_JawTrackingController; 
	
	public boolean m_JawTrackingInitDone = false;
		
	
	
	
	/**
	 * Builds the jaw tracking UI once and registers it for module and image changes. Failures are
	 * logged, not thrown.
	 */
	private void initJawTrackingPanel()
	{
		try
		{
			if(m_JawTrackingUI == null)
			{
				RomexisSplitPaneUI.m_Black = true;
				// The static split-pane flag is on only while the JawTrackingUI is built, and is
				// turned off right after so later split panes are not affected.
				m_JawTrackingUI = new JawTrackingUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController, m_JawTrackingController);
				RomexisSplitPaneUI.m_Black = false;
								
				addModuleChangeListener(m_JawTrackingUI);
				m_ImageController.addImageChangeListener(m_JawTrackingUI);
				if(m_MainCardLayout != null)
				{
					// The jaw tracking view is added as card "J" only when the main card layout
					// exists.
					m_MainPanel.add(m_JawTrackingUI, "J");								
				}
				
			}
			// This is set and the deferred setup below is queued on every call, even when an
			// existing UI is reused. If the constructor throws, the flag stays false.
			m_JawTrackingInitDone = true;
			
			// initialize and openDefaultPanels run later on the event thread, after the UI has
			// been added as a card.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_JawTrackingUI.initialize();
					m_JawTrackingUI.openDefaultPanels();
				}
			});
		}
		catch(Exception e)
		{
			RxLogWriter.LOG.info("Img3DModule: failed to init JawTrackingPanel: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}

	private JPanel createComboPanel()
	{
		m_ComboImageList = new JComboBox<String>();
		m_ComboImageList.setEditable(false);
						
		Action action = new AbstractAction(ResImg3D.L_VIEW_IMAGE)
		{
			public void actionPerformed(ActionEvent e)
			{
				onViewImage();
			}
		};
		m_ButtonViewImage = new JButton(action);
		int bw = m_ButtonViewImage.getPreferredSize().width;
		
		action = new AbstractAction(ResImg.L_PROPERTIES)
		{
			public void actionPerformed(ActionEvent e)
			{
				onShowProperties();
			}
		};

		JPanel panel = PanelFactory.createEmptyPanel(0);
		if(!UITools.isInSmallXMode())
		{			
			panel.add(m_ComboImageList);
			panel.add(Box.createRigidArea(new Dimension(4,0)));
		}
		// bw adds each gap after the view button: 4 + 2 + 10. The 4 is counted even in small X
		// mode, where the combo and its gap are left out.
		bw += 4;
		panel.add(m_ButtonViewImage);
		panel.add(Box.createHorizontalStrut(2));
		bw += 2;
		panel.add(Box.createRigidArea(new Dimension(10,0)));
		bw += 10;
			
		// the combo box takes the screen width left over by the toolbar and the buttons
		int tbw = m_ToolBarPanel.getPreferredSize().width + 0;
		Dimension scrs = UITools.getScreenSize(m_App.getMainFrame());
		// The combo gets the screen width left after a margin of 70 + 26, the toolbar and bw. For
		// example, a 1920 screen, a 1200 toolbar and an 80 wide button (bw 96) give 1920 - 70 -
		// 1200 - 96 - 26 = 528.
		int d = scrs.width - 70 - tbw - bw - 26;
		if(UITools.isInSmallXMode())
		{
			d = 88;
		}
		int h = m_ComboImageList.getMinimumSize().height;
												
		// Preferred, minimum and maximum sizes are equal, so the layout neither stretches nor
		// shrinks the combo.
		m_ComboImageList.setPreferredSize(new Dimension(d, h));
		m_ComboImageList.setMinimumSize(new Dimension(d, h));
		m_ComboImageList.setMaximumSize(new Dimension(d, h));
		
		return panel;
	}
	
	
	/**
	 * createButtons fills the button lists first. Groups run left to right: import, capture, view,
	 * image, output, export.
	 */
	protected void createToolBar()
	{
		createButtons();
		
		int i = 0;
		ResBase.loadIcon("i_rounded_corner.png");
		ResBase.loadIcon("i_rounded_corner_right.png");
		
				
		JPanel tp = m_ToolBarPanel = new JPanel();
		
		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		Border borderin = BorderFactory.createEmptyBorder(0,1,4,1); 
		Border borderout = RoundedBorder.createRoundedBorder(8, 1.0F, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
		buttons.setBorder(BorderFactory.createCompoundBorder(borderin, borderout));
		
		
		tp.add(buttons);
		tp.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));		
		tp.setAlignmentX(Component.LEFT_ALIGNMENT);
		tp.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// The main toolbar is registered before the group panels that name the same main id are
		// added.
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);
		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_InputButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1, true, false) );

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G5, m_CaptureButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2, true, false) );
		
		// The two glues spread the three pairs of groups across the row. Each 48 spacer keeps a
		// fixed gap inside a pair.
		buttons.add(Box.createHorizontalGlue());
		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ViewButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3, true, false) );

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add( RomexisToolBar.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE, m_ImageButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4, true, false) );

		buttons.add(Box.createHorizontalGlue());	

		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5, true, false) );

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add( RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G6, m_ExportButtons, i, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6, true, false) );
		 

	}
	
}
