/*
 * Lets the user find and open patients through several routes: a recent or searched patient list,
 * the DICOM worklist, DICOM query/retrieve, search by image comments and dates, and cloud cases.
 * With the KEY_B_NEWLOOK property off, the full sub panels sit in a tab pane; with it on, a
 * FadeBoxPanel shows compact tiles built here, which copy their inputs into those same full
 * panels, run their queries and mirror the results into PatientListScrollPane lists. The shared
 * m_PatientList is replaced by findPatientList and refreshPatientList, edited by addPatientToLists
 * and setUser, and scanned by the click actions to resolve a clicked person ID. Slow work runs on
 * new threads guarded by volatile busy flags, with UI updates mostly posted back through
 * SwingUtilities.invokeLater.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import belsatec.cloud.ICloudTileOwner;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.types.PatientListElement;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableCloud;
import belsatec.uikit.RxTableModelCloud;
import belsatec.uikit.UITools;

import vallanix.module.FilesModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;

import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.UserEvent;

/**
 * Implementing ICloudTileOwner lets the cloud services call refreshCloudTile after
 * createCloudPanel registers this panel through addCloudTileOwner.
 */
public final class PatientPanel extends RxPanel implements ICloudTileOwner {

	/**
	 * Set only by addFadeBoxPanel from m_TablePanel, so in the tab layout it stays null and
	 * clearPatientLists and setPatient skip their list updates.
	 */
	public PatientListScrollPane m_PatientListScrollPane;
	public PatientSelectionPanel m_PatientSelectionPanel;
	private WorklistPanel m_WorklistPanel;
	private DicomQRPanel m_DicomQRPanel;
	private FindByImagePanel m_FindByImagePanel;
	private CloudManagementTabPanel m_CloudManagement;
	private JTabbedPane m_tabPane;
	private IBaseProxy m_BaseProxy;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private IPatientChangedListenerRegister m_PCLRegister;
	private IRxApplication m_App;
	/**
	 * Set from local setting 407 in the full constructor; it decides whether the cloud tab or tile
	 * and m_CloudManagement are created at all.
	 */
	private boolean m_CloudEnabled = false;
	/**
	 * The last patient handed to setPatient; getSelectedPatientListElement looks it up, and the
	 * inactivate popup closes the open patient when it is the one being inactivated.
	 */
	private CPatient m_CPatient;
	/**
	 * Created only in the standalone branch of addFadeBoxPanel, so the null check in setPatient
	 * matters everywhere else.
	 */
	private PseudoButtonPanel m_GoToSmileDesign;
	/**
	 * False when the general setting KEY_GN_AUTO_FIND_PATIENTS is 0; then refreshPatientList
	 * returns at once, the search tile gets a Find Patient button instead of Refresh, and no busy
	 * overlay is shown up front.
	 */
	private boolean m_AutoFind = true;

	/**
	 * Full constructor; both settings must be read before createUI, because createUI and the tile
	 * builders branch on m_CloudEnabled and m_AutoFind.
	 */
	public PatientPanel(IRxApplication app, IBaseProxy baseProxy, IResourceProxy resourceProxy, IImagingProxy imagingProxy, IDicomProxy dicomProxy, IFiles filesService, IPatientChangedListenerRegister pclRegister) {

		super(1, null);
		m_App = app;
		m_BaseProxy = baseProxy;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;
		m_DicomProxy = dicomProxy;
		m_PCLRegister = pclRegister;

		// The cloud features are on only when local setting 407 reads 1.
		if (CLocalSettings.getIntVal(407, 1, true) == 1) {
			m_CloudEnabled = true;
		}
		if (RxSettings.getGN(RxSettings.KEY_GN_AUTO_FIND_PATIENTS, 1) == 0) {
			m_AutoFind = false;
		}
		createUI(filesService);
	}

	/**
	 * Light constructor that builds only the PatientSelectionPanel; m_tabPane, the DICOM panels
	 * and the tiles stay null, so methods that use them, such as getHelpCode, setUser or
	 * setSelectedCard, need an instance made by the full constructor.
	 */
	public PatientPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy, IFiles filesService) {

		super(1, null);
		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;

		// Create PatientSelectionPanel for preselecting a patient and for adding a new patient

		m_PatientSelectionPanel = new PatientSelectionPanel(m_App, m_ResourceProxy, m_ImagingProxy, filesService);
	}

	/**
	 * Defines which help text is shown.
	 */
	public int getHelpCode() {

		// Default code, kept when no tab is selected (index -1, as in the tile layout where
		// nothing is added to the tab pane) or the selected tab has no listed title, such as the
		// cloud tab.
		int code = 100;
		int selected = m_tabPane.getSelectedIndex();

		// Titles are compared with the same localized labels used when the tabs were added, so
		// selecting the DICOM Q/R tab yields 130 and Find by Image yields 140.
		if (selected >= 0) {
			String title = m_tabPane.getTitleAt(selected);
			if (title.equals(ResResource.L_ALL_PATIENTS)) {
				code = 110;
			} else if (title.equals(ResResource.L_DICOM_WORKLIST)) {
				code = 120;
			} else if (title.equals(ResResource.L_DICOM_QR)) {
				code = 130;
			} else if (title.equals(ResResource.L_FIND_BY_IMAGE)) {
				code = 140;
			}
		}
		return code;
	}

	/**
	 * Does nothing unless both the scroll pane and the shared list exist; in the tab layout the
	 * scroll pane is null, so this call has no effect there.
	 */
	public void clearPatientLists() {
		if (m_PatientListScrollPane != null && m_PatientList != null) {
			m_PatientListScrollPane.clearPatientList();
			m_PatientList.clear();
		}
	}

	public void setPatient(CPatient cpatient) {
		// The patient is stored even when null, and a null patient then disables the go-to button
		// below.
		m_CPatient = cpatient;
		if (m_PatientListScrollPane != null && cpatient != null) {
			// Make sure adding of patient to the recent patient list is done before showing the patient
			if (m_PatientSelectionPanel.m_PatientOpening) {
				Thread waiter = new Thread(new Runnable() {
					@Override
					public void run() {
						do {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ie) {
							}
						} while (m_PatientSelectionPanel.m_PatientOpening);
						addPatientToLists(cpatient);
					}
				});
				waiter.start();
			} else {
				addPatientToLists(cpatient);
			}
		}
		// The go-to button is enabled only while a patient is set.
		if (m_GoToSmileDesign != null) {
			if (cpatient != null) {
				m_GoToSmileDesign.setEnabled(true);
			} else {
				m_GoToSmileDesign.setEnabled(false);
			}
		}
	}

	/**
	 * Adds or refreshes one patient in both the visible list and the shared m_PatientList; callers
	 * may be the EDT or the waiter thread from setPatient.
	 */
	private void addPatientToLists(final CPatient cpatient) {

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The insert into the scroll pane is retried inside the same posted task: each
				// exception waits 500 ms, and after the tenth failed attempt (i reaching 10) the
				// task gives up silently.
				int i = 0;
				// Retry a few times if the list is not ready yet
				while (true) {
					try {
						m_PatientListScrollPane.addPatient(cpatient);
					} catch (Exception ex) {
						try {
							Thread.sleep(500);
						} catch (Exception exx) {
						}
						if (++i < 10) {
							continue;
						}
					}
					return;
				}
			}
		});
		// The shared list is updated on the calling thread, not inside the posted task, so it may
		// change before the scroll pane does.
		boolean found = false;

		if (m_PatientList != null) {
			for (int i = 0; i < m_PatientList.size(); i++) {
				CPatient pat = m_PatientList.get(i);
				// Matching is by person ID: a different object with the same ID replaces the
				// stored one in place, the same object is left as is, and an unknown ID is
				// appended at the end.
				if (pat.getPersonID() == cpatient.getPersonID()) {
					if (cpatient != pat) {
						m_PatientList.set(i, cpatient);
					}
					found = true;
					break;
				}
			}
			if (found == false) {
				m_PatientList.add(cpatient);
			}
		}
	}

	/**
	 * Pushes the new user into the sub panels first, then applies list and permission rules; null
	 * means the user logged out.
	 */
	public void setUser(CUser cuser) {

		CUser oldUser = m_PatientSelectionPanel.getUser();
		m_PatientSelectionPanel.setUser(cuser);
		m_DicomQRPanel.setUser(cuser);
		m_FindByImagePanel.setUser(cuser);
		// Tile layout: a login triggers a reload of the recently opened list.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			if (cuser != null) {
				// A user change while the panel is already on screen reloads at once; a first
				// login, or one made while hidden, waits on a background thread instead.
				if (oldUser != null && isShowing()) {
					refreshPatientList(m_PatientListScrollPane);
				} else {
					Thread refresher = new Thread(new Runnable() {
						@Override
						public void run() {
							RxLogWriter.LOG.debug("PatientPanel:setUser:refresh due to user set:" + isShowing());
							// Waiting until no refresh is running and the panel is showing matters
							// because refreshPatientList drops calls made while m_RefreshRunning
							// is set; the reload is then posted to the EDT.
							if (m_RefreshRunning || isShowing() == false) {
								do {
									try {
										Thread.sleep(100);
									} catch (InterruptedException ex) {
									}
								} while (m_RefreshRunning || isShowing() == false);
							}
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									refreshPatientList(m_PatientListScrollPane);
								}
							});
						}
					});
					refresher.start();
				}
			} else {
				// On logout the shared list is emptied, or created empty if it never existed, so
				// later lookups by person ID find nothing.
				if (m_PatientList != null) {
					m_PatientList.clear();
				} else {
					m_PatientList = new ArrayList<CPatient>();
				}
				if (m_PatientListScrollPane != null) {
					m_PatientListScrollPane.clearPatientList();
				}
			}

			// Users lacking permission 54 get an empty list right away, even if a reload was just
			// started above.
			if (cuser != null && cuser.hasPermission(54) == false) {
				if (m_PatientList != null) {
					m_PatientList.clear();
				} else {
					m_PatientList = new ArrayList<CPatient>();
				}
				if (m_PatientListScrollPane != null) {
					m_PatientListScrollPane.clearPatientList();
				}
			}
			// In the tile layout the Add Patient button is both disabled and hidden without
			// permission 57; the tab layout below only disables it.
			if (m_AddPatient != null && cuser != null) {
				if (cuser.hasPermission(57)) {
					m_AddPatient.setEnabled(true);
					m_AddPatient.setVisible(true);
				} else {
					m_AddPatient.setEnabled(false);
					m_AddPatient.setVisible(false);
				}
			}
		} else {
			if (cuser != null) {

				if (m_AddPatient != null) {
					if (cuser.hasPermission(57)) {
						m_AddPatient.setEnabled(true);
					} else {
						m_AddPatient.setEnabled(false);
					}
				}

				// The worklist and Q/R tabs exist only when full DICOM is licensed, so their
				// permission checks (150 and 152) run only then; indexOfComponent finds them by
				// component, not by position.
				if (m_FullDICOM) {
					if (cuser.hasPermission(150)) {
						m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_WorklistPanel), true);
					} else {
						m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_WorklistPanel), false);
					}
				}
				if (m_FullDICOM) {
					if (cuser.hasPermission(152)) {
						m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_DicomQRPanel), true);
					} else {
						m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_DicomQRPanel), false);
					}
				}
				// Find by Image needs either permission 54 or 151.
				if (cuser.hasPermission(54) || cuser.hasPermission(151)) {
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_FindByImagePanel), true);
				} else {
					m_tabPane.setEnabledAt(m_tabPane.indexOfComponent(m_FindByImagePanel), false);
				}
				// With cloud on, a login moves the selection to the first tab; going to index 0
				// never starts the cloud connection thread, which runs only when the last tab is
				// selected.
				if (m_CloudEnabled) {
					m_tabPane.setSelectedIndex(0);
				}

			}
		}

	}

	public void setSelected() {
	}

	/**
	 * Requires a selected tab: with an empty tab pane getSelectedComponent returns null and this
	 * throws.
	 */
	protected Class getSelectedTabCLass() {
		return m_tabPane.getSelectedComponent().getClass();
	}

	/**
	 * Set by createUI from licensed feature 108; controls whether the worklist and Q/R tabs or
	 * tiles are built.
	 */
	boolean m_FullDICOM = false;

	/**
	 * The tile container of the new layout; null in the tab layout, so setSelectedCard works only
	 * in the new layout.
	 */
	FadeBoxPanel njuupanel;

	/**
	 * Shared patient list that the default search action, the find-by-image action and
	 * addPatientToLists use to resolve person IDs; it is also handed to PatientSelectionPanel and
	 * its table.
	 */
	AbstractList<CPatient> m_PatientList;
	JTextField m_Search;

	/**
	 * Builds every full sub panel in both layouts, because the tiles of the new layout forward
	 * their inputs to these panels and reuse their query and open logic.
	 */
	private void createUI(IFiles filesService) {
		// Create PatientSelectionPanel for preselecting a patient and for adding a new patient
		m_PatientSelectionPanel = new PatientSelectionPanel(m_App, m_ResourceProxy, m_ImagingProxy, filesService);
		JPanel panelSelection = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_PatientSelectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_tabPane = new JTabbedPane();
		// Tab order in the classic layout is all patients, worklist, Q/R, find by image, cloud;
		// the cloud tab being last is what the change listener relies on.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			m_tabPane.add(m_PatientSelectionPanel, ResResource.L_ALL_PATIENTS);
		}
		m_WorklistPanel = new WorklistPanel(m_App, m_BaseProxy, m_ImagingProxy, m_DicomProxy);
		m_FullDICOM = m_App.isFeatureLicensed(108);
		if (m_FullDICOM) {
			if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
				m_tabPane.add(m_WorklistPanel, ResResource.L_DICOM_WORKLIST);
			} else {
				// In the tile layout the worklist panel is never added as a tab, so it is
				// initialized here directly with false.
				m_WorklistPanel.init(false);
			}
		}

		// The Q/R panel receives the selection panel so that retrieved patients can be opened
		// through it.
		m_DicomQRPanel = new DicomQRPanel(m_App, m_BaseProxy, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, m_PCLRegister, m_PatientSelectionPanel);
		if (m_FullDICOM) {
			if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
				m_tabPane.add(m_DicomQRPanel, ResResource.L_DICOM_QR);
			}
		}

		m_FindByImagePanel = new FindByImagePanel(m_App, m_ResourceProxy, m_ImagingProxy, filesService);
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			m_tabPane.add(m_FindByImagePanel, ResResource.L_FIND_BY_IMAGE);
		}

		if (m_CloudEnabled) {
			// Passing this panel lets the cloud management tab call back into it.
			m_CloudManagement = new CloudManagementTabPanel(m_App, m_ImagingProxy, this);
			if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
				m_tabPane.add(m_CloudManagement, ResResource.L_CLOUD_MANAGEMENT);
			}
		}

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			m_tabPane.setEnabledAt(0, true);
		}
		m_tabPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			// Selecting the last tab while cloud is on starts a thread that opens the cloud
			// connections; the last index is read at event time and reused in the thread.
			m_tabPane.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent ce) {
					int index = m_tabPane.getSelectedIndex();
					int last = m_tabPane.getTabCount() - 1;
					if (m_CloudEnabled && m_CloudManagement != null && index == last) {

						Thread openCloudTabThread = new Thread(new Runnable() {
							@Override
							public void run() {
								boolean cloudConnectionOk = m_App.getCloudServices().initCloudConnections(true);
								if (cloudConnectionOk == false) {
									// cancelled cloud open by service or user: Move selection away from cloud mgnt
									if (m_tabPane.getSelectedIndex() == last) {
										m_tabPane.setSelectedIndex(0);
									}
								}
							}
						});

						// Switching to Cloud tab starts new thread which initializes Cloud connections
						// Allow cloud open only if cloud connections are successfully initialized.
						openCloudTabThread.start();

					}
				}

			});
		}
		panelSelection.setAlignmentX(0);
		panelSelection.add(m_tabPane);
		// In the tile layout panelSelection is not added; the FadeBoxPanel takes its place.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			add(panelSelection);
		} else {
			addFadeBoxPanel();
		}
	}

	/**
	 * Builds the tile layout: compos holds the compact tiles, full_compos the full panels shown
	 * for each tile, and titles, helps and icons follow the same index order. One of three
	 * variants is chosen: standalone smile design, full DICOM, or basic search with find by image.
	 */
	private void addFadeBoxPanel() {
		// NJUU PANEL: Make one panel with both search functions.

		Dimension maindim = m_App.getMainFrame().getSize();
		int topmargin = 200;
		int bottommargin = 40;
		int rightmargin = 40;
		int leftmargin = 40;
		int innermargin = 40;

		// Estimated width of one of three tile columns after the outer and inner margins; for a
		// 1280 pixel wide frame, (1280 - 1 - 40 - 40 - 80) / 3 = 373.
		int xwidth_estim = (maindim.width - 1 - leftmargin - rightmargin - 2 * innermargin) / 3;
		int yheight_estim = maindim.height - 30 - topmargin - bottommargin;

		// The search tile is built first so that its scroll pane becomes m_PatientListScrollPane
		// before any other tile exists.
		m_TablePanel = createSearchPanel(m_PatientSelectionPanel);
		m_PatientListScrollPane = m_TablePanel.m_PatientListScrollPane;

		JPanel cloud = null;
		if (m_CloudEnabled) {
			cloud = createCloudPanel(xwidth_estim);
			cloud.setOpaque(false);
		}
		JPanel findbyimage = createFindByImagePanel(xwidth_estim);

		if (UITools.isSmileDesignStandalone()) {

			// The IFiles provider is cast to FilesModule so its general, comments and photo
			// components can be reused as tiles.
			FilesModule files = (FilesModule) m_App.getServiceProvider(IFiles.class);

			JPanel next_steps = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			next_steps.setOpaque(false);

			// Handles the next-step button; only an event ID of 1 switches to the module behind
			// ISmileDesignServices, other IDs are just logged.
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					RxLogWriter.LOG.debug("CLICKID:" + ae.getID());
					if (ae.getID() == 1) {
						ISmileDesignServices m_SmileServices = m_App.getServiceProvider(ISmileDesignServices.class);
						m_App.selectModule((IRxModule) m_SmileServices, false);
					}
				}
			};
			JPanel twod_panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			twod_panel.setOpaque(false);
			JLabel twod_label = new JLabel("  " + ResResource.L_START_SMILEDESIGN);
			twod_label.setFont(twod_label.getFont().deriveFont(Font.PLAIN, 18));
			twod_label.setForeground(FadeBoxPanel.m_TextColor);
			twod_panel.add(Box.createVerticalStrut(10));
			twod_panel.add(twod_label);
			ImageIcon smile = ResApp.loadIcon("smiledesign_100_tr_dark.png");
			// Outside black mode the negative of the icon is used.
			if (!FadeBoxPanel.m_BlackMode) {
				smile = UITools.getNegative(smile);
			}
			ImageIcon[] icons = UITools.createButtonGraphics(smile);
			m_GoToSmileDesign = new PseudoButtonPanel(null, 1, action, icons[0], twod_panel);
			m_GoToSmileDesign.m_TitleLabel = twod_label;
			// Stays disabled until setPatient receives a patient.
			m_GoToSmileDesign.setEnabled(false);
			next_steps.add(m_GoToSmileDesign);
			int scroll_height = (int) m_GoToSmileDesign.getPreferredSize().getHeight();
			m_GoToSmileDesign.setMaximumSize(new Dimension(9999, scroll_height));
			// Five tiles in this variant, with no full panels and no maximizing; the titles, helps
			// and icons arrays below list them in the same order.
			JComponent[] compos = { m_TablePanel, files.getGeneralCompo(), files.getCommentsCompo(), files.getPatientPhotoCompo(), next_steps };
			JComponent[] full_compos = { null, null, null, null, null };
			PatientsAnimatedPanel logo = new PatientsAnimatedPanel(1);
			njuupanel = new FadeBoxPanel(m_App, ResResource.L_PATIENT_RELATED_TASKS, compos, full_compos, logo, null);
			njuupanel.comps = new int[] { 1, 12, 12 };
			njuupanel.can_maximize = new boolean[] { false, false, false, false, false };
			njuupanel.titles = new String[] { ResResource.L_SEARCH_OR_ADD_PATIENTS, ResImg.L_PATIENT_INFO, ResResource.L_REG_COMMENTS, ResResource.L_PATIENT_PHOTO, ResResource.L_NEXT_STEPS };
			njuupanel.helps = new String[] { ResResource.T_SEARCH_PATIENTS, ResResource.T_PATIENTS_PERSONAL_INFORMATION, ResResource.T_PATIENTS_COMMENTS, ResResource.T_PATIENTS_ID_PHOTO,
					ResResource.T_CHOOSE_NEXT_STEP };
			njuupanel.icons = new ImageIcon[] { ResResource.loadIcon("patient_search.png"), ResResource.loadIcon("patient_info.png"), ResResource.loadIcon("patient_comment.png"),
					ResApp.loadIcon("no_photo.png"), ResResource.loadIcon("next_steps.png") };
			// Hands the tile panel to the files module.
			files.setFadePanel(njuupanel, 3, 5);
		} else if (m_FullDICOM) {
			JPanel dicomworklist = createDICOMWorklistPanel(xwidth_estim);
			JPanel dicomqr = createDICOMQRPanel(xwidth_estim);
			// Full DICOM variant: search, worklist, Q/R and find by image tiles, plus the cloud
			// tile at index 4 when cloud is on; full_compos lists the matching full panels in the
			// same order.
			JComponent[] compos = m_CloudEnabled
					? new JComponent[] { m_TablePanel, dicomworklist, dicomqr, findbyimage, cloud }
					: new JComponent[] { m_TablePanel, dicomworklist, dicomqr, findbyimage };
			JComponent[] full_compos = m_CloudEnabled
					? new JComponent[] { m_PatientSelectionPanel, m_WorklistPanel, m_DicomQRPanel, m_FindByImagePanel, m_CloudManagement }
					: new JComponent[] { m_PatientSelectionPanel, m_WorklistPanel, m_DicomQRPanel, m_FindByImagePanel };

			PatientsAnimatedPanel logo = new PatientsAnimatedPanel(1);
			JPanel buttonski = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			buttonski.setOpaque(false);
			// Cloud case buttons call into m_CloudManagement, which exists only when cloud is on;
			// button_panels is passed to the FadeBoxPanel only in that case as well.
			AbstractAction createNewCloudCase = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					RxLogWriter.LOG.debug("createNewCloudCase clicked");
					m_CloudManagement.createNewCase();
				}
			};
			PseudoButtonPanel bu1 = new PseudoButtonPanel(null, BoxLayout.X_AXIS, createNewCloudCase, ResImg.loadIcon("i_cloud_export.png"), ResImg.L_TB_H_CLOUD_EXPORT,
					ResBase.MSG_CREATE_NEW_CLOUD_CASE, false);
			// Giving the buttons to the cloud management tab lets it change their state from its
			// side.
			if (m_CloudEnabled && m_CloudManagement != null) {
				m_CloudManagement.setCreateCaseBtn(bu1);
			}
			buttonski.add(Box.createHorizontalStrut(8));
			buttonski.add(bu1);
			AbstractAction replyToExistingCase = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					RxLogWriter.LOG.debug("replyToExistingCase clicked");
					m_CloudManagement.replyToSelectedCase();
				}
			};
			PseudoButtonPanel bu2 = new PseudoButtonPanel(null, BoxLayout.X_AXIS, replyToExistingCase, ResImg.loadIcon("i_cloud_export.png"), ResBase.L_REPLY_TO_CASE,
					ResBase.MSG_REPLY_TO_CLOUD_CASE, false);
			if (m_CloudEnabled && m_CloudManagement != null) {
				m_CloudManagement.setReplyCaseBtn(bu2);
			}
			buttonski.add(Box.createHorizontalStrut(8));
			buttonski.add(bu2);

			// The button row sits at index 4, the position of the cloud tile in this variant.
			JPanel[] button_panels = { null, null, null, null, buttonski };
			if (m_CloudEnabled) {
				njuupanel = new FadeBoxPanel(ResResource.L_PATIENT_RELATED_TASKS, compos, full_compos, logo, button_panels);
			} else {
				njuupanel = new FadeBoxPanel(ResResource.L_PATIENT_RELATED_TASKS, compos, full_compos, logo);
			}

			// The layout counts differ with and without the cloud tile.
			njuupanel.comps = m_CloudEnabled ? new int[] { 1, 2, 2 } : new int[] { 1, 2, 1 };
			njuupanel.titles = new String[] { ResResource.L_SEARCH_PATIENTS, ResResource.L_DICOM_WORKLIST, ResResource.L_DICOM_QR, ResResource.L_FIND_BY_IMAGE, ResResource.L_CLOUD_MANAGEMENT };
			njuupanel.helps = new String[] { ResResource.T_SEARCH_PATIENTS, ResResource.T_DICOM_WORKLIST, ResResource.T_DICOM_QR, ResResource.T_FIND_BY_IMAGE, ResResource.T_CLOUD_MANAGEMENT };
			njuupanel.icons = new ImageIcon[] { ResResource.loadIcon("patient_search.png"), ResResource.loadIcon("dicom_worklist.png"), ResResource.loadIcon("dicom_worklist.png"), ResResource.loadIcon("find_by_image.png"), ResResource.loadIcon("cloud_management.png") };
		} else {
			// Basic variant without full DICOM: search, find by image and, when cloud is on, the
			// cloud tile at index 2, which is where its button row goes.
			JComponent[] compos = m_CloudEnabled ? new JComponent[] { m_TablePanel, findbyimage, cloud }
					: new JComponent[] { m_TablePanel, findbyimage };
			JComponent[] full_compos = m_CloudEnabled
					? new JComponent[] { m_PatientSelectionPanel, m_FindByImagePanel, m_CloudManagement }
					: new JComponent[] { m_PatientSelectionPanel, m_FindByImagePanel };
			PatientsAnimatedPanel logo = new PatientsAnimatedPanel(1);
			JPanel buttonski = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			buttonski.setOpaque(false);
			AbstractAction createNewCloudCase = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					RxLogWriter.LOG.debug("createNewCloudCase clicked");
					m_CloudManagement.createNewCase();
				}
			};
			PseudoButtonPanel bu1 = new PseudoButtonPanel(null, BoxLayout.X_AXIS, createNewCloudCase, ResImg.loadIcon("i_cloud_export.png"), ResImg.L_TB_H_CLOUD_EXPORT,
					ResBase.MSG_CREATE_NEW_CLOUD_CASE, false);
			if (m_CloudEnabled && m_CloudManagement != null) {
				m_CloudManagement.setCreateCaseBtn(bu1);
			}
			buttonski.add(Box.createHorizontalStrut(8));
			buttonski.add(bu1);
			AbstractAction replyToExistingCase = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					RxLogWriter.LOG.debug("replyToExistingCase clicked");
					m_CloudManagement.replyToSelectedCase();
				}
			};
			PseudoButtonPanel bu2 = new PseudoButtonPanel(null, BoxLayout.X_AXIS, replyToExistingCase, ResImg.loadIcon("i_cloud_export.png"), ResBase.L_REPLY_TO_CASE,
					ResBase.MSG_REPLY_TO_CLOUD_CASE, false);
			if (m_CloudEnabled && m_CloudManagement != null) {
				m_CloudManagement.setReplyCaseBtn(bu2);
			}
			buttonski.add(Box.createHorizontalStrut(8));
			buttonski.add(bu2);

			JPanel[] button_panels = { null, null, buttonski };
			if (m_CloudEnabled) {
				njuupanel = new FadeBoxPanel(ResResource.L_PATIENT_RELATED_TASKS, compos, full_compos, logo, button_panels);
			} else {
				njuupanel = new FadeBoxPanel(ResResource.L_PATIENT_RELATED_TASKS, compos, full_compos, logo);
			}
			njuupanel.comps = m_CloudEnabled ? new int[] { 1, 1, 1 } : new int[] { 1, 1 };
			njuupanel.titles = new String[] { ResResource.L_SEARCH_PATIENTS, ResResource.L_FIND_BY_IMAGE, ResResource.L_CLOUD_MANAGEMENT };
			njuupanel.helps = new String[] { ResResource.T_SEARCH_PATIENTS, ResResource.T_FIND_BY_IMAGE, ResResource.T_CLOUD_MANAGEMENT };
			njuupanel.icons = new ImageIcon[] { ResResource.loadIcon("patient_search.png"), ResResource.loadIcon("find_by_image.png"), ResResource.loadIcon("cloud_management.png") };
		}
		// Shared finishing steps for all three variants; visibility is set again on a later EDT
		// turn.
		njuupanel.m_IsPatientPanel = true;
		m_TablePanel.setOpaque(false);
		add(njuupanel);
		njuupanel.setVisible(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				njuupanel.setVisible(true);
				Thread loader = new Thread(new Runnable() {
					@Override
					public void run() {
					}
				});
				loader.start();
			}
		});
	}



	/**
	 * Maximizes one tile by index; works only in the tile layout, where njuupanel exists.
	 */
	public void setSelectedCard(int index) {
		njuupanel.maximizeComponent(index);
	}


	/**
	 * Tile size modes for mini, tile and maximized views.
	 */
	public interface IStretchableModePanel {
		public static final int MODE_MINI = 1;
		public static final int MODE_TILE = 2;
		public static final int MODE_MAX = 3;
		public void setMode(int mode);
	}

	/**
	 * Holds the parts of a search tile so other methods can reach its list, search text and Add
	 * Patient button; setMode does nothing here.
	 */
	public class SearchPanel extends JPanel implements IStretchableModePanel {

		public RxTable m_PatientTable;
		public PatientListScrollPane m_PatientListScrollPane;
		public JButton m_AddPatientButton;
		public JTextField m_SearchText;

		@Override
		public void setMode(int mode) {
		}
	}

	/**
	 * Replaced in addFadeBoxPanel; findPatientList reads its m_SearchText, so it needs the tile
	 * layout's search tile in place.
	 */
	SearchPanel m_TablePanel = new SearchPanel();


	/**
	 * Filled by createCloudPanel, which adds the cloud case list to it.
	 */
	SearchPanel m_CloudPanel = new SearchPanel();

	PatientListScrollPane m_WorklistPatientList;
	PatientListScrollPane m_QRPatientList;
	JButton m_AddPatient;
	JButton m_FindPatient;
	/**
	 * Set on the EDT when a Q/R retrieve starts and cleared by the retrieve thread; while set,
	 * further retrieve clicks are ignored.
	 */
	volatile boolean m_QRRunning;

	/**
	 * Worklist tile: the AE title, modality and date range typed here are copied into the
	 * WorklistPanel's own controls, its query runs, and the resulting entries are mirrored into
	 * m_WorklistPatientList.
	 */
	private JPanel createDICOMWorklistPanel(int width) {

		JPanel worklistPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		worklistPanel.setOpaque(false);
		JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel.setOpaque(false);
		Border outer = BorderFactory.createEmptyBorder(5,5,5,5);
		findpanel.setBorder(BorderFactory.createCompoundBorder(outer,
				RoundedBorder.createRoundedBorder(16, 6f, Color.WHITE, null)));

		JPanel findpanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel2.setBackground(Color.WHITE);

		// Draws a gray hint at (4, 16) while the field is empty; the hint is painting only and
		// never becomes field text.
		final JTextField m_FindBySearch = new JTextField("",20) {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (getText().length() == 0) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
					g.setColor(Color.GRAY);
					g.drawString(ResResource.L_SCHEDULED_AE_TITLE, 4,16);
				}
			}
		};

		// Get local setting for DICOM Worklist search
		m_App.getLocalSettings();
		// Setting 405 is read with the workstation's default client AE title as second argument,
		// and a non-empty result prefills the field.
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
		m_App.getLocalSettings();
		String scheduledAeTitle = CLocalSettings.getStringVal(405, clientAeTitle);
		if (scheduledAeTitle != null && scheduledAeTitle.length() > 0) m_FindBySearch.setText(scheduledAeTitle);

		// Leaving the field stores its text back into setting 405 for this workstation, with the
		// current user as updater; any failure is only logged, and the field keeps its text.
		m_FindBySearch.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent fe) {
				RxLogWriter.LOG.debug("PatientPanel:ScheduledAeField:focusLost:update local setting");
				// Save scheduled AE title into local setting
				LocalSetting newSetting = new LocalSetting();
				newSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
				newSetting.setStringValue(m_FindBySearch.getText());
				try {
					DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 405, m_App.getClientWorkstation().getDeviceID(), newSetting);
				} catch (Throwable e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			@Override
			public void focusGained(FocusEvent fe) {
			}
		});

		int currentYear = RxTimeTools.getCurrentYear();
		// Both date pickers cover 1900 to the current year and start at today's date further down.
		final DateComboBox m_DateFromCombo = new DateComboBox(1900, currentYear, true);
		m_DateFromCombo.setOpaque(false);
		final DateComboBox m_DateToCombo = new DateComboBox(1900, currentYear, true);
		m_DateToCombo.setOpaque(false);
		Dimension dcbd = m_DateFromCombo.getPreferredSize();
		dcbd.height += 4;
		m_DateFromCombo.setMaximumSize(dcbd);
		m_DateToCombo.setMaximumSize(dcbd);

		String [] modalities = DcmConstants.QUERY_MODALITIES;
		// Only the selected index is passed to the worklist panel's modality combo, so both combos
		// have to list the modalities in the same order.
		final JComboBox cb = new JComboBox<String>(modalities);
		Dimension cbs = cb.getPreferredSize();
		cbs.width = cbs.width;
		cb.setMinimumSize(cbs);
		cb.setMaximumSize(cbs);
		cb.setPreferredSize(cbs);
		cb.setSize(cbs);



		// Click on a worklist result: the CWorklistEntry is read from a client property of the
		// clicked panel and located by identity in the worklist panel's list to get its row.
		AbstractAction action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent ae) {

				CWorklistEntry wl = (CWorklistEntry) ((JPanel)ae.getSource()).getClientProperty("Romexis.PatientWorklist");

				if (wl != null)
					RxLogWriter.LOG.debug("PatientPanel:Worklist:clicked patient worklist1:" + wl.getAccessionNumber() + ":" + wl.getModality());
				if (wl != null) {
					int row = 0;
					for (CWorklistEntry we : m_WorklistPanel.m_Worklist) {
						if (we == wl) {
							RxLogWriter.LOG.debug("PatientPanel:Worklist:clicked patient worklist2:" + we.getAccessionNumber() + ":" + we.getModality());
							m_App.showBusyAnim(true);
							// The row is selected in the full worklist table first, and only then
							// does onSelectWorklistEntry run on a new thread.
							m_WorklistPanel.m_WorklistTable.setRowSelectionInterval(row, row);
							Thread opener = new Thread(new Runnable() {
								@Override
								public void run() {
									m_WorklistPanel.onSelectWorklistEntry();
								}
							});
							opener.start();
							break;
						}
						row++;
					}
				} else {
					RxLogWriter.LOG.debug("PatientPanel:Worklist:clicked patient not found in list:" + ae.getID());
				}
			}
		};
		m_WorklistPatientList = new PatientListScrollPane(m_App, m_ResourceProxy, action, ResResource.L_RESULTS, null);

		// Query action used by both the Enter key and the Find button; the query itself runs
		// synchronously on the EDT between the wait and default cursors.
		AbstractAction makeQueryAction = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_WorklistPanel.m_StartDateFromCombo.setDateInt(m_DateFromCombo.getDateInt());
				m_WorklistPanel.m_StartDateToCombo.setDateInt(m_DateToCombo.getDateInt());
				m_WorklistPanel.m_ModalityCombo.setSelectedIndex(cb.getSelectedIndex());
				m_WorklistPanel.m_ScheduledAeField.setText(m_FindBySearch.getText());
				m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				m_WorklistPanel.onMakeWorklistQuery();
				m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				ArrayList<CPatient> persus = new ArrayList<CPatient>();
				ArrayList<Integer> dates = new ArrayList<Integer>();
				ArrayList<CWorklistEntry> wls = new ArrayList<CWorklistEntry>();

				if (m_WorklistPanel.m_Worklist != null){
					// Each result gets a copy of its patient with a negative synthetic ID, -1, -2,
					// -3 for three entries, so the same patient can appear once per scheduled
					// entry without clashing with real IDs.
					int ids = -1;
					for (CWorklistEntry we : m_WorklistPanel.m_Worklist) {
						CPatient pat = we.getCPatient();
						int d = we.getStartDate();

						String str = we.getRequestedProcedureDescription();
						if (str == null) str = we.getScheduledProcedureStepDescription();

						Person cp = new Person(pat.getPerson());
						cp.setPersonID(ids);
						CPatient copy = new CPatient(cp, pat.getAttributes(), pat.getAddresses());
						// The accession number and the entry description travel as patient
						// attributes so the result list can show them.
						copy.setAttrib(CPerson.AT_WORKLIST_AE, we.getAccessionNumber());
						copy.setAttrib(CPerson.AT_WORKLIST_DESCRIPTION, we.getDescription());

						persus.add(copy);
						dates.add(new Integer(d));
						wls.add(we);
						ids--;
					}
				}

				// wls is passed alongside, in the same order as persus and dates.
				m_WorklistPatientList.setPatientList(persus, dates, null, wls);
				m_WorklistPatientList.sortPatients();
				m_WorklistPatientList.setTitle(ResResource.L_RESULTS+" ("+persus.size()+")");
			}
		};

		m_FindBySearch.addActionListener(makeQueryAction);


		// The field keeps its preferred size while its white container may stretch up to 9999
		// pixels wide.
		Dimension dim = m_FindBySearch.getPreferredSize();
		dim.width = 9999;
		m_FindBySearch.setMaximumSize(m_FindBySearch.getPreferredSize());
		findpanel2.setMaximumSize(dim);
		m_FindBySearch.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
		m_FindBySearch.setFont(m_FindBySearch.getFont().deriveFont(14f));
		findpanel2.add(m_FindBySearch);
		findpanel2.add(Box.createHorizontalGlue());
		findpanel2.add(cb);
		String labels[] = { ResResource.L_FROM, ResResource.L_TO };
		JComponent [] fields = { m_DateFromCombo, m_DateToCombo };
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		m_DateFromCombo.setDateInt(dateTime.m_Date);
		m_DateToCombo.setDateInt(dateTime.m_Date);
		findpanel2.add(new JLabel(ResResource.L_FROM));
		findpanel2.add(m_DateFromCombo);
		// In small X mode the To picker is not shown, yet it still holds today's date and is still
		// copied into the query.
		if (UITools.isInSmallXMode() == false) {
			findpanel2.add(new JLabel(ResResource.L_TO));
			findpanel2.add(m_DateToCombo);
		}

		JButton find = new JButton(RxText.L_FIND);
		UsageTrackingTools.register(find, "RxText.L_FIND");
		find.addActionListener(makeQueryAction);
		findpanel2.add(find);

		findpanel.add(findpanel2);

		worklistPanel.add(findpanel);
		worklistPanel.add(Box.createVerticalStrut(8));
		worklistPanel.add(m_WorklistPatientList);
		worklistPanel.add(Box.createVerticalGlue());
		return worklistPanel;
	}

	/**
	 * Q/R tile: person ID and last name fields are wired into the DicomQRPanel as its external
	 * fields, its query runs on a thread, and the results fill m_QRPatientList.
	 */
	private JPanel createDICOMQRPanel(int width) {

		JPanel qrPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		qrPanel.setOpaque(false);
		JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel.setOpaque(false);
		Border outer = BorderFactory.createEmptyBorder(5,5,5,5);
		findpanel.setBorder(BorderFactory.createCompoundBorder(outer,
				RoundedBorder.createRoundedBorder(16, 6f, Color.WHITE, null)));

		final JPanel findpanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel2.setBackground(Color.WHITE);
		JTextField m_QRIDSearch = new JTextField("",20) {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (getText().length() == 0) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
					g.setColor(Color.GRAY);
					g.drawString(ResResource.L_PERSON_ID, 4,16);
				}
			}
		};

		JPanel findpanel3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel3.setOpaque(false);
		outer = BorderFactory.createEmptyBorder(5,5,5,5);
		findpanel3.setBorder(BorderFactory.createCompoundBorder(outer,
				RoundedBorder.createRoundedBorder(16, 6f, Color.WHITE, null)));

		final JPanel findpanel32 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel32.setBackground(Color.WHITE);
		JTextField m_QRLastNameSearch = new JTextField("",20) {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (getText().length() == 0) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
					g.setColor(Color.GRAY);
					g.drawString(RxText.L_LAST_NAME, 4,16);
				}
			}
		};

		m_DicomQRPanel.m_PersonIdFieldExternal = m_QRIDSearch;
		m_DicomQRPanel.m_LastNameFieldExternal = m_QRLastNameSearch;
		// Add fields into DICOM Q/R panel's text field list
		m_DicomQRPanel.m_TextFieldList.add(m_QRIDSearch);
		m_DicomQRPanel.m_TextFieldList.add(m_QRLastNameSearch);

		// Mirrors every change of the Q/R panel's log text into the error area of the result list;
		// m_QRPatientList is assigned further down, so log changes must not occur before this
		// method returns.
		DocumentListener dlist = new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent e) {
				doSomething();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				doSomething();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				doSomething();
			}
			void doSomething(){
				RxLogWriter.LOG.debug("UPDATE:");
				RxLogWriter.LOG.debug(m_DicomQRPanel.m_LogArea.getText());
				m_QRPatientList.showErrorArea(m_DicomQRPanel.m_LogArea.getText());
			}
		};
		m_DicomQRPanel.m_LogArea.getDocument().addDocumentListener(dlist);


		AbstractAction action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Only one retrieve at a time; a second click while m_QRRunning is set is logged
				// and ignored.
				if (m_QRRunning) {
					RxLogWriter.LOG.debug("PatientPanel:createDICOMQRPAnel:Retrieve already running");
					return;
				}
				// The event ID is the synthetic negative ID given to the result copy by
				// findAction.
				int patient_id = ae.getID();

				CPatient copy = null;
				for (CPatient p : m_QRPatientList.getPatientList()) {
					if (p.getPersonID() == patient_id) {
						copy = p;
						break;
					}
				}

				if (copy == null) {
					RxLogWriter.LOG.debug("PatientPanel:QR:clicked patient not found in list:"+patient_id);
					return;
				}

				int row = 0;
				for (CQREntry qe : m_DicomQRPanel.m_QRList) {
					// The full Q/R entry is matched by external ID, since the synthetic copy's
					// person ID does not exist in the Q/R list.
					if (qe.getCPatient() != null && qe.getCPatient().getExternalID().equals(copy.getExternalID())) {
						m_QRRunning = true;
						m_App.showBusyAnim(true);
						m_DicomQRPanel.m_PatientTable.setRowSelectionInterval(row, row);
						Thread opener = new Thread(new Runnable() {
							@Override
							public void run() {
								// The busy overlay stays up for the whole retrieve; m_QRRunning is
								// cleared only after doRetrieve returns.
								m_QRPatientList.showBusy("Retrieving Images...");
								boolean res = m_DicomQRPanel.doRetrieve();
								m_QRPatientList.hideBusy();
								if (res == false)
									RxLogWriter.LOG.debug("Q/R ERROR");
								else
									RxLogWriter.LOG.debug("Q/R OK");
								m_QRRunning = false;
							}
						});
						opener.start();
						break;
					}
					row++;
				}
			}
		};
		m_QRPatientList = new PatientListScrollPane(m_App, m_ResourceProxy, action, ResResource.L_RESULTS, null);

		// Copies the two search fields into the Q/R panel, then shows the wait cursor and busy
		// overlay on the EDT and runs the query on a new thread.
		AbstractAction findAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_DicomQRPanel.m_PersonIdField.setText(m_QRIDSearch.getText());
				m_DicomQRPanel.m_LastNameField.setText(m_QRLastNameSearch.getText());

				Thread doer = new Thread(new Runnable() {
					@Override
					public void run() {
						m_DicomQRPanel.doQuery();
						m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						ArrayList<CPatient> persus = new ArrayList<CPatient>();
						ArrayList<Integer> dates = new ArrayList<Integer>();

						if (m_DicomQRPanel.m_QRList != null){
							// Entries without a patient are skipped; the rest get synthetic IDs
							// -1, -2, ... in list order, matched later by findAction's click
							// handler through external ID.
							int ids = -1;
							for (CQREntry qre : m_DicomQRPanel.m_QRList){
								if (qre.getCPatient() == null) continue;

								Person cp = new Person(qre.getCPatient().getPerson());
								cp.setPersonID(ids);
								CPatient copy = new CPatient(cp, qre.getCPatient().getAttributes(), qre.getCPatient().getAddresses());
								persus.add(copy);
								// The date shown is the newest positive study date from
								// m_QRStudyEntryMap for the patient's external ID; with no
								// studies, or only studies dated 0, maxdate stays 0 and today's
								// date is kept.
								int date = RxTimeTools.getDateInt();
								ArrayList<CQRStudyEntry> studies = m_DicomQRPanel.m_QRStudyEntryMap.get(qre.getCPatient().getExternalID());
								if (studies != null && studies.isEmpty() == false){
									int maxdate = 0;
									for (CQRStudyEntry entry : studies){
										if (entry.getDate() > maxdate){
											maxdate = entry.getDate();
										}
									}
									if (maxdate > 0) date = maxdate;
								}
								dates.add(new Integer(date));
								ids--;
							}
						}

						// When nothing is found the previous list stays in place and only the
						// title changes to show 0 results.
						if (persus.size() > 0) {
							m_QRPatientList.setPatientList(persus, dates);
							m_QRPatientList.sortPatients();
							m_QRPatientList.setTitle(ResResource.L_RESULTS+" ("+persus.size()+")");
						} else {
							m_QRPatientList.setTitle(ResResource.L_RESULTS+" ("+0+")");
						}
					}
				});

				m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				m_QRPatientList.showBusy("Executing Query...");
				doer.start();
			}
		};

		Dimension dim = m_QRIDSearch.getPreferredSize();
		dim.width = 9999;
		findpanel2.setMaximumSize(dim);
		m_QRIDSearch.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
		m_QRIDSearch.setFont(m_QRIDSearch.getFont().deriveFont(14f));
		findpanel2.add(m_QRIDSearch);

		dim = m_QRLastNameSearch.getPreferredSize();
		dim.width = 9999;
		findpanel32.setMaximumSize(dim);
		m_QRLastNameSearch.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
		m_QRLastNameSearch.setFont(m_QRLastNameSearch.getFont().deriveFont(14f));
		findpanel32.add(m_QRLastNameSearch);

		findpanel32.add(Box.createHorizontalGlue());

		JButton query_button = new JButton(ResResource.L_QUERY);
		UsageTrackingTools.register(query_button, "ResResource.L_QUERY");
		query_button.addActionListener(findAction);
		// The query button is also added to the Q/R panel's button list, next to that panel's own
		// buttons.
		m_DicomQRPanel.m_ButtonList.add(query_button);
		findpanel32.add(query_button);
		findpanel32.add(Box.createHorizontalStrut(4));

		findpanel.add(findpanel2);
		findpanel3.add(findpanel32);

		JPanel finders = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		finders.setOpaque(false);

		finders.add(findpanel);
		finders.add(Box.createHorizontalStrut(4));
		finders.add(findpanel3);
		// The combined search row may stretch in width but is capped 4 pixels below its preferred
		// height.
		dim = finders.getPreferredSize();
		dim.width = 9999;
		dim.height -= 4;
		finders.setMaximumSize(dim);

		qrPanel.add(finders);
		qrPanel.add(Box.createVerticalStrut(8));
		qrPanel.add(m_QRPatientList);
		qrPanel.add(Box.createVerticalGlue());
		return qrPanel;
	}


	/**
	 * Find-by-image tile: comment text, image type and date range are copied into the
	 * FindByImagePanel, its search runs synchronously, and the patients it finds are listed with
	 * their last image date.
	 */
	private JPanel createFindByImagePanel(int width) {

		JPanel findByPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		findByPanel.setOpaque(false);

		String [] columnHeaders = { ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResourceLabels.L_DateOfBirth, ResResource.L_PHONE_NUMBER };
		TableModelPatient tableModel = new TableModelPatient(columnHeaders,null);
		final RxTable m_FindByPatientTable = new RxTable<CPatient>(tableModel);

		m_FindByPatientTable.m_Black = true;
		m_FindByPatientTable.setCursor(null);
		m_FindByPatientTable.setTableHeader(null);

		final JScrollPane sp = new JScrollPane();
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.getViewport().setBackground(m_FindByPatientTable.getBackground());
		sp.getViewport().add(m_FindByPatientTable);
		sp.getViewport().setScrollMode(0);
		if (UITools.isMac() == false)
			sp.getVerticalScrollBar().setUnitIncrement(m_FindByPatientTable.getRowHeight()/3);
		sp.setCursor(null);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		m_FindByPatientTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent lse){
				sp.repaint();
			}
		});
		m_FindByPatientTable.setBorder(BorderFactory.createEmptyBorder());
		m_FindByPatientTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel.setOpaque(false);
		Border outer = BorderFactory.createEmptyBorder(5,5,5,5);
		findpanel.setBorder(BorderFactory.createCompoundBorder(outer,
				RoundedBorder.createRoundedBorder(16, 6f, Color.WHITE, null)));

		final JPanel findpanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel2.setBackground(Color.WHITE);
		final JTextField m_FindBySearch = new JTextField("",20) {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (getText().length() == 0) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
					g.setColor(Color.GRAY);
					g.drawString(ResResource.T_COMMENT_OR_DIAGNOSIS, 4,16);
				}
			}
		};

		int currentYear = RxTimeTools.getCurrentYear();
		final DateComboBox m_DateFromCombo = new DateComboBox(1900, currentYear, true);
		m_DateFromCombo.setOpaque(false);
		final DateComboBox m_DateToCombo = new DateComboBox(1900, currentYear, true);
		m_DateToCombo.setOpaque(false);
		Dimension dcbd = m_DateFromCombo.getPreferredSize();
		dcbd.height += 4;
		m_DateFromCombo.setMaximumSize(dcbd);
		m_DateToCombo.setMaximumSize(dcbd);

		// The selected index goes straight into m_ImageType, so this order, with L_ANY at index 0,
		// has to match what FindByImagePanel expects.
		final JComboBox cb = new JComboBox<String>(new String[] { RxText.L_ANY, RxText.L_PANO, RxText.L_CEPH, RxText.L_INTRA, RxText.L_PHOTO, RxText.L_CBCT });
		Dimension cbs = cb.getPreferredSize();
		// The combo is fixed at 8 pixels narrower than its preferred width.
		cbs.width -= 8;
		cb.setMinimumSize(cbs);
		cb.setMaximumSize(cbs);
		cb.setPreferredSize(cbs);
		cb.setSize(cbs);

		// Click on a result: looks the event's person ID up in the find-by-image list when it
		// exists, otherwise in m_PatientList, and opens the match on a new thread.
		AbstractAction action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				int patient_id = ae.getID();
				CPatient p = null;

				AbstractList<CPatient> pats = null;
				if (m_PatientList != null) pats = m_PatientList;
				if (m_FindByImagePanel != null){
					if (m_FindByImagePanel.m_PatientList != null) {
						pats = m_FindByImagePanel.m_PatientList;
					}
				}
				// An ID that is in neither list returns silently; only the case where both lists
				// are null is logged.
				if (pats != null){
					for (CPatient pp : pats) {
						if (pp.getPersonID() == patient_id) {
							p = pp;
							m_App.showBusyAnim(true);
							final CPatient fp = p;
							Thread opener = new Thread(new Runnable() {
								@Override
								public void run() {
									m_PatientSelectionPanel.onSelect(fp);
								}
							});
							opener.start();
							return;
						}
					}
					return;
				}
				RxLogWriter.LOG.debug("Patient list is null:"+m_PatientList);
			}
		};
		// This local list is separate from the recentpanel_outer field that createCloudPanel
		// assigns.
		final PatientListScrollPane recentpanel_outer = new PatientListScrollPane(m_App, m_ResourceProxy, action, ResResource.L_RESULTS, null);

		AbstractAction findAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The busy overlay is shown before the search, which then runs synchronously on
				// the EDT.
				recentpanel_outer.showBusy();
				m_FindByImagePanel.m_DateFromCombo.setDateInt(m_DateFromCombo.getDateInt());
				m_FindByImagePanel.m_DateToCombo.setDateInt(m_DateToCombo.getDateInt());
				m_FindByImagePanel.m_ImageType = cb.getSelectedIndex();
				m_FindByImagePanel.m_CommentsField.setText(m_FindBySearch.getText());
				m_FindByImagePanel.onFindPatients();

				ArrayList<CPatient> persus = new ArrayList<CPatient>();
				ArrayList<Integer> dates = new ArrayList<Integer>();

				if (m_FindByImagePanel.m_PatientList != null){
					for (CPatient pat : m_FindByImagePanel.m_PatientList) {
						persus.add(pat);
						// The list date comes from the patient's last image date attribute,
						// defaulting to 0.
						dates.add(Integer.valueOf(pat.getAttribInt(CPerson.AT_LAST_IMAGE_DATE,0)));
						pat.setAccessReason(0); // just clear flag
					}
				}

				recentpanel_outer.setPatientList(persus, dates);
				recentpanel_outer.sortPatients();
				recentpanel_outer.setTitle(ResResource.L_RESULTS+" ("+persus.size()+")");
			}
		};

		m_FindBySearch.addActionListener(findAction);

		Dimension dim = m_FindBySearch.getPreferredSize();
		dim.width = 9999;
		m_FindBySearch.setMaximumSize(m_FindBySearch.getPreferredSize());
		findpanel2.setMaximumSize(dim);
		m_FindBySearch.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
		m_FindBySearch.setFont(m_FindBySearch.getFont().deriveFont(14f));
		findpanel2.add(m_FindBySearch);
		findpanel2.add(Box.createHorizontalGlue());
		findpanel2.add(cb);
		String labels[] = { ResResource.L_FROM, ResResource.L_TO };
		JComponent [] fields = { m_DateFromCombo, m_DateToCombo };
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		m_DateFromCombo.setDateInt(dateTime.m_Date);
		m_DateToCombo.setDateInt(dateTime.m_Date);
		findpanel2.add(new JLabel(ResResource.L_FROM));
		findpanel2.add(m_DateFromCombo);
		if (UITools.isInSmallXMode() == false) {
			findpanel2.add(new JLabel(ResResource.L_TO));
			findpanel2.add(m_DateToCombo);
		}

		JButton find = new JButton(RxText.L_FIND);
		UsageTrackingTools.register(find, "RxText.L_FIND");
		find.addActionListener(findAction);
		findpanel2.add(find);

		findpanel.add(findpanel2);

		findByPanel.add(findpanel);
		findByPanel.add(Box.createVerticalStrut(8));
		findByPanel.add(recentpanel_outer);
		findByPanel.add(Box.createVerticalGlue());
		return findByPanel;
	}


	public SearchPanel createSearchPanel(final PatientSelectionPanel patientSelectionPanel) {
		return createSearchPanel(patientSelectionPanel, null);
	}

	/**
	 * Builds a search tile: a type-ahead filter over the list, optional Find, Add Patient and
	 * Refresh buttons, and an inactivate or delete popup; a null action gets the default
	 * open-patient action below.
	 */
	public SearchPanel createSearchPanel(final PatientSelectionPanel patientSelectionPanel, AbstractAction action) {

		final SearchPanel tablePanel = new SearchPanel();
		tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
		tablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		tablePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		tablePanel.setCursor(null);

		JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel.setOpaque(false);
		Border outer = BorderFactory.createEmptyBorder(5,5,5,5);
		findpanel.setBorder(BorderFactory.createCompoundBorder(outer,
				RoundedBorder.createRoundedBorder(16, 6f, Color.WHITE, null)));

		if (action == null) {
			action = new AbstractAction(){
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The event ID is a person ID looked up in m_PatientList; an ID not in the
					// list does nothing.
					int patient_id = ae.getID();
					CPatient fp = null;
					for (CPatient p : m_PatientList) {
						if (p.getPersonID() == patient_id) {
							m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							// IDs of 1100000001 and above are checked with selectCPerson first; if
							// that throws, the user is told to refresh and nothing opens.
							if (patient_id >= 1100000001) {
								try {
									m_ResourceProxy.selectCPerson(patient_id);
								} catch (Exception mnotneeded) {
									RxLogWriter.LOG.info("Patient is no longer active. Searching for synchronized patient using original id value");
									m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									JOptionPane.showConfirmDialog(tablePanel, "Selected patient has been modified. Please refresh the list and try again",
											RxText.E_ERROR, JOptionPane.YES_NO_CANCEL_OPTION);
									return;
								}
							}
							fp = p;
							final CPatient fp2 = fp;
							// Standalone-only opener that fades a screen snapshot of the main
							// window while the patient opens.
							Thread opener = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Screen snapshot for the patient open fade animation
										Robot robot = new Robot();
										Rectangle screenrec = m_App.getMainFrame().getBounds();
										Point screenpoint = m_App.getMainFrame().getLocationOnScreen();
										screenrec.x = screenpoint.x;
										screenrec.y = screenpoint.y;
										BufferedImage bg = robot.createScreenCapture(screenrec);

										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {

												// Undecorated, non-focusable window that covers the
												// main frame and paints the snapshot.
												JFrame frame = new JFrame(){
													@Override
													public void setVisible(boolean flag) {

														super.setVisible(flag);
													}
												};
												frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
												JPanel x = new JPanel() {
													@Override
													public void paintComponent(Graphics g) {
														super.paintComponent(g);
														g.setClip(null);
														g.drawImage(bg, 0, 0, null);
													}
												};
												x.setLayout(new BoxLayout(x,BoxLayout.Y_AXIS));
												x.add(Box.createHorizontalGlue());
												x.add(Box.createVerticalGlue());

												frame.add(x);
												frame.setUndecorated(true);
												frame.setBounds(screenrec);
												frame.setFocusableWindowState(false);
												// Opacity is set by reflection on
												// com.sun.awt.AWTUtilities; any failure is ignored
												// and the window keeps its default opacity.
												try {
													@SuppressWarnings("rawtypes")
													Class awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
													@SuppressWarnings("unchecked")
													Method mSetWindowOpacity = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
													mSetWindowOpacity.invoke(null, frame, 0.01f);
												} catch (Exception ex1) {
												}

												frame.setVisible(true);
												// A 20 ms timer steps count by 2 and fades the
												// snapshot window; once count exceeds 10 (at 12) the
												// window is hidden, disposed and the timer stops.
												Timer windowt = new Timer(20, new ActionListener() {
													int count = 0;
													@Override
													public void actionPerformed(ActionEvent ae) {
														if (count > 10) {
															frame.setVisible(false);
															frame.dispose();
															((Timer)ae.getSource()).stop();
														}
														// Opacity per tick: count 0 gives 0.99, then 0.79,
														// 0.59, 0.39, 0.19 for counts 2 to 8.
														float opac = ((float)(10-count))/10f-0.01f;
														try {
															@SuppressWarnings("rawtypes")
															Class awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
															@SuppressWarnings("unchecked")
															Method mSetWindowOpacity = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
															mSetWindowOpacity.invoke(null, frame, opac);
														} catch (Exception ex2) {
														}
														frame.repaint();
														// The patient is opened on the first tick, while the
														// snapshot still covers the frame.
														if (count == 0) {
															patientSelectionPanel.onSelect(fp2);
														}
														count += 2;
													}
												});
												windowt.start();

											}
										});
									} catch (Throwable t) {
									}
								}
							});
							// Only standalone mode uses the fading opener; otherwise the patient
							// opens synchronously on the EDT.
							if (UITools.isSmileDesignStandalone()) {
								opener.start();
							} else {
								patientSelectionPanel.onSelect(fp2);
							}
							break;
						}
					}
				}
			};
		}


		JPopupMenu search_pop = new JPopupMenu();
		// The menu item reads Delete in standalone mode and Inactivate otherwise.
		JMenuItem patient_popup = new JMenuItem(new AbstractAction(UITools.isSmileDesignStandalone() ? RxText.L_DELETE : RxText.L_INACTIVATE){
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Permission 58 is required; without a current user the permission counts as
				// missing.
				boolean hasPerm = m_App.getCurrentUser() != null ? m_App.getCurrentUser().hasPermission(58) : false;
				if (hasPerm==false){
					JOptionPane.showMessageDialog(PatientPanel.this, null, ResImg.L_EXPORT_PERMISSION_DENIED, JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The target patient comes from a client property of the list element that opened
				// the popup.
				PseudoButtonPanel pbp = (PseudoButtonPanel) search_pop.getInvoker();
				PatientListElement ple = (PatientListElement) pbp.getClientProperty("Romexis.PatientListElement");
				RxLogWriter.LOG.debug("PATIENT:"+ple.id+":"+ple.name);
				// The open patient is closed first when it is the one being inactivated.
				if (m_CPatient != null && m_CPatient.getPersonID() == ple.patient_id) m_App.closePatient();
				if (patientSelectionPanel != null) {
					PatientSelectionPanel.onInactivate(m_App, ple.patient, UITools.isSmileDesignStandalone());
					// RefreshPatientList
					IPatientModule patientModule = m_App.getServiceProvider(IPatientModule.class);
					if (patientModule != null) patientModule.refreshPatientList();
				}
			}
		});
		search_pop.add(patient_popup);

		// Title picked by precedence: recently opened, shortened in small X mode, and results when
		// auto find is off, the last matching rule winning.
		String title = ResResource.L_RECENTLY_OPENED;
		if (UITools.isInSmallXMode()) title = ResResource.L_RECENT;
		if (m_AutoFind == false) title = ResResource.L_RESULTS;
		tablePanel.m_PatientListScrollPane = new PatientListScrollPane(m_App, m_ResourceProxy, action, title, search_pop);

		// Setting patient list scroll panel to PatientSelectionPanel
		if (patientSelectionPanel != null) {
			// The selection panel gets the same scroll pane so its own updates reach this list.
			patientSelectionPanel.setPatientListScroll(tablePanel.m_PatientListScrollPane);
		}

		// With auto find the list shows busy until a refresh fills it.
		if (m_AutoFind) {
			tablePanel.m_PatientListScrollPane.showBusy();
		}

		JPanel findpanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel2.setBackground(Color.WHITE);
		tablePanel.m_SearchText = new JTextField("",50) {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (getText().length() == 0) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
					g.setColor(Color.GRAY);
					g.drawString(ResResource.T_TYPE_IN_ID_OR_NAME, 4,16);
				}
			}
		};
		// Filters the already loaded list on every edit; remembering the last text skips repeated
		// events for the same text, and the first event always filters because m_OldText starts
		// null.
		tablePanel.m_SearchText.getDocument().addDocumentListener(new DocumentListener(){

			// Match all changes in edit field, do not wait for enter or find button to be pressed.

			String m_OldText = null;

			@Override
			public void changedUpdate(DocumentEvent de) {
				insertUpdate(de);
			}

			@Override
			public void removeUpdate(DocumentEvent de) {
				insertUpdate(de);
			}

			@Override
			public void insertUpdate(DocumentEvent de) {
				String curtext = tablePanel.m_SearchText.getText();
				if (m_OldText == null || m_OldText.equals(curtext) == false){
					tablePanel.m_PatientListScrollPane.filterPatients(curtext);
					m_OldText = new String(curtext);
				}
			}
	    });

		tablePanel.m_SearchText.setMaximumSize(new Dimension(9999,tablePanel.m_SearchText.getPreferredSize().height));
		tablePanel.m_SearchText.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
		tablePanel.m_SearchText.setFont(tablePanel.m_SearchText.getFont().deriveFont(14f));
		findpanel2.add(tablePanel.m_SearchText);

		// Runs a server search with the typed text; only wired up when auto find is off, where
		// both the Find button and Enter in the search field call it.
		ActionListener find_action = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				findPatientList(tablePanel.m_PatientListScrollPane);
			}
		};

		if (m_AutoFind == false) {
			m_FindPatient = new JButton(ResResource.L_FIND_PATIENT);
			UsageTrackingTools.register(m_FindPatient, "ResResource.L_FIND_PATIENT");
			m_FindPatient.addActionListener(find_action);
			findpanel2.add(m_FindPatient);
			tablePanel.m_SearchText.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					find_action.actionPerformed(ae);
				}
			});
		}

		// m_AddPatient is reassigned on every call, so setUser toggles the button of the most
		// recently built tile.
		m_AddPatient = new JButton(ResResource.L_ADD_PATIENT);
		UsageTrackingTools.register(m_AddPatient, "ResResource.L_ADD_PATIENT");
		m_AddPatient.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (patientSelectionPanel != null) {
					patientSelectionPanel.onAddPatient();
				} 
			}
		});
		findpanel2.add(m_AddPatient);
		tablePanel.m_AddPatientButton = m_AddPatient;
		
		JButton refresh = new JButton(RxText.L_REFRESH);
		UsageTrackingTools.register(refresh, "RxText.L_REFRESH");
		refresh.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae) {
				refreshPatientList(tablePanel.m_PatientListScrollPane);
			}
		});
		// Refresh is offered only outside standalone mode and only with auto find on, since
		// refreshPatientList does nothing otherwise.
		if (UITools.isSmileDesignStandalone() == false && m_AutoFind) findpanel2.add(refresh);

		findpanel.add(findpanel2);

		tablePanel.add(findpanel);
		tablePanel.add(Box.createVerticalStrut(8));
		tablePanel.add(tablePanel.m_PatientListScrollPane);
		tablePanel.add(Box.createVerticalGlue());

		tablePanel.setBackground(LAFConstants.TAB_BLUE);
		// The outer panel gets the same background as the tile.
		setBackground(LAFConstants.TAB_BLUE);

		return tablePanel;
	}

	/**
	 * Both flags are set by the calling thread before the loader starts and cleared by the loader;
	 * a call made while its flag is set is logged and dropped.
	 */
	volatile boolean m_RefreshRunning = false;
	volatile boolean m_FindRunning = false;
	/**
	 * Cloud case list built by createCloudPanel and filled by refreshCloudTile.
	 */
	PatientListScrollPane recentpanel_outer;
	/**
	 * Filtered view over the active cloud cases table, rebuilt by refreshCloudTile; the cloud
	 * click action resolves case IDs through its model.
	 */
	RxTableCloud smallCloudCasesList;


	/**
	 * Redraws first, then sorts in a second posted task, so the sort runs after any events the
	 * redraw queued.
	 */
	public void redrawPatientList() {
		RxLogWriter.LOG.debug("PatientPanel:redrawPatientList:********************************************************");
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_PatientListScrollPane.redrawPatients();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_PatientListScrollPane.sortPatients();
					}
				});
			}
		});
	}

	/**
	 * Linear scan by person ID; returns null when no patient is set or the patient is not in the
	 * current list.
	 */
	public PatientListElement getSelectedPatientListElement() {
		if (m_CPatient == null) {
			RxLogWriter.LOG.debug("PatientPanel:getSelectedPatientListElement:no patient selected!");
			return null;
		}
		for (PatientListElement ple : m_PatientListScrollPane.m_CurrentPatientList) {
			if (ple.patient_id == m_CPatient.getPersonID()) {
				return ple;
			}
		}
		return null;
	}

	/**
	 * Server search with the text of m_TablePanel's search field; the result replaces
	 * m_PatientList and is shown newest first in the given scroll pane.
	 */
	public void findPatientList(final PatientListScrollPane patientListScrollPane) {
		if (m_FindRunning) {
			RxLogWriter.LOG.debug("PatientPanel:findPatientList:previous find already running, do nothing...");
			return;
		}
		patientListScrollPane.showBusy(ResApp.MSG_WAIT);
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String findstring = m_TablePanel.m_SearchText.getText();
					// With KEY_GN_PATIENT_SELECT_ALL_WARNING set to 1, an empty text, "%" or "%%"
					// asks for confirmation first; declining shows an empty list with 0 results
					// and ends the search.
					boolean warnForSelectAll = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_SELECT_ALL_WARNING,0) == 1;
					if (warnForSelectAll && (findstring == null || findstring.length() == 0 || findstring.equals("%") || findstring.equals("%%"))) {
						int opt = JOptionPane.showConfirmDialog(patientListScrollPane, ResResource.MSG_FETCH_ALL, ResResource.L_FIND_PATIENTS, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (opt != 0) {
							patientListScrollPane.m_SearchPatientList = null;
							ArrayList<CPatient> patsis = new ArrayList<CPatient>();
							patientListScrollPane.setPatientList(patsis, null, null);
							patientListScrollPane.sortPatients();
							patientListScrollPane.setTitle(ResResource.L_RESULTS+" ("+patsis.size()+")");
							m_FindRunning = false;
							return;
						}
					}
					// The result count is capped by KEY_GN_PATIENTS_SEARCH_MAX, 200 by default;
					// reaching the cap warns, so with the default 200 rows warns and 199 does not,
					// and a cap of 0 skips the check.
					int max = RxSettings.getGN(RxSettings.KEY_GN_PATIENTS_SEARCH_MAX, 200);
					long t1 = System.currentTimeMillis();
					try {
						// Any failure leaves an empty list so the rest of the search still runs.
						m_PatientList = m_ResourceProxy.selectCPatient(findstring, max);
					} catch (RemoteException e){
						RxLogWriter.LOG.catching(e);
						m_PatientList = new ArrayList<CPatient>();
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
						m_PatientList = new ArrayList<CPatient>();
					}

					if (max > 0 && m_PatientList.size() >= max){
						String msg = String.format(ResResource.E_TOO_MANY_PATIENTS, max);
						JOptionPane.showMessageDialog(patientListScrollPane, msg, ResResource.L_FIND_PATIENTS, JOptionPane.WARNING_MESSAGE);
					}

					RxLogWriter.LOG.debug("PatientPanel:findPatientList:FOUND:"+m_PatientList.size()+":took:"+(float)((System.currentTimeMillis()-t1)/1000.0)+"s");

					ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));

					// Without permission 54 only the user's own patients are kept.
					if ( m_App.getCurrentUser().hasPermission(54) == false ) {
						ResTools.removeNotOwned(m_App.getCurrentUser(), m_PatientList);
					}
					HashMap<Integer, Integer> patsMap = new HashMap<Integer, Integer>();
					ArrayList<CPatient> patsis = new ArrayList<CPatient>();
					for (CPatient patient : m_PatientList) {
						patsis.add(patient);
						// Search results are ordered by the person's last update date and time
						// rather than by open events.
						patient.setAccessDate(patient.getPerson().getUpdatedDate());
						patient.setAccessTime(patient.getPerson().getUpdatedTime());
					}
					// Newest first by date, ties by time: two patients on the same date with times
					// 1200 and 900 put 1200 first.
					Collections.sort(patsis, new Comparator<CPatient>() {
						@Override
						public int compare(CPatient e1, CPatient e2) {
							int diff = e2.getAccessDate()-e1.getAccessDate();
							if (diff == 0)
								return e2.getAccessTime()-e1.getAccessTime();
							return diff;
						}
					});

					// The tables and the shared list hand-off run on the EDT; the separate search
					// list is cleared before the new list is set.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (m_TablePanel != null && m_TablePanel.m_PatientTable != null) m_TablePanel.m_PatientTable.setTableData(m_PatientList);
							m_PatientSelectionPanel.m_PatientList = m_PatientList;
							m_PatientSelectionPanel.m_PatientTable.setTableData(m_PatientList);
							patientListScrollPane.m_SearchPatientList = null;
							patientListScrollPane.setPatientList(patsis, null, null);
							patientListScrollPane.sortPatients();
							patientListScrollPane.setTitle(ResResource.L_RESULTS+" ("+patsis.size()+")");
						}
					});
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}
				m_FindRunning = false;
			}
		});
		// The flag is raised before the thread starts, so a second call right after this one is
		// already blocked.
		m_FindRunning = true;
		loader.start();
	}

	/**
	 * Rebuilds the recently opened list: the user's type 4 events give the latest open date and
	 * time per patient, every patient from getCPatients(0) gets those stamps, and the list is
	 * sorted newest first.
	 */
	public void refreshPatientList(final PatientListScrollPane patientListScrollPane) {
		if (m_AutoFind == false) {
			return;
		}
		if (m_RefreshRunning) {
			RxLogWriter.LOG.debug("PatientPanel:refreshPatientList:previous refresh already running, do nothing...");
			return;
		}
		RxLogWriter.LOG.debug("PatientPanel:refreshPatientList:called...");
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long t1 = System.nanoTime();
					m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					UserEvent ue = new UserEvent();
					ue.setUserID(m_App.getCurrentUser().getUser().getUserID());
					ue.setEventType(4);
					LinkedList<UserEvent> eventList = m_ResourceProxy.getUserEvents(ue);
					RxLogWriter.LOG.debug("Get user events:"+(float)((System.nanoTime()-t1)/1000000.0));
					t1 = System.nanoTime();
					// Events are sorted newest first; the indexing loop below still keeps the
					// latest date and time per patient on its own.
					Collections.sort(eventList, new Comparator<UserEvent>() {
						@Override
						public int compare(UserEvent e1, UserEvent e2) {
							if (e1.getEventDate() != e2.getEventDate())
								return e2.getEventDate()-e1.getEventDate();
							return e2.getEventTime()-e1.getEventTime();
						}
					});
					RxLogWriter.LOG.debug("Sort user events:"+(float)((System.nanoTime()-t1)/1000000.0));
					t1 = System.nanoTime();
					LinkedList<Integer> pats = new LinkedList<Integer>();
					HashMap<Integer, Integer[]> pats_hash = new HashMap<Integer, Integer[]>();
					ArrayList<CPatient> patsis = new ArrayList<CPatient>();
					ArrayList<Integer> active_dates = new ArrayList<Integer>();
					// Keep the latest open event per patient
					for (UserEvent uev : eventList) {
						Integer curpatsi = new Integer(uev.getPatientID());
						Integer [] stored = pats_hash.get(curpatsi);
						if (stored == null) {
							Integer [] date_time = new Integer[2];
							date_time[0] = new Integer(uev.getEventDate());
							date_time[1] = new Integer(uev.getEventTime());
							pats_hash.put(curpatsi, date_time);
						} else {
							int date = stored[0];
							if (uev.getEventDate() == date) {
								int time = stored[1];
								if (uev.getEventTime() > time){
									Integer [] date_time = new Integer[2];
									date_time[0] = new Integer(uev.getEventDate());
									date_time[1] = new Integer(uev.getEventTime());
									pats_hash.put(curpatsi, date_time);
								}
							} else if (uev.getEventDate() > date) {
								Integer [] date_time = new Integer[2];
								date_time[0] = new Integer(uev.getEventDate());
								date_time[1] = new Integer(uev.getEventTime());
								pats_hash.put(curpatsi, date_time);
							}
						}
					}
					RxLogWriter.LOG.debug("Index user events:"+(float)((System.nanoTime()-t1)/1000000.0));
					t1 = System.nanoTime();
					pats.size();
					// Remembers whether a list existed before, which decides below how the result
					// gets sorted.
					int oldsize = 0;
					if (m_PatientList != null) {
						oldsize = m_PatientList.size();
					}

					ArrayList<CPatient> cpatientList = null;
					try {
						cpatientList = m_ResourceProxy.getCPatients(0);
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
						cpatientList = new ArrayList<CPatient>();
					}
					RxLogWriter.LOG.debug("Get patients:"+(float)((System.nanoTime()-t1)/1000000.0));
					t1 = System.nanoTime();
					m_PatientList = cpatientList;

					ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));

					// Without permission 54 the patients the user does not own are removed from
					// the same list object that was just stored in m_PatientList.
					if ( m_App.getCurrentUser().hasPermission(54) == false ) {
						ResTools.removeNotOwned(m_App.getCurrentUser(), cpatientList);
					}

					if (m_TablePanel != null && m_TablePanel.m_PatientTable != null) m_TablePanel.m_PatientTable.setTableData(m_PatientList);
					m_PatientSelectionPanel.m_PatientList = m_PatientList;
					m_PatientSelectionPanel.m_PatientTable.setTableData(m_PatientList);

					for (CPatient patient : cpatientList) {
						Integer [] stored = pats_hash.get(patient.getPersonID());
						if (stored != null) {
							patsis.add(patient);
							patient.setAccessDate(stored[0]);
							patient.setAccessTime(stored[1]);
						} else {
							patsis.add(patient);
							// Patients never opened get -666 for both fields, which puts them
							// after every positive date in the descending order.
							patient.setAccessDate(-666);
							patient.setAccessTime(-666);
						}
					}
					// A first load is sorted here; later loads are sorted by the scroll pane after
					// setPatientList.
					if (oldsize == 0) {
						Collections.sort(patsis, new Comparator<CPatient>() {
							@Override
							public int compare(CPatient e1, CPatient e2) {
								int diff = e2.getAccessDate()-e1.getAccessDate();
								if (diff == 0)
									return e2.getAccessTime()-e1.getAccessTime();
								return diff;
							}
						});
					}
					RxLogWriter.LOG.debug("Sort patients:"+(float)((System.nanoTime()-t1)/1000000.0));

					patientListScrollPane.setPatientList(patsis, null, null);

					if (oldsize != 0) {
						patientListScrollPane.sortPatients();
					}
					m_RefreshRunning = false;
					
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
					m_RefreshRunning = false;
					return;
				}
				
				finally {
					m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					m_RefreshRunning = false;
				}
				
			}
		});
		m_RefreshRunning = true;
		loader.start();
	}

	/**
	 * Builds the cloud case tile and starts a thread that waits for a login, then for the cloud
	 * services and the cloud user's authentication before loading cases; the width argument does
	 * not change the layout.
	 */
	private JPanel createCloudPanel(int width) {

		m_CloudPanel.setLayout(new BoxLayout(m_CloudPanel, BoxLayout.Y_AXIS));
		m_CloudPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CloudPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_CloudPanel.setCursor(null);

		JPanel findpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		findpanel.setOpaque(false);
		Border outer = BorderFactory.createEmptyBorder(5,5,5,5);
		findpanel.setBorder(BorderFactory.createCompoundBorder(outer,
				RoundedBorder.createRoundedBorder(16, 6f, Color.WHITE, null)));

		AbstractAction action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent ae) {

				// The action command carries the case ID; without one, or before refreshCloudTile
				// has built smallCloudCasesList, the click does nothing.
				int patient_id = ae.getID();
				final String caseId = ae.getActionCommand();
				final RxTableCloud cloudTable = PatientPanel.this.smallCloudCasesList;

				if (caseId== null || caseId.isEmpty() || cloudTable == null) return;

				RxTableModelCloud model = cloudTable.getTableModel();
				if (model!=null) {
					for (int row = 0; row < model.getRowCount(); row++) {
						final CloudMultiCaseChain cCaseChain = model.getCaseObjAtRow(row);
						final CCloudCase latestCase = cCaseChain.getLatestExistingSubCase();
						// Cases match on the latest existing subcase's ID, ignoring case, scanning
						// model rows of the filtered table.
						if (caseId.equalsIgnoreCase(latestCase.getCaseId())) {
							m_App.showBusyAnim(true);
							final int fr = row;
							Thread opener = new Thread(new Runnable() {
								@Override
								public void run() {
									m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
									// Download, import and open run on a new thread between the
									// wait and default cursors.
									m_CloudManagement.onDownloadImportOpen(latestCase);
									m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								}
							});
							opener.start();
							break;
						}
					}
				}
			}
		};
		recentpanel_outer = new PatientListScrollPane(m_App, m_ResourceProxy, action, ResBase.L_CLOUD_CASES, null);
		Thread waiter = new Thread() {
			@Override
			public void run() {
				// Waits in one second steps with no limit until someone is logged in.
				if (m_App.getCurrentUser() == null) {
					RxLogWriter.LOG.debug("PatientPanel:createCloudPanel:waiting until user logs in to Romexis...");
					do {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
						}
					} while (m_App.getCurrentUser() == null);
				}
				// Then waits at most about ten seconds for the cloud services to appear; if they
				// don't, the tile shows the no-connection message and stops.
				if (m_CloudManagement == null || m_CloudManagement.m_CloudServices == null) {
					RxLogWriter.LOG.debug("PatientPanel:createCloudPanel:waiting until Cloud Services activate...");
					int i = 0;
					do {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
						}
					} while (++i < 10 && (m_CloudManagement == null || m_CloudManagement.m_CloudServices == null));
				}
				if (m_CloudManagement == null || m_CloudManagement.m_CloudServices == null) {
					RxLogWriter.LOG.debug("PatientPanel: Cloud services not available:"+m_App.getCurrentUser().getCPerson().getCloudUserName());
					// No need to continue
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							recentpanel_outer.showErrorMsg(ResBase.MSG_NO_CONNECTION_TO_CLOUD);
						}
					});
					return;
				}
				// Registered as tile owner before authentication is checked, so the cloud services
				// can trigger refreshCloudTile later.
				m_CloudManagement.m_CloudServices.addCloudTileOwner(PatientPanel.this);
				// Wait for maximum of two seconds for cloud service to indicate if Cloud user is authenticated
				int checks = 0;
				// Checks authentication up to 10 times, 200 ms apart, about two seconds in all.
				while (m_CloudManagement.m_CloudServices.isAuthenticated(m_App.getCurrentUser().getCPerson().getCloudUserName()) == false) {
					try {
						Thread.sleep(200);
					} catch (Exception ex) {
					}
					if (++checks >= 10) {
						break;
					}
				}
				if (m_CloudManagement.m_CloudServices.isAuthenticated(m_App.getCurrentUser().getCPerson().getCloudUserName()) == false) {
					RxLogWriter.LOG.debug("PatientPanel:createCloudPanel:user is not authenticated:"+m_App.getCurrentUser().getCPerson().getCloudUserName());
					// No need to continue
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							recentpanel_outer.showErrorMsg(ResBase.MSG_NO_CONNECTION_TO_CLOUD);
						}
					});
					return;
				}
				recentpanel_outer.showBusy("Waiting for Case Information...");
				refreshCloudTile();
			}
		};
		waiter.start();

		m_CloudPanel.add(recentpanel_outer);

		m_CloudPanel.add(Box.createVerticalGlue());

		m_CloudPanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);

		return m_CloudPanel;
	}

	/**
	 * Refreshes the cloud cases tile.
	 */
	@Override
	public void refreshCloudTile() {
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int i_try = 0;
					int max_tries = 10;
					do { // Try max 10 times if there is any cases to show
						RxTableCloud cloudTable = m_CloudManagement.getActiveCloudCasesTable();
						if (cloudTable != null) {
							smallCloudCasesList = generateSmallTable(cloudTable.getTableModel());
							int rowCount = smallCloudCasesList.getModel().getRowCount();
							// Sorting only runs when the table has rows.
							if (rowCount > 0) smallCloudCasesList.getTableModel().sortData();
						}
						if (smallCloudCasesList != null) {
							int rows = smallCloudCasesList.getTableModel().getRowCount();
							if (rows > 0) {
								RxTableModelCloud model = smallCloudCasesList.getTableModel();
								ArrayList<CPatient> patsis = new ArrayList<CPatient>();
								ArrayList<Integer> active_dates = new ArrayList<Integer>();
								for (int row = 0; row < rows; row++) {
									final CloudMultiCaseChain cCaseChain = model.getCaseObjAtRow(row);
									// Only chains marked visible by the row filter in
									// generateSmallTable are listed.
									if (cCaseChain.isVisibleOnList()) {
										CCloudCase latestCase = cCaseChain.getLatestExistingSubCase();
										CPatient listEntry;
										CPatient pat = latestCase.getCPatient();
										if (pat != null) {
											listEntry = new CPatient(pat.clone());
										} else {
											// Decrypted case, fake person to show on list
											Person person = new Person();
											person.setFirstName(latestCase.getDecPatientName());
											person.setLastName("");
											listEntry = new CPatient(person, null);
										}
										if (listEntry != null) {
											// Status and, when present, the decrypted description
											// travel as patient attributes for display.
											listEntry.setAttrib(CPerson.AT_CLOUD_CASE_STATUS, latestCase.getFileStatusStr());
											if (latestCase.getDecDescription() != null) {
												listEntry.setAttrib(CPerson.AT_CLOUD_CASE_COMMENT, latestCase.getDecDescription());
											}
											// The case ID is stored as the entry's system ID; the
											// click action in createCloudPanel matches its action
											// command against case IDs.
											listEntry.getPerson().setSystemID("" + latestCase.getCaseId());
											patsis.add(listEntry);
											active_dates.add(Integer.valueOf(latestCase.getCreateDate()));
										}
									}
								}
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										recentpanel_outer.setPatientList(patsis, active_dates);
									}
								});
								// Setting i_try to max_tries ends the loop after this pass's one
								// second sleep, since ++i_try then gives 11.
								i_try = max_tries;
							} else {
								// No cases, show start screen
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										recentpanel_outer.setPatientList(new ArrayList<CPatient>(), new ArrayList<Integer>());
									}
								});
							}
						}
						Thread.sleep(1000);
					} while (++i_try < max_tries);
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}
			}
		});
		loader.start();
	}

	/**
	 * Wraps the cloud table model in a new table whose row sorter keeps only receiving, listed,
	 * non-obsolete chains whose latest subcase has internal status 25, 26, 29, 30 or 31 and where
	 * no subcase has status 21, 22, 24 or 35.
	 */
	private RxTableCloud generateSmallTable (RxTableModelCloud cloudTablemodel) {
		final RxTableCloud table = new RxTableCloud(cloudTablemodel);
		RowFilter<RxTableModelCloud, Object> rf = new RowFilter<RxTableModelCloud, Object>() {
			@Override
			public boolean include(javax.swing.RowFilter.Entry entry) {

				// Column 1 of the model holds the case chain object.
				CloudMultiCaseChain caseChainObj = (CloudMultiCaseChain)entry.getValue(1);
				CCloudCase caseObj = caseChainObj.getLatestExistingSubCase();
				boolean showOnList = caseObj.isShowOnList() && !caseObj.isCaseObsolete();

				showOnList = showOnList && (caseObj.isReceivingCase());

				showOnList = showOnList && (caseObj.getInternalStatus() == 26
						|| caseObj.getInternalStatus() == 25
						|| caseObj.getInternalStatus() == 31
						|| caseObj.getInternalStatus() == 29
						|| caseObj.getInternalStatus() == 30);

				if (showOnList && caseObj.isReceivingCase()) {
					for (CCloudCase subCase : caseChainObj.getAllSubCases()) {
						int subCaseInternalStatus = subCase.getInternalStatus();
						showOnList = showOnList && (subCaseInternalStatus != 21 )
								&& (subCaseInternalStatus != 22 )
								& (subCaseInternalStatus != 24)
								& (subCaseInternalStatus != 35);
					}
				}
				// The filter also records its decision on the chain, which refreshCloudTile reads
				// through isVisibleOnList.
				caseChainObj.setVisibleOnList(showOnList);
				return showOnList;
			}
		};
		TableRowSorter<RxTableModelCloud> sorter = new TableRowSorter<RxTableModelCloud>(cloudTablemodel);
		sorter.setRowFilter(rf);
		table.setRowSorter(sorter);

		return table;
	}

	@Override
	public void setInitialFocus(){

		// Only the tab layout passes initial focus on to the selection panel.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) && m_PatientSelectionPanel != null) {
			m_PatientSelectionPanel.setInitialFocus();
		}
	}


	@Override
	protected void onOK() {
	}

	/**
	 * Cancel only revalidates the layout.
	 */
	@Override
	protected void onCancel() {
		revalidate();
	}

}
