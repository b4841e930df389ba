package torrotor.module;
import java.awt.Cursor;
import java.util.HashMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxProgressMonitor;
import torrotor.compare.SuperimposeUI;
import torrotor.event.ImageChangeEvent;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.VoxelCubeUI;
import cyrerex.RomexisSplitPaneUI;
import cyrerex.WindowGlue;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;

/**
 * Host panel of the 3D imaging module. It switches the sub module cards (explorer, panoramic,
 * section/implant, TMJ, superimpose, surface scan, jaw tracking, surgery) and holds their licenses
 * while they are shown.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices,
        ICloudSteward, IModuleLifeCycle {
    public IImagingProxy m_ImagingProxy;
    public IRxApplication m_App;

    public VoxelCubeUI m_VoxelCubeUI;
    public PanoramicUI m_PanoramicUI;
    public SectionUI m_SectionUI;
    public TMJUI m_TMJUI;
    public SuperimposeUI m_CompareUI;
    public SurfaceScanUI m_SurfaceScanUI;
    public JawTrackingUI m_JawTrackingUI;
    public SurgeryUI m_SurgeryUI;

    private JPanel m_MainPanel;
    private MyCardLayout m_MainCardLayout;
    public ImageController m_ImageController;

    protected RendererPanelRT m_RendererPanel;
    protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    private Module3dFeatureQueryHelper m_featureQueryHelper;

    /**
     * Card indices start at 1. Index 0 is also accepted as the explorer in selectSubModule.
     */
    protected int m_ExplorerIndex = 0 + 1;
    protected int m_PanoramicIndex = 1 + 1;
    protected int m_SectionIndex = 2 + 1;
    protected int m_TMJIndex = 3 + 1;
    protected int m_CompareIndex = 4 + 1;
    protected int m_SurfaceScanIndex = 5 + 1;
    protected int m_JawTrackingIndex = 6 + 1;
    protected int m_SurgeryIndex = 7 + 1;
    /**
     * Maps a sub module index to its license feature code. An index with no entry needs no
     * license.
     */
    private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

    ActionController m_ActionController;
    private SurfaceController m_SurfaceController;

    private JPanel m_BlackModeBuffer;
    boolean m_CreateUIDone = false;
    public boolean m_SurfaceScanInitDone = false;
    public boolean m_JawTrackingInitDone = false;

    /**
     * Select the Sub Module specified with the underlying index of the card layout. The condition for success to
     * select the desired index is if the user has got permission for the underlying feature and the desired prerequisites
     * for submodule is available.</br>
     * The method does nothing if the desired sub module is already selected.
     *
     * @param subModuleIndex Index of the Panel to be shown.
     * @return true on success.
     * @see MyCardLayout
     */
    public boolean selectSubModule(int subModuleIndex) {
        assert getCurrentUI() != null;

        RxLogWriter.LOG.debug("Img3DModule:selectSubModule:" + subModuleIndex + ":called:" + getCurrentUI().getUIKey());
        // don't do anything if already selected
        boolean already = false;
        // Both 0 and 1 count as the explorer index.
        if ((subModuleIndex == 0 || subModuleIndex == 1) && getCurrentUI() == m_VoxelCubeUI) {
            already = true;
        }
        if (subModuleIndex == m_PanoramicIndex && getCurrentUI() == m_PanoramicUI) {
            already = true;
        }

        if (subModuleIndex == m_SectionIndex && getCurrentUI() == m_SectionUI) {
            already = true;
        }
        if (subModuleIndex == m_TMJIndex && getCurrentUI() == m_TMJUI) {
            already = true;
        }
        if (subModuleIndex == m_CompareIndex && getCurrentUI() == m_CompareUI) {
            already = true;
        }
        if (subModuleIndex == m_SurfaceScanIndex && getCurrentUI() == m_SurfaceScanUI) {
            already = true;
        }
        if (subModuleIndex == m_JawTrackingIndex && getCurrentUI() == m_JawTrackingUI) {
            already = true;
        }
        if (subModuleIndex == m_SurgeryIndex && getCurrentUI() == m_SurgeryUI) {
            already = true;
        }

        if (already) {
            RxLogWriter.LOG.debug("Img3DModule:selectSubModule:sub module already selected, do nothing.");
            // Returns false for a sub module that is already shown, the same as for a refused
            // change.
            return false;
        }

        // Leave tasks run before canChangeModule is asked, so they run even when the change is
        // then refused.
        runOnLeaveModuleTasks(getCurrentUI());
        if (!getCurrentUI().canChangeModule()) {
            return false;
		}
		// Store current view
		m_ImageController.storeCurrentView();
		// check data availabilities
		boolean has3dimage = m_ImageController.getCImage() != null;
		// True only when no 3D image is loaded and surface models are available. Surface scan is
		// the only sub module that accepts this case.
		boolean hasProImage = !has3dimage && m_SurfaceController.hasSurfaceModels();
		// Surgery readiness is computed up front because it also decides below whether the module
		// change event is fired synchronously. For surgery it is fired from the EDT task instead.
		boolean isReadyForSurgery = subModuleIndex == m_SurgeryIndex && m_featureQueryHelper.isSurgeryEnabled()
				&& has3dimage;

		final String previousUIKey = getCurrentUI().getUIKey();

		int previousIdx = getIndex(previousUIKey);

		// Acquire or release licenses if modules changed
		String subModule = null;
		if (m_MapIndexToFeatureCode.containsKey(subModuleIndex)) {
			int featureCode = m_MapIndexToFeatureCode.get(subModuleIndex);
			// Feature code 104 is never acquired here. Acquiring any other feature code releases
			// 104, so that code is held only while no other mapped feature is in use.
			boolean licenseAcquired = featureCode == 104 ? true : m_App.acquireLicensedFeature(featureCode);
			if (!licenseAcquired) {
				JOptionPane.showMessageDialog(this, ResApp.MSG_MAX_NUM_USERS_REACHED, ResApp.T_CANT_GET_LICENSE,
						JOptionPane.WARNING_MESSAGE);
				return false;
			} else {
				if (featureCode != 104) {
					m_App.releaseLicensedFeature(104);
				}
			}
		}
		// The previous sub module's license is released only after the new one was acquired and
		// only when the index really changes. Reselecting the same index keeps its license.
		if (subModuleIndex != previousIdx) {
			if (m_MapIndexToFeatureCode.containsKey(previousIdx)) {
				m_App.releaseLicensedFeature(m_MapIndexToFeatureCode.get(previousIdx));
			}
		}
		setCursor(WAIT_CURSOR);

		// && binds tighter than ||, so index 0 always shows the explorer card, while index 1 shows
		// it only when a 3D image is loaded.
		if (subModuleIndex == 0 || subModuleIndex == 1 && has3dimage) {
			enableExplorerButtons(true);
			enableImagingButtons(has3dimage, false);
			setCurrentUI(m_VoxelCubeUI);
			m_MainCardLayout.show(m_MainPanel, "E");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_EXPLORER";
		} else if (subModuleIndex == m_PanoramicIndex && m_featureQueryHelper.isPanoramicEnabled() && has3dimage) {
			if (m_PanoramicUI == null) {
				// The static split pane flag is true only while the new UI is built and added, and
				// is reset right after.
				RomexisSplitPaneUI.m_Black = true;
				m_PanoramicUI = new PanoramicUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_ActionController);
				addModuleChangeListener(m_PanoramicUI);
				m_ImageController.addImageChangeListener(m_PanoramicUI);
				if (isRenderingEnabled()) {
					m_PanoramicUI.addAnnotationListener(m_RendererPanel);
				}
				m_MainPanel.add(m_PanoramicUI, "P");
				RomexisSplitPaneUI.m_Black = false;
				// The new UI registers after the image was loaded, so it is handed an image change
				// event once to catch up with the current image.
				m_PanoramicUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}
			setCurrentUI(m_PanoramicUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "P");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_PANORAMIC";
		} else if (subModuleIndex == m_SectionIndex && m_featureQueryHelper.isSectionalEnabled() && has3dimage) {
			if (m_SectionUI == null) {
				initSectionUI();
			}
			setCurrentUI(m_SectionUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "C");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = m_featureQueryHelper.isImplantEnabled() ? "ResImg3D.L_IMPLANTS" : "ResImg3D.L_CROSS_SECTION";
		} else if (subModuleIndex == m_SectionIndex && m_featureQueryHelper.isImplantEnabled() && has3dimage) {
			if (m_SectionUI == null) {
				initSectionUI();
			}
			setCurrentUI(m_SectionUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "IMPL");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_IMPLANTS";
		} else if (subModuleIndex == m_TMJIndex && m_featureQueryHelper.isTMJEnabled() && has3dimage) {
			if (m_TMJUI == null) {
				RomexisSplitPaneUI.m_Black = true;
				m_TMJUI = new TMJUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController,
						m_ActionController);
				addModuleChangeListener(m_TMJUI);
				m_ImageController.addImageChangeListener(m_TMJUI);
				m_MainPanel.add(m_TMJUI, "T");
				RomexisSplitPaneUI.m_Black = false;
				m_TMJUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}
			setCurrentUI(m_TMJUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "T");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_TMJ";
		} else if (subModuleIndex == m_CompareIndex && m_featureQueryHelper.isCompareEnabled() && has3dimage) {
			if (m_CompareUI == null) {
				RomexisSplitPaneUI.m_Black = true;
				m_CompareUI = new SuperimposeUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_ActionController);
				addModuleChangeListener(m_CompareUI);
				m_ImageController.addImageChangeListener(m_CompareUI);
				m_MainPanel.add(m_CompareUI, "M");
				RomexisSplitPaneUI.m_Black = false;
				if (isRenderingEnabled()) {
					m_CompareUI.addAnnotationListener(m_RendererPanel);
				}
				m_CompareUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}
			setCurrentUI(m_CompareUI);
			enableImagingButtons(has3dimage, false);
			enableExplorerButtons(false);
			enableCompareButtons(true);
			m_MainCardLayout.show(m_MainPanel, "M");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			// When compare slot 1 has no image yet, the second volume is imported in the
			// background. The thread runs one priority below the caller, but never below 1: a
			// caller at 5 gives 4, a caller at 1 stays at 1. Any failure to start it is swallowed
			// and the compare card stays shown.
			if (!m_ImageController.imageAvailable(1)) {
				try {
					Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
						@Override
						public void run() {
							m_CompareUI.importVolume();
						}
					};
					thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, 1));
					thread.start();
				} catch (Throwable t) {

				}
			}
			subModule = "ResImg3D.L_SUPERIMPOSE";
		} else if (isReadyForSurgery) {
			// The surgery UI is built off the event thread because its construction reports
			// through a progress monitor. The card switch, setCurrentUI and the module change
			// event run later on the EDT, so this method returns true while the previous UI is
			// still current.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (m_SurgeryUI == null) {
						initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
					}
					SwingUtilities.invokeLater(() -> {
						enableExplorerButtons(false);
						enableImagingButtons(m_ImageController.imageAvailable(), false);
						enableSurgeryButtons(true);
						m_MainCardLayout.show(m_MainPanel, "SU");
						setCurrentUI(m_SurgeryUI);
						if (FadeBoxPanel.m_BlackMode) {
							m_BlackModeBuffer.setVisible(true);
						}
						fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
					});
				}
			});
			thread.start();
			subModule = "ResImg3D.L_SURGERY";
		} else if (subModuleIndex == m_SurfaceScanIndex && m_featureQueryHelper.isSurfaceScanEnabled()
				&& (has3dimage || hasProImage)) {
			if (!m_SurfaceScanInitDone) {
				initSurfaceScanPanel();
				m_ImageController.fireOpenSurfaceImageEvent();
			}
			setCurrentUI(m_SurfaceScanUI);
			enableExplorerButtons(false);
			enableImagingButtons(false, true);
			// Surface models exist but none is current, so the owner image of the first model
			// becomes the current one.
			if (m_SurfaceController.hasSurfaceModels() && m_SurfaceController.getCurrentScan() == null) {
				SurfaceModel firstSurfaceModel = (SurfaceModel) m_SurfaceController.getSurfaceModels().get(0);
				CImage firstCImage = firstSurfaceModel.getOwnerCImage();
				m_SurfaceController.setCImage(firstCImage);
				m_ImageController.fireOpenSurfaceImageEvent();
			}
			m_MainCardLayout.show(m_MainPanel, "S");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "ResImg3D.L_SURFACE";
		} else if (subModuleIndex == m_JawTrackingIndex && m_featureQueryHelper.isJawTrackingEnabled() && has3dimage) {
			if (!m_JawTrackingInitDone) {
				initJawTrackingPanel();
			}
			setCurrentUI(m_JawTrackingUI);
			enableExplorerButtons(false);
			enableImagingButtons(false, false);
			enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);
			m_MainCardLayout.show(m_MainPanel, "J");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}
			subModule = "Jaw Motion";
		} else {
			RxLogWriter.LOG.debug("Img3DModule:selectSubModule:no change to index:" + subModuleIndex + ":finished:"
					+ getCurrentUI().getUIKey() + ":" + m_MainCardLayout.getCurrentCard());
			// Leaving surface scan for a sub module that can't be shown with the loaded data
			// brings up the open-CBCT warning. The method then returns false with the surface scan
			// UI still current.
			if (previousIdx == m_SurfaceScanIndex && subModuleIndex != m_SurfaceScanIndex) {
				if (!has3dimage || !isReadyForSurgery) {
					JOptionPane.showMessageDialog(WindowGlue.getAlwaysOnTopFrame(), ResImg.MSG_OPEN_CBCT, ResImg.L_INVALID_DATA_TYPE,
							JOptionPane.WARNING_MESSAGE);
				}
			}
			setCursor(Cursor.getDefaultCursor());
			return false;
		}
		RxLogWriter.LOG.debug("Img3DModule:selectSubModule:" + subModuleIndex + ":finished:" + getCurrentUI().getUIKey() + ":"
				+ m_MainCardLayout.getCurrentCard());
		if (subModule != null) {
			UsageTrackingTools.sendPageView(subModule, true);
		}
		if (!isReadyForSurgery) {
			if (m_RendererPanel != null) {
				// The renderer's in-select flag stays set for about 100 ms after the change event.
				// A separate thread then clears it and updates the renderer.
				m_RendererPanel.m_InSelectSubModule = true;
			}
			fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
			showCurrentSubModuleOnSwingEDT();
			Thread waiter = new Thread(() -> {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				if (m_RendererPanel != null) {
					m_RendererPanel.m_InSelectSubModule = false;
					m_RendererPanel.update();
				}
			});
			waiter.start();
		}
		setCursor(Cursor.getDefaultCursor());
		return true;
	}
	/**
	 * Builds and registers the surgery UI and reports progress 0, 25, 45 and 80. It never reaches
	 * 100 here, so the caller owns the returned monitor. The popup delays are 0, so the monitor
	 * appears at once.
	 */
	public RxProgressMonitor initSurgeryUI(String progressMonObjectMessage) {
		RxProgressMonitor progressMonitor = new RxProgressMonitor(m_App.getMainFrame(), this, progressMonObjectMessage,
				ResImg.L_PLEASE_WAIT, 0, 100, false, false);
        m_SurgeryUI = new SurgeryUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController,
        		m_ActionController, m_ImagingProxy, m_App, progressMonitor);
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setProgress(0);
        progressMonitor.show();
        m_MainPanel.add(m_SurgeryUI, "SU");
        progressMonitor.setProgress(25);
        addModuleChangeListener(m_SurgeryUI);
        progressMonitor.setProgress(45);
        m_ImageController.addImageChangeListener(m_SurgeryUI);
        if (isRenderingEnabled()) {
            m_SurgeryUI.addAnnotationListener(m_RendererPanel);
        }
		m_SurgeryUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
		progressMonitor.setProgress(80);
		return progressMonitor;
	}

	/**
	 * This will return the index of the sub Module passed
	 *
	 * @param uiKey key of the UI
	 * @return sub module Index
	 */
	public int getIndex(String uiKey) {
        if (Constant3D.keyOfExplorer(uiKey))
            return m_ExplorerIndex;
        if (Constant3D.keyOfPanoramic(uiKey))
            return m_PanoramicIndex;
        if (Constant3D.keyOfCrossSec(uiKey))
            return m_SectionIndex;
        if (Constant3D.keyOfTMJ(uiKey))
            return m_TMJIndex;
        if (Constant3D.keyOfSuperimpose(uiKey))
            return m_CompareIndex;
        if (Constant3D.keyOfSurfaceScan(uiKey))
            return m_SurfaceScanIndex;
        if (Constant3D.keyOfJawTracking(uiKey))
            return m_JawTrackingIndex;
        if (Constant3D.keyOfSurgery(uiKey))
            return m_SurgeryIndex;
        // Unknown keys map to 1, which is the explorer index.
        return 1;
	}

	@Override
	public boolean createUIDone() {
		// Reports the flag kept in m_CreateUIDone.
		return m_CreateUIDone;
	}


}
