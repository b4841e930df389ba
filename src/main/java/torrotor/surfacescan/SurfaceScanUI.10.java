package torrotor.surfacescan;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.Background;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Switch;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Model2D;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ViewAttrib;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, ModelChangeListener, ShapeToolListener, IModuleLifeCycle {
	private SurfaceAndRendererPanel m_SurfaceAndRendererPanel;
	private SurfaceController m_SurfaceController;
	protected JPanel m_SurfaceRenderingToolsPanel;
	protected JPanel m_SurfaceAdjustPanel;
	private int m_Contrast = 0;
	private int m_Brightness = 0;
	private int m_Sharpen = 0;
	protected JToggleButton m_POIMeasureButton;
	protected JToggleButton m_PolylineMeasureButton;
	protected JToggleButton m_AngleMeasureButton;
	protected JToggleButton m_2SurfaceMeasureButton;
	protected JToggleButton m_MoveButton;
	protected JToggleButton m_ROIButton;
	protected JToggleButton m_ROIPaintbrush;
	protected JToggleButton m_ROIEraserPaintbrush;
	protected JToggleButton m_TrimPaintbrush;
	/**
	 * Horizontal slider from -50 to 50 starting at 0. Sharpen below runs from -30 to 0.
	 */
	private final JSlider m_BrightnessSlider = new JSlider(0, -50, 50, 0);
	private final JSlider m_ContrastSlider = new JSlider(0, -50, 50, 0);
	private final JSlider m_SharpenSlider = new JSlider(0, -30, 0, 0);
	private final JLabel m_BrightnessLabel = new JLabel("0");
	private final JLabel m_ContrastLabel = new JLabel("0");
	private final JLabel m_SharpenLabel = new JLabel("0");
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
	SurfaceCanvas3D m_Canvas;
	private Background m_Background;
	private Switch m_RotationToolSwitch;
	private TransformGroup m_RotationToolTransformGroup;
	private JToggleButton m_ShapeToolButton;
	private AbstractButton m_ShapeToolUndoButton;
	private AbstractButton m_ShapeToolRedoButton;
	private AbstractButton m_ShapeToolRevertButton;
	private AbstractButton m_ShapeToolBeforeAfterButton;
	private JButton m_ButtonSaveOverlayOffset;
	private JButton m_ButtonCreateRenderingSnapshot;
	public ArrayList<BufferedImage> m_Print2DSnapshots = null;

	@Override
	public CImage getCurrentImage()
	{
		// Falls back to the current surface scan when the image controller has no image.
		CImage cimage = m_ImageController.getCImage();
		if ((cimage == null) && (m_SurfaceController.getCurrentScan() != null))
			cimage = m_SurfaceController.getCurrentScan();
		return cimage;
	}

	@Override
	protected void maximizeR()
	{
		Dimension maxsize = m_Img3DModule.getMaxSize();
		int w = (int)maxsize.getWidth();
		int h = (int)maxsize.getHeight();

		m_SurfaceAndRendererPanel.maximizeR(new Dimension(w, h));
		m_RendererPanel.setIsMaximized(true);
	}

	protected void restorePanels(boolean keepWindowOption, boolean keepMaxButton)
	{
		Dimension maxsize = m_Img3DModule.getMaxSize();
		int w = (int)maxsize.getWidth();
		int h = (int)maxsize.getHeight();

		m_SurfaceAndRendererPanel.restorePanels(new Dimension(w, h), needsVolumeRenderer());
		m_RendererPanel.setIsMaximized(false);
	}

	@Override
	public void setSizes()
	{
		Dimension size = m_Img3DModule.getMaxSize();
		componentResized(size);
	}

	// lays out m_SurfaceAndRendererPanel for the given size
	private void componentResized(Dimension size) {
		int w = (int) size.getWidth();
		int h = (int) size.getHeight();

		// The panel FIFO is limited to the available height.
		if (m_PanelFiFo != null) m_PanelFiFo.setMaxSize(h);

		m_SurfaceAndRendererPanel.restorePanels(new Dimension(w, h), needsVolumeRenderer());
		revalidate();
		if (m_Canvas != null) m_Canvas.revalidate();
	}

	@Override
	public void setDefaultEditState()
	{
	}

	@Override
	public void updateViews() {
	}

	@Override
	public void resetView()
	{
		m_Canvas.resetCamera();
		m_Canvas.updateViewAndClipPlanes();
	}

	public void setViews(LinkedList<CView3d> vlist, JPopupMenu viewmenu, boolean deletemode)
	{
		final SurfaceScanUI myself = this;
		AbstractAction menuaction;
		JRadioButtonMenuItem menuItem;

		String text = null;
		String key = null;
		boolean add = false;

		Hashtable <String, Vector<JRadioButtonMenuItem> > itemlisthash = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
		Vector<JRadioButtonMenuItem> itemlist;

		for (CView3d aview : vlist)
		{
			final CView3d menuview = aview;
			add = false;
			if (aview.getViewType() == 4)
			{
				// Type-4 names need at least three colon-separated fields. The second field picks
				// the group: "TA", or ending in "L" or "R". For example "Name:TA:5" becomes "Name
				// <axial>: 5".
				String[] viewattr = aview.getViewName().split(":");
				text = viewattr[1];
				// "TA" is checked before the endsWith tests. Any other value ending in L or R
				// falls into those groups, and the rest are not added.
				if (text.equals("TA"))
				{
					key = text;
					text = viewattr[0] + " " + ResImg3D.L_AXIAL + ": " + viewattr[2];
					add = true;
				}
				else if (text.endsWith("L"))
				{
					key = "L";
					text = viewattr[0] + " Left: " + viewattr[2];
					add = true;
				}
				else if (text.endsWith("R"))
				{
					key = "R";
					text = viewattr[0] + " Right: " + viewattr[2];
					add = true;
				}

			}
			else if (aview.getViewType() == 1)
			{
				key = "user";
				String[] viewattr = aview.getViewName().split(":");
				if (viewattr.length > 1)
				{
					if (viewattr[1].equals(getUIKey()))
					{
						text = viewattr[0];
						add = true;
					}
					else
						add = false;
				}
			}

			if (add == true)
			{
				// In delete mode each item removes its view; otherwise each item shows it.
				if  (deletemode)
				{
					menuaction = new AbstractAction(text)   {
						@Override
						public void actionPerformed(ActionEvent e)
						{
							myself.deleteView(menuview);
						}
					};
				}
				else
				{
					menuaction = new AbstractAction(text)   {
						@Override
						public void actionPerformed(ActionEvent e)
						{
							myself.setView(0, menuview, true, true);
						}
					};
				}

				menuItem = new JRadioButtonMenuItem(menuaction);

				if (key != null)
				{
					if (!itemlisthash.containsKey(key))
					{
						itemlist = new Vector<JRadioButtonMenuItem>();
						itemlisthash.put(key, itemlist);
					}
					else
						itemlist = itemlisthash.get(key);
					itemlist.add(menuItem);
				}
			}
		}

		boolean flag1 = true; // no group added yet, so no separator needed

		// user views
		key = "user";
		if (itemlisthash.containsKey(key))
		{
			itemlist = itemlisthash.get(key);
			for (JRadioButtonMenuItem menu_item : itemlist)
				viewmenu.add(menu_item);
			flag1 = false;
		}

		// TA views
		key = "TA";
		if (itemlisthash.containsKey(key))
		{
			if (flag1 == false) viewmenu.addSeparator();
			itemlist = itemlisthash.get(key);
			for (JRadioButtonMenuItem menu_item : itemlist)
				viewmenu.add(menu_item);
			flag1 = false;
		}

		// R
		key = "R";
		if (itemlisthash.containsKey(key))
		{
			if (flag1 == false) viewmenu.addSeparator();
			itemlist = itemlisthash.get(key);
			for (JRadioButtonMenuItem menu_item : itemlist)
				viewmenu.add(menu_item);
			flag1 = false;
		}

		// L
		key = "L";
		if (itemlisthash.containsKey(key))
		{
			if (flag1 == false) viewmenu.addSeparator();
			itemlist = itemlisthash.get(key);
			for (JRadioButtonMenuItem menu_item : itemlist)
				viewmenu.add(menu_item);
			flag1 = false;
		}
	}

	@Override
	public void onMeasureMode(boolean enabled, int type) {}

	@Override
	public void deleteView(CView3d view)
	{
		m_ImageController.removeVoxelCubeView(0, view.getViewName());
		if (view.getViewType() == 4) updateViews();
	}

	@Override
	public Model2D getCurrentModel2D()
	{
		return m_CurrentModel2D;
	}

	@Override
	public void deleteCurrentModel2D()
	{
		// Only models whose viewType is true map to a stored view. That view is found through the
		// annotation number.
		if ((m_CurrentModel2D != null) && m_CurrentModel2D.viewType() == true)
		{
			CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
			deleteView(view);
		}
	}

	public void setGenerationState(boolean state)
	{

	}

	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int cube, boolean generate3DImage) {
		return null;
	}

	@Override
	public LinkedList<Object> getPopupButtonList()
	{
		return m_ButtonList;
	}

	@Override
	public ActionController getController()
	{
		return m_Controller;
	}

	@Override
	protected ArrayList<Integer> getVisiblePanelPositions(String key) 
	{
		return null;
	}

	@Override
	public String getUIKey()
	{
		return "S";
	}

	@Override
	public void setView(int cube, CView3d view, boolean createview, boolean setsliders)
	{

	}

	private ImageComponent2D m_BlackBackground;
	private ImageComponent2D m_GradientBackground;

	// callback for screenshot thread
	public LinkedList<CDecodedImage> onProfaceQuickshot(BufferedImage buffimage)
	{
		if (buffimage == null) 
		{
			RxLogWriter.LOG.debug("SurfaceScanUI:onProfaceQuickshot:null image");
			return null;
		}

		if ((m_GeneratePrintImages != null) &&  (m_GeneratePrintImages.isAlive())) 
		{
			try {
				m_GeneratePrintImages.join();
			} catch (InterruptedException e1) {
			}
		}

		// generate a CDecodedImage from the snapshot in a background thread
		m_GeneratePrintImages = new Thread(new Runnable() {
			@Override
			public void run() {
				m_PrintedCDimages = new LinkedList<CDecodedImage>();
				CImage curimage = new CImage(new ImageInfo(), null);

				ImageInfo imageInfo = new ImageInfo(curimage.getImageInfo());
				imageInfo.setImageID(0);
				imageInfo.setImageType(4);
				imageInfo.setImageSubType(2);
				double dscale = m_Canvas.getScaleFor2DSnapshot();
				// The canvas scale is truncated to an int, so a scale of 2.7 gives a pixel size of
				// 2.
				imageInfo.setPixelSize((int) dscale);
				CImage cimage = new CImage(imageInfo, null);

				LinkedList<ImageAttrib> attributes = curimage.cloneAttributes();
				cimage.setAttributes(attributes);
				cimage.replaceAttribute(8, curimage.getImageInfo().getImageID());
				cimage.replaceAttribute(190, 13);

				LinkedList<ImageParam> imageParams = curimage.getImageParams();
				cimage.setImageParams(imageParams);

				CDecodedImage cimage1 = new CDecodedImage(cimage);
				cimage1.setImage(buffimage);
				// A zero-sized snapshot clears the list and returns before process2DImage, so
				// nothing is processed.
				if ((buffimage.getHeight() <= 0) || (buffimage.getWidth() <= 0) || (cimage1 == null))
				{
					m_PrintedCDimages = null;
					return;
				}

				m_PrintedCDimages.add(cimage1);
				m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);
				m_PrintedCDimages = null;
			}
		});
		m_GeneratePrintImages.start();

		Thread checkthread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 100 ms from 10 up to 99, at most 89 rounds or about 8.9 s. It stops
				// early once the generation thread has finished.
				int count = 10;
				try {
					while (count != 99) {
						Thread.sleep(100L);
						count++;
						if ((m_GeneratePrintImages == null) || (m_GeneratePrintImages.isAlive() == false))
							break;
					}
					if ((m_GeneratePrintImages == null) || (m_GeneratePrintImages.isAlive() == false))
						return;
				}
				catch (Exception ex) {
				}
			}
		});
		checkthread.start();

		return null;
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent me) {
		super.actionModeChangePerformed(me);
		int mode = me.getID();


		if ((mode == 70))
		{
			// The list is created before the canvas is asked for a snapshot and is read right
			// after. Only the first snapshot is used.
			m_Print2DSnapshots = new ArrayList<BufferedImage>();

			m_Background.setImage(m_BlackBackground);

			// The two 300 ms sleeps block the calling thread for about 600 ms in all. The black
			// background is set before the snapshot and the gradient is restored after it.
			try {
				Thread.sleep(300);
			} catch (Exception ex){};

			m_Canvas.setGenerateSnapshot(true);
			m_Canvas.updateViewAndClipPlanes();

			try {
				Thread.sleep(300);
			} catch (Exception ex){};
			m_Background.setImage(m_GradientBackground);

			// The list is left non-null on this path. The gradient background has already been
			// restored above.
			if (m_Print2DSnapshots.size() <= 0) // no snapshot was created by the canvas
			{
				return; 
			}

			BufferedImage buffimage = m_Print2DSnapshots.get(0);
			onProfaceQuickshot(buffimage);
			m_Print2DSnapshots = null;
		}
	}

	private void changeModulePanel()
	{
		if (m_ShowRendButton.isSelected())
		{
			m_SurfaceRenderingToolsPanel.setVisible(true);
			setSizes();
			if (m_RendereringEnabled)
			{
				m_RendererPanel.setIsMaximized(false);
				m_RendererPanel.updateJava3D();
			}
		}
		else if (!m_ShowRendButton.isSelected())
		{
			m_SurfaceRenderingToolsPanel.setVisible(false);
			Dimension maxsize = m_Img3DModule.getMaxSize();
			int w = (int)maxsize.getWidth();
			int h = (int)maxsize.getHeight();
			m_SurfaceAndRendererPanel.maximizeS(new Dimension(w, h));
		}
		updateRenderingSnapshotButtonEnabledState();
	}

	private void updateRenderingSnapshotButtonEnabledState()
	{
		// Enabled only while an image is available and rendering is shown.
		if (m_ButtonCreateRenderingSnapshot != null)
			m_ButtonCreateRenderingSnapshot.setEnabled(m_ImageController.imageAvailable() && m_ShowRendButton.isSelected());
	}

	private void resetModuleControls()
	{
		resetButtons();
		resetSliders();
		resetShapeTool();
		resetObjectBrowsers();
		setSizes();
	}

	private void resetObjectBrowsers()
	{
		m_SurfaceController.updateSurfaceModels();
		m_SurfaceController.updateMeasurements();
	}

	private void resetButtons()
	{
		m_Canvas.setPBSize(40);
		m_Canvas.clearROI();
		m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
		m_Canvas.setROIType(RxCanvas3D.ROIType.GENERAL_PATH);

		m_POIMeasureButton.setSelected(false);
		m_PolylineMeasureButton.setSelected(false);
		m_AngleMeasureButton.setSelected(false);
		if (m_2SurfaceMeasureButton != null) m_2SurfaceMeasureButton.setSelected(false);
		m_TrimPaintbrush.setSelected(false);
		if (m_ROIPaintbrush != null) m_ROIPaintbrush.setSelected(false);
		if (m_ROIEraserPaintbrush != null) m_ROIEraserPaintbrush.setSelected(false);
		if (m_ROIButton != null) m_ROIButton.setSelected(false);
		if (!m_IsViewer) setShowDeviationMap(false, false);
		m_MoveButton.setSelected(false);

		// hide the rotation tool
		BitSet mask = m_RotationToolSwitch.getChildMask();
		mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), false);
		m_RotationToolSwitch.setChildMask(mask);

		// Rendering is shown and enabled by default only when an image is available.
		boolean isAvailable = m_ImageController.imageAvailable();
		m_ShowRendButton.setEnabled(isAvailable);
		m_ShowRendButton.setSelected(isAvailable);
		m_SurfaceRenderingToolsPanel.setVisible(isAvailable);

		boolean profaceExists = false;
		boolean hasTexturedModels = false;
		// The overlay offset button needs at least one overlay of type 8. The adjust panel needs
		// at least one textured model.
		if (m_SurfaceController.hasSurfaceModels())
		{
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels())
			{
				if (sm.getCSurfaceOverlay().getType() == 8) profaceExists = true;
				if (sm.getTextureSupport()) hasTexturedModels = true;
			}
		}
		m_SurfaceAdjustPanel.setVisible(hasTexturedModels);
		if (m_ButtonSaveOverlayOffset != null) m_ButtonSaveOverlayOffset.setEnabled(profaceExists);

		// Runs after the button states above, since it reads m_ShowRendButton.
		changeModulePanel();

		if (m_RendererPanel != null)
		{
			updateRendButtonStates();
			updateRendSliderValues();
			updateRenderingPlaneVisibility();
			if (m_RendThresholdSlider != null) m_RendThresholdSlider.requestFocus();
		}
		m_Img3DModule.enableProFaceButtons(true);
	}

	private void resetSliders()
	{
		// Values fall back to 0 with the sliders disabled unless the selected or only shape has
		// texture support.
		ControllableShape3D cs = getSelectedOrOnlyShape();
		m_Contrast = 0;
		m_Brightness = 0;
		m_Sharpen = 0;
		m_ContrastSlider.setEnabled(false);
		m_BrightnessSlider.setEnabled(false);
		m_SharpenSlider.setEnabled(false);
		if (cs != null)
		{
			// The shape's user data is taken to be a SurfaceModel.
			SurfaceModel sm = (SurfaceModel) cs.getUserData();
			if (sm.getTextureSupport())
			{
				m_Contrast = sm.getContrast();
				m_Brightness = sm.getBrightness();
				m_Sharpen = sm.getSharpen();
				m_ContrastSlider.setEnabled(true);
				m_BrightnessSlider.setEnabled(true);
				m_SharpenSlider.setEnabled(true);
			}
		}
		// The setters run even when the sliders are disabled, so the shape follows the reset
		// values.
		setSharpen(m_Sharpen);
		m_SharpenLabel.setText(Integer.toString(m_Sharpen));
		setContrast(m_Contrast);
		m_ContrastLabel.setText(Integer.toString(m_Contrast));
		setBrightness(m_Brightness);
		m_BrightnessLabel.setText(Integer.toString(m_Brightness));
	}

	private void resetShapeTool()
	{
		// The shape tool is recreated before its buttons are cleared.
		createShapeTool();
		m_ShapeToolButton.setSelected(false);
		m_ShapeToolBeforeAfterButton.setSelected(false);
		m_ShapeToolUndoButton.setEnabled(false);
		m_ShapeToolRedoButton.setEnabled(false);
		m_ShapeToolRevertButton.setEnabled(false);
	}

	@Override
	public void moduleChangePerformed(ModuleChangeEvent ie)
	{
		switch (ie.getID())
		{
		case 3:
			String changedModuleKey = ie.getModuleKey();
			String savedModuleKey = "";

			boolean equalDestination = getUIKey().equals(changedModuleKey);
			boolean equalOrigin = getUIKey().equals(savedModuleKey);
			if (equalDestination && !equalOrigin) {
				// A null canvas marks the first activation. The virtual world is built once, and
				// later activations reuse it.
				if (m_Canvas == null) {
					// first activation: create the virtual world
					setVisible(true);
					createVirtualWorld();
				}

				// Panels and the maximize button are attached on every activation and removed
				// again on deactivation.
				m_SurfaceAndRendererPanel.addPanels(m_RendererPanel, m_Canvas);
				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);

				resetModuleControls();
				m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
			}
			else if (!equalDestination) {
				RxLogWriter.LOG.debug("SurfaceScanUI moduleChangePerformed");

				setVisible(false);
				m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);

				// Leaving the module turns generation off for this UI key.
				m_Controller.setGenerationState(getUIKey(), false);
			}
			break;
		}
	}

	@Override
	public void hideSubmodule() {}
}
