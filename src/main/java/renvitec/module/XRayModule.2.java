package renvitec.module;
import com.sun.jna.Native;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.cloud.ICloudSteward;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import sytavio.radiology.RadiologyController;

import renvitec.admin.AdminModuleImg;
import renvitec.capture.DidapiTools;
import renvitec.capture.RxPmiiApi;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import cyrerex.LAFConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LocalSetting;

import romexis_lib_hl7.iserver.IHL7Proxy;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageParam;

import branovo.DidapiWrapper;
import branovo.IDidapiPm;

import sun.swing.JLightweightFrame;

@SuppressWarnings("serial")
public class XRayModule extends RxPanel
		implements
			IRxImagingModule,IImagingServices,IImgOverviewListener,ICloudSteward,IntracamKeyEventHandler.Listener {
	
	// References
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	private IHL7Proxy    m_Hl7Proxy;
	protected IRxApplication m_App;
	private IAdminModule m_AdminModule;
	
	protected Frame         m_MainFrame;
	

	private final IntracamControlListener m_intracamControlListener;

	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<IImageLoadListener>();
	/**
	 * This list is static, so capture listeners are shared by all module instances.
	 */
	private static final LinkedList<IImageCaptureListener> m_ImgCaptureListeners= new LinkedList<IImageCaptureListener>();

	protected ImgLoader m_ImgContext;

	public static DidapiWrapper m_DidapiWrapper = null; 
	
	private IntracamKeyEventHandler m_intracamKeyEventHandler = null; 

	protected JPanel m_ToolBarPanel;
	protected JPanel m_UpperPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;
	protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;
	protected JPanel m_RadiologyPanel;
	protected IntraNavigatorState m_IntraNavigatorState=new IntraNavigatorState();
	protected MainImageFrame m_ImageFrame;
	private RadiologyController m_RadiologyController;

	private RxPmiiApi pmiiApi;

	private final Object pmiiApiInitializationLock = new Object();

	String m_overrideDidapiRootFolder;
	String m_overrideDidapiIniFolder;
	
	JPanel m_SideButtonPanel;
	
	protected class ModuleAdapter extends ComponentAdapter {
		
		@Override
		public void componentHidden(ComponentEvent e){
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentHidden");
		}
		
		@Override
		public void componentResized(ComponentEvent e){
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentResized");
		}
		
		@Override
		public void componentMoved(ComponentEvent e){
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentMoved");
		}
	}
	
	boolean m_CreateUIDone = false;
	JPanel fullscreenmain;
	JPanel panelmain;
	JPanel m_MainXPanel;
	JPanel m_InnerYPanel;
	JPanel m_ToolBarBuffer;
	ImageAdjustment m_ImageAdjustmentDlg;
	
	@Override
	public void createUI(){
		// The guard is set only as the last step of this method, so if anything throws before
		// then, a later call builds the whole UI again.
		if(m_CreateUIDone){
			return;
		}
		m_MainFrame = m_App.getMainFrame();
		
		// register a key event filter for the intraoral camera
		m_intracamKeyEventHandler = new IntracamKeyEventHandler(m_App, this);
		m_App.addKeyEventFilter(IntracamKeyEventHandler.handledEventType(), m_intracamKeyEventHandler);
		
		// Create admin module
		m_AdminModule = new AdminModuleImg(m_MainFrame, m_App, m_BaseProxy, m_ImagingProxy, m_Hl7Proxy);
		
		boolean captureEnabled=CLocalSettings.getIntVal(34)==1;
		
		// Do not allow capture in the viewer module
		if (this instanceof XRayViewerModule) {
			captureEnabled = false;
		}

		// Do not allow capture in standalone mode
		if(UITools.isStandalone()){
			captureEnabled = false;
		}

		// The pmii setup runs on its own thread so createUI does not wait for it. Whether it
		// succeeds or throws, a single notify on pmiiApiInitializationLock follows. notify wakes
		// at most one thread that is already waiting, and a notify sent before anyone waits is not
		// remembered.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE)
				|| CLocalSettings.getIntVal(3108) == 1) {
			new Thread(() -> {
				try {
					initPmiiApi(m_App);
					// Local setting 3115 is replaced with 1 only after initPmiiApi has returned
					// and reported support. It is never cleared here.
					if (isProScanner2StudySupported()) {
						LocalSetting setting = new LocalSetting();
						setting.setSettingID(3115);
						setting.setSKey(3115);
						setting.setIntValue(1);
						CLocalSettings.replaceSetting(setting);
					}
				} catch (Throwable exx) {
					RxLogWriter.LOG.debug("Failed to initialize pmii");
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_MSG_LOADING_PMII,
							ResImg.E_LOADING_PMII, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.catching(exx);
				}
				synchronized (pmiiApiInitializationLock) {
					pmiiApiInitializationLock.notify();
				}
			}).start();
		} else {
			synchronized (pmiiApiInitializationLock) {
				pmiiApiInitializationLock.notify();
			}
		}

		// m_DidapiWrapper is static, so it is shared by every module instance in the process and
		// initialized only once. It is reset to null only on UnsatisfiedLinkError. Any other
		// failure, and any non-1 return code, leaves it in place.
		if(captureEnabled && (m_DidapiWrapper==null)){ // only do this first time !
			
			try{
				m_DidapiWrapper = new DidapiWrapper();
				
				short[] versnr = new short[1];

				// This starts at 1, the success code. If an override root is set but no library
				// object comes back, nothing is logged.
				short ret=1;
				// start didapi with the overridden root and ini folders if given
				if(m_overrideDidapiRootFolder != null){
					IDidapiPm pmDidapiLib = null;
					// The native library name depends on the bitness of the current Windows
					// process.
					if(RxTools.is64bitWindowsProcess()){
						pmDidapiLib = Native.loadLibrary("Didapi_64" , IDidapiPm.class);
					} else {
						pmDidapiLib = Native.loadLibrary("didapi" , IDidapiPm.class);
					}
				
					if(pmDidapiLib != null){
						ret =pmDidapiLib.DIDAPIPM_initialize(m_overrideDidapiRootFolder, m_overrideDidapiIniFolder);
					}
				} else {
					ret =m_DidapiWrapper.Initialize(versnr);
				}
				
				if(ret != 1){
					RxLogWriter.LOG.debug("Failed to initialize DIDAPI. Error code: " + ret);
				}
			} catch(UnsatisfiedLinkError err) {
				String msg = "Could not load the wrapper module for DIDAPI";
				RxLogWriter.LOG.info(msg, false);
				m_DidapiWrapper = null;
				RxLogWriter.LOG.error(err);
				JOptionPane.showMessageDialog(m_App.getMainFrame(),ResImg.E_MSG_LOADING_DIDAPI,
						ResImg.E_LOADING_DIDAPI, JOptionPane.ERROR_MESSAGE);
			} catch(Throwable ex){
				RxLogWriter.LOG.error(ex);
			}
		}
		

		JPanel oldmain = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 
		fullscreenmain = oldmain;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// main panel layout
		// m_MainXPanel: contains m_InnerYPanel
			// m_InnerYPanel contains the toolbar buffer, m_ImageFrame and m_OverviewPanel
		{
			m_MainXPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
			m_MainXPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_MainXPanel.setLayout(new BoxLayout(m_MainXPanel,BoxLayout.X_AXIS));
			m_MainXPanel.setAlignmentX(LEFT_ALIGNMENT);
			m_MainXPanel.setAlignmentY(TOP_ALIGNMENT);
			
			m_InnerYPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 
			m_InnerYPanel.setOpaque(false);
			
			m_SideButtonPanel = new JPanel();
			m_SideButtonPanel.setLayout(new BoxLayout(m_SideButtonPanel,BoxLayout.Y_AXIS));
			m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0)); // top,left,bottom,right
			m_SideButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
			m_SideButtonPanel.setAlignmentY(TOP_ALIGNMENT);
			
			// the following is to force the inner panel to adhere to left border and top
			m_InnerYPanel.setAlignmentX(LEFT_ALIGNMENT);
			m_InnerYPanel.setAlignmentY(TOP_ALIGNMENT);
			
			m_MainXPanel.add(m_InnerYPanel);
			// createToolBar must run here, because m_ToolBarPanel is read further down when the
			// toolbar buffer is sized and filled.
			createToolBar();
			
			m_ImageFrame = new MainImageFrame(m_MainFrame, m_ImagingProxy, m_BaseProxy, this, m_App);

			m_IntraNavigatorState.initState();

			boolean xrayModule = true;
			
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
				m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, xrayModule, false);
			} else {
				final PanelFactory.LazyJPanel radiologyPlaceHolder;
				if( m_App.isFeatureLicensed(125) ){ //only with radiology the images overview shall offer DR tools
					radiologyPlaceHolder = new PanelFactory.LazyJPanel(0){
						@Override
						public void lazyInit(){
							RadiologyModule module = createRadiologyModule();
							
							// This is cleared first, so it stays null when createRadiologyModule
							// returns null.
							m_RadiologyPanel = null;
							if(module!=null){
								m_RadiologyPanel = module.getXrayRadiologyPanel();
								
								if(m_RadiologyController!=null){
									m_RadiologyController.moduleChanged("2D");
									m_RadiologyController.imagesLoaded(m_ImgContext);
									m_RadiologyController.updateThumbnails(m_ImgContext);
								}
								
								add(m_RadiologyPanel);
								revalidate();
							}
						}
					};
				} else {
					radiologyPlaceHolder = null;
				}
				m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, radiologyPlaceHolder, null, xrayModule, false, false);
			}
			
			// The list may already exist, so the new overview panel is appended rather than
			// replacing earlier entries.
			if(m_OverviewPanels == null){
				m_OverviewPanels = new LinkedList<ImgOverviewPanel2>();
			}
			m_OverviewPanels.add(m_OverviewPanel);
			m_OverviewPanel.showTabButtons(true);
			
			m_OverviewPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_MainXPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_SideButtonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			
			// add image frame to main panel
			m_InnerYPanel.add(m_ImageFrame.getMainPanel());
			
		}
		
		// *** The final main panel makeup ***
		oldmain.add(m_MainXPanel);
		
		m_UpperPanel = m_MainXPanel;

		// The following ensures that overview panel fits in the space and does not collide with the toolbar or other panels
		int ho = m_OverviewPanel.getPreferredSize().height;
		
		int hom = m_OverviewPanel.getMinimumSize().height;
		Dimension size = this.getSize();
		Dimension overv = new Dimension(size.width, hom);
		Dimension upper = new Dimension(size.width, size.height - hom);
		// The overview starts at its minimum height. The copy keeps the panel's minimum-size
		// object from being shared as its preferred size.
		m_OverviewPanel.setPreferredSize(new Dimension(m_OverviewPanel.getMinimumSize()));
		
		m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(upper));
		
		// Lets the user drag the border between image frame and overview panel to resize them
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			boolean dragon = false;
			Point dragstart = null;
			boolean notsupported = false;
			Rectangle origbounds = null;
			boolean cursor_changed = true;
			@Override
			public void eventDispatched(AWTEvent e) {
				// After any exception the listener disables itself for good.
				if (notsupported) return;
				
				try {
					
					if (!XRayModule.this.isShowing() || !m_OverviewPanel.isShowing()) return;
				
					if (panelmain!=null && panelmain.isVisible()) return;
				
					if (!(e instanceof MouseEvent)) return;
					MouseEvent me = (MouseEvent) e;
				
					// Only mouse events whose source is a JLightweightFrame are handled.
					if (!(me.getSource() instanceof JLightweightFrame)) return;

					if (me.getID()==MouseEvent.MOUSE_DRAGGED || me.getID()==MouseEvent.MOUSE_MOVED) {
						m_OverviewPanel.trackMouse(me.getLocationOnScreen());
					}
					
					// Drag, enter and exit events are ignored unless a resize drag is already in
					// progress. All other mouse events are checked against the resize band.
					if ((me.getID()!=MouseEvent.MOUSE_DRAGGED && me.getID()!=MouseEvent.MOUSE_EXITED &&
							me.getID()!=MouseEvent.MOUSE_ENTERED) || dragon) {
					
						Point overp = m_OverviewPanel.getLocationOnScreen();
					
						boolean left = SwingUtilities.isLeftMouseButton(me);
					
						// The band leaves out the right strip covered by the adjustment panel plus
						// 16 px. With a frame 1280 wide and no dialog, 1280 - (264 + 16) = 1000,
						// so x must be below 1000.
						int resizeWidth = m_MainFrame.getWidth() - ((m_ImageAdjustmentDlg!=null ? m_ImageAdjustmentDlg.m_PanelWidth : 264)+16);
						// The band is the 9 px around the overview's top edge. With the top at
						// y=600, y must be 596 to 604.
						if ((left && dragon) || (overp.y-5<me.getYOnScreen() && overp.y+5>me.getYOnScreen() && resizeWidth>me.getXOnScreen())) {
							cursor_changed = true;
							XRayModule.this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
							m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
							if (left) {
								if (!dragon) {
									// The start point and bounds are captured once per drag. Every
									// later position is measured against them, not against the
									// previous event.
									dragstart = me.getLocationOnScreen();
									origbounds = m_OverviewPanel.getBounds();
									dragon = true;
								}
								Point dragpos = me.getLocationOnScreen();
						
								// Dragging up gives a positive difference and grows the overview
								// upward. Start at y=600 and move to 550: ydiff=50, y moves up 50
								// and the height grows by 50.
								int ydiff = dragstart.y - dragpos.y;
						
								Rectangle bounds = new Rectangle(origbounds);
							
								bounds.y-=ydiff;
								bounds.height+=ydiff;
							
								if (bounds.y<m_ToolBarBuffer.getHeight()) bounds.y = m_ToolBarBuffer.getHeight();
								if (bounds.height>XRayModule.this.getHeight()-m_ToolBarBuffer.getHeight()) bounds.height = XRayModule.this.getHeight()-m_ToolBarBuffer.getHeight();
							
								// The 245 px floor is applied after the toolbar clamps, so it
								// takes priority and can push y above the toolbar. A height of 200
								// becomes 245, with y moved up by 45.
								if (bounds.height<245) {
									int diff = 245 - bounds.height;
									bounds.height+=diff;
									bounds.y-=diff;
								}
							
								Dimension size = XRayModule.this.getSize();
						
								size.height-=m_ToolBarBuffer.getHeight();
							
								// 264 is the width reserved when no adjustment dialog exists. It
								// matches the default used for the band check above.
								int adjustmentw = 264;
								if (m_ImageAdjustmentDlg!=null) {
									adjustmentw = m_ImageAdjustmentDlg.m_PanelWidth;
								}
						
								m_OverviewPanel.setPreferredSize(new Dimension(size.width-adjustmentw, bounds.height));
								// The two preferred heights add up to the module height minus the
								// toolbar buffer.
								m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(size.width-adjustmentw, size.height - bounds.height));
						
								m_UpperPanel.revalidate();
								m_OverviewPanel.revalidate();
								m_OverviewPanel.resize();
						
								m_OverviewPanel.m_StoredHeight = bounds.height;
						
								// Consuming the event keeps the resize drag from also reaching the
								// component underneath.
								me.consume();
							} else {
								dragon = false;
							}
						} else {
							// The default cursor is restored only once after leaving the band, not
							// on every move.
							if (cursor_changed) {
								cursor_changed = false;
								XRayModule.this.setCursor(Cursor.getDefaultCursor());
								m_App.getMainFrame().setCursor(Cursor.getDefaultCursor());
							}
						dragon = false;
						}
					} 
				} catch (Throwable exx) {
					RxLogWriter.LOG.error(exx);
					notsupported = true;
				}
			}
		},AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK + AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		
		addComponentListener(new ModuleAdapter());
		
		// Register listener for paired units
		registerPairedUnitListener(m_App,m_intracamControlListener);
		
		// Wrap the toolbar in a buffer panel.
		// Prerequisite: createToolBar() has been called.
		m_ToolBarBuffer = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		m_ToolBarBuffer.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		
		m_ToolBarBuffer.setLayout(new BoxLayout(m_ToolBarBuffer,BoxLayout.X_AXIS));
		
		m_ToolBarBuffer.setAlignmentX(LEFT_ALIGNMENT);
		m_ToolBarBuffer.setAlignmentY(TOP_ALIGNMENT);
		
		m_ToolBarBuffer.setMaximumSize(new Dimension(9999,m_ToolBarPanel.getPreferredSize().height));
		
		JPanel buffer_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buffer_panel.setOpaque(false);
		m_ToolBarBuffer.add(buffer_panel);
		
		// A component has one parent, so the add on the next line moves the buffer into
		// m_InnerYPanel at index 0.
		add(m_ToolBarBuffer, BorderLayout.NORTH);
		m_InnerYPanel.add(m_ToolBarBuffer,0);// ensure this is first
		
		// Add the m_OverviewPanel to the holding panel
		m_InnerYPanel.add(m_OverviewPanel);
		
		add(oldmain);

		m_ToolBarPanel.setOpaque(true);
		
		Border empty = BorderFactory.createEmptyBorder(0, 1, 4,1); // top, left, bottom, right
		Border rounded = RoundedBorder.createRoundedBorder(8,1.0f,LAFConstants.GREY4,LAFConstants.grey7,LAFConstants.grey7);
		m_ToolBarPanel.setBorder(BorderFactory.createCompoundBorder(empty,rounded));
		
		m_ToolBarBuffer.add(m_ToolBarPanel); // add the toolbar to the top
		// createUI returns immediately on later calls from here on.
		m_CreateUIDone = true;
	}
	
	private boolean isProScanner2StudySupported() {
		// Returns false while pmii is not yet initialized or if initialization failed.
		if (pmiiApi != null) {
			return pmiiApi.isProScanner2StudySupported();
		}
		return false;
	}

	@Override
	public void expandCollapseOverview(){
		RxLogWriter.LOG.debug("##########################XRayModule:expandCollapseOverview");
		
		Rectangle bounds = new Rectangle(m_OverviewPanel.getBounds());
		
		int hom = m_OverviewPanel.getMinimumSize().height;
		
		// This toggles the overview. If it is taller than its minimum, -9999 collapses it, and the
		// 245 px floor then decides the final height. Otherwise +9999 expands it, clamped to the
		// module height minus the toolbar.
		int ydiff = (bounds.height>hom ? -9999 : 9999);
		
		bounds.y-=ydiff;
		bounds.height+=ydiff;
		
		int top_buffer=0;
		
		top_buffer = m_ToolBarBuffer.getHeight();
		
		if (bounds.y<top_buffer) bounds.y = top_buffer;
		if (bounds.height>this.getHeight()-top_buffer) bounds.height = this.getHeight()-top_buffer;
		
		if (bounds.height<245) {
			int diff = 245 - bounds.height;
			bounds.height+=diff;
			bounds.y-=diff;
		}
		
		Dimension size = this.getSize();
		
		size.height-=top_buffer;
		
		int adjustmentw = 264;
		if (m_ImageAdjustmentDlg!=null) {
			adjustmentw = m_ImageAdjustmentDlg.m_PanelWidth;
		}
		
		m_OverviewPanel.setPreferredSize(new Dimension(size.width-adjustmentw, bounds.height));
		m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(size.width-adjustmentw, size.height - bounds.height));
		
		m_UpperPanel.revalidate();
		m_OverviewPanel.revalidate();
		m_OverviewPanel.resize();
		
		m_OverviewPanel.m_StoredHeight = bounds.height;
		
	}	
	
	/**
	 * Notify the listeners that a change in the image has happened 
	 */
	@Override
	public void notifyImageLoadListeners(){
		if(m_ImgContext!=null){
			notifyImageLoadListeners(m_ImgContext);
		}
	}
	
	/**
	 * Notifies all registered image load listeners with the given context.
	 */
	public void notifyImageLoadListeners(final ImgContext context){
		// The loop runs over a copy, so listeners may register or remove themselves during the
		// callback.
		LinkedList<IImageLoadListener> notifyList = new LinkedList<IImageLoadListener>(m_ImgLoadListeners);
		for (final IImageLoadListener listener : notifyList) {
			listener.imagesLoaded(context);
		}
	}
	
	
	/**
	 * Returns true as soon as any capture listener asks to cancel, and false when none are
	 * registered.
	 */
	public static boolean hasCancelBeenRequested(){
		for (final IImageCaptureListener listener : m_ImgCaptureListeners) {
			if(listener.hasCancelBeenRequested()){
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Notifies all registered image capture listeners of the capture progress.
	 */
	public static void notifyImageCaptureListeners(final IImageCaptureListener.CaptureProgress progress){
		// The static list is iterated directly, so registering a listener from inside a callback
		// throws ConcurrentModificationException.
		for (final IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureProgress(progress);
		}
	}
	
	public static void notifyImageCaptureListeners(final IImageCaptureListener.CaptureProgress progress, final String msg){
		for (final IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureProgress(progress, msg);
		}
	}
	
	public static void notifyImageCaptureListeners(final LinkedList<CImage> imagesCaptured){
		for (final IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureCompleted(imagesCaptured);
		}
	}
	
	@Override
	public boolean isDidapiAvailable(){
		// Capture needs local setting 34 set to 1, a module that is not the viewer, and a loaded
		// DIDAPI wrapper, which another instance may have created.
		boolean captureEnabled=CLocalSettings.getIntVal(34)==1;
		if (this instanceof XRayViewerModule) {
			captureEnabled = false;
		}
		if(m_DidapiWrapper == null){
			captureEnabled = false;
		}
		return captureEnabled;
	}
	
	@Override
	public int applyImageReprocessing(String rawfilename, String processedfilename, short format){
		// m_DidapiWrapper must be non-null here. The code is returned unchanged, and any value
		// other than 1 is logged as a failure.
		int ret =m_DidapiWrapper.ReprocessImage(rawfilename, processedfilename, format);
		if(ret != 1) {
			RxLogWriter.LOG.info("Image reprocessing for file "+rawfilename+" failed with errorcode: "+ret);
		}
		return ret;
	}
	
	@Override
	public LinkedList<ImageParam> getParamsFromDidapi(){
		return DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
	}
	
	@Override
	public void registerImageLoadListener(final IImageLoadListener listener) {
		m_ImgLoadListeners.add(listener);
	}
	
	@Override
	public void removeImageLoadListener(final IImageLoadListener listener){
		m_ImgLoadListeners.remove(listener);
	}

	public void registerImageCaptureListener(IImageCaptureListener listener){
		m_ImgCaptureListeners.add(listener);
	}

}
