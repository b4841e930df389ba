/*
 * A modal dialog that lets the user choose between importing one CAD/CAM case and mass-importing
 * CAD/CAM scan folders for one or more patient folders. Browsing scans each chosen folder for a
 * "restorations" subfolder and keeps its scan subfolders that hold recognised files, collecting
 * them as CadCamPatient entries in ccPatients. tryEnableImportButton is re-run after each radio
 * toggle and each browse, so the Next button always reflects the current mode and scan result. On
 * Next, case mode opens CadCamImportDlg on a new thread, while patient mode derives names and an
 * id from each folder and imports every scan folder, either by prompting or automatically, before
 * the dialog closes.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.CadCamImporter;
import belsatec.types.ImgLoader;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.ui.MainImageFrame;

import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class CadCamMassImportDlg extends RxDialog
{
	protected Frame					m_Owner;
	protected ImgLoader				m_ImgLoader;
	protected CUser					m_CUser;
	protected CPatient				m_CurrentCPatient;
	protected MainImageFrame		m_ImageFrame;
	protected IRxApplication		m_App;
	protected IImagingProxy			m_ImagingProxy;
	protected IResourceProxy		m_ResourceProxy;
	protected IBaseProxy			m_BaseProxy;
	private ICadCamServices m_CadCamService;
	protected String				m_ClientAeTitle;
	protected int					m_ClientWsID;
	
	/**
	 * Start folder for the folder chooser: it begins at C:\ and moves to the parent of the first
	 * selected folder after each browse that returns files.
	 */
	private File					m_browsingDir;
	/**
	 * Patient folders accepted by the last browse. It is replaced with a fresh list at the start
	 * of each browse, so a cancelled or fruitless browse leaves it empty.
	 */
	private ArrayList<CadCamPatient> ccPatients;
	
	/**
	 * True only when the last browse found at least one patient folder; it starts false, so
	 * patient mode cannot proceed before a browse.
	 */
	private boolean 				m_pathSelectionValid;
	
	private RxTextField				m_CadCamPatientDirFile;
	private Border					m_originalPathBorder;
	
	/**
	 * Choice of how patients are created in patient mode: a dialog per scan folder, or automatic
	 * creation from the folder name.
	 */
	private ButtonGroup 	m_patientPromptGroup;
	private JRadioButton	patientGenPrompt;
	private JRadioButton 	patientGenAuto;
	
	/**
	 * Choice between single-case import and patient-folder import; single case is preselected.
	 */
	private ButtonGroup 	m_importTypePromptGroup;
	private JRadioButton impPatientsPrompt;
	private JRadioButton impCasePrompt;
	private JLabel m_patientAmountLabel;
	private JButton m_browseButton;
	

	public CadCamMassImportDlg(Frame owner, ImgLoader imgLoader, CUser user, CPatient patient,
									MainImageFrame mainImageFrame, IRxApplication app, IImagingProxy imgProxy,
									IResourceProxy resProxy, IBaseProxy baseProxy, String clientAeTitle, int clientWsID)
	{
		super(owner, ResImg3D.L_IMPORT_CADCAM_CASE_OR_PATIENTS, true, true, false);
		m_Owner = owner;
		m_ImgLoader = imgLoader;
		m_CUser = user;
		m_CurrentCPatient = patient;
		m_ImageFrame = mainImageFrame;
		m_App = app;
		m_ImagingProxy = imgProxy;
		m_ResourceProxy = resProxy;
		m_BaseProxy = baseProxy;
		m_ClientAeTitle = clientAeTitle;
		m_ClientWsID = clientWsID;
		
		m_CadCamService = m_App.getServiceProvider(ICadCamServices.class);
		
		m_browsingDir = new File("C:\\");
		ccPatients = new ArrayList<CadCamPatient>();
		// Order matters: greateGUI creates the buttons that onToggleSelection and
		// tryEnableImportButton read. With single case preselected, browsing and the generation
		// options start disabled and Next starts enabled.
		greateGUI();
		onToggleSelection(); // select button init state
		tryEnableImportButton(); // set implicitly dependent member's init state
		setLocationRelativeToComponent(owner);
	}
	
	
	private void greateGUI()
	{
		JPanel paddPanel = new JPanel(new BorderLayout());
		JPanel content = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		impCasePrompt = new JRadioButton(ResImg3D.L_IMPORT_SINGLE_CADCAM);
		impCasePrompt.setSelected(true);
		impCasePrompt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onToggleSelection();
				
			}
		});
		
		impPatientsPrompt = new JRadioButton(ResImg3D.L_IMPORT_ONE_OR_MORE_CADCAM);
		impPatientsPrompt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onToggleSelection();
				
			}
		});
		
		m_importTypePromptGroup = new ButtonGroup();
		m_importTypePromptGroup.add(impCasePrompt);
		m_importTypePromptGroup.add(impPatientsPrompt);
		content.add(impCasePrompt);
		content.add(Box.createVerticalStrut(5));
		
		
		JPanel contentImpPatientsOuter = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel contentImpPatients = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		contentImpPatients.setBorder(new TitledBorder(""));
		JPanel filePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel fileLabel = new JLabel(ResImg3D.L_SELECT_ONE_OR_MORE_CADCAM_DIRS); 
		m_browseButton = new JButton(ResImg.L_BROWSE);
		m_browseButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onSelectCadCamDir();
			}
		});
	
		filePanel.add(fileLabel);
		filePanel.add(Box.createHorizontalStrut(10));
		filePanel.add(m_browseButton);
		contentImpPatients.add(filePanel);
		m_patientAmountLabel = new JLabel(ResImg3D.L_PATIENT_FOLDERS_FOUND);
		contentImpPatients.add(m_patientAmountLabel);
		contentImpPatients.add(Box.createVerticalStrut(10));
		
		JPanel promptOptionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		patientGenPrompt = new JRadioButton(ResImg3D.L_PROMPT_FOR_EACH_PATIENT);
		patientGenPrompt.setSelected(true);
		patientGenAuto = new JRadioButton(ResImg3D.L_AUTO_GEN_PATIENT_INFOS);
		m_patientPromptGroup = new ButtonGroup();
		m_patientPromptGroup.add(patientGenPrompt);
		m_patientPromptGroup.add(patientGenAuto);
		promptOptionPanel.add(patientGenPrompt);
		promptOptionPanel.add(patientGenAuto);
		contentImpPatients.add(promptOptionPanel);
		contentImpPatientsOuter.add(Box.createHorizontalStrut(19));
		contentImpPatientsOuter.add(contentImpPatients);
		
		
		content.add(impPatientsPrompt);
		
		JPanel closePatientsInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		closePatientsInfoPanel.add(Box.createHorizontalStrut(20));
		JLabel infoText = new JLabel(ResImg3D.L_PATIENTS_MUST_BE_CLOSED);
		// Patient-folder import is offered only when no patient is currently open; otherwise the
		// option is disabled and its hint is shown in grey.
		if(m_CurrentCPatient == null)
		{
			impPatientsPrompt.setEnabled(true);
		}else
		{
			impPatientsPrompt.setEnabled(false);
			infoText.setForeground(Color.gray);
		}
		closePatientsInfoPanel.add(infoText);
		content.add(closePatientsInfoPanel);
		
		
		content.add(Box.createVerticalStrut(5));
		content.add(contentImpPatientsOuter);
		
		 
		
		paddPanel.add(content, BorderLayout.CENTER);
		add(paddPanel);
		 
		addOkCancelPanel();
		
		// Next starts disabled here; the constructor's call to tryEnableImportButton then sets its
		// real state.
		m_ButtonOK.setText(ResImg3D.L_NEXT);
		m_ButtonOK.setEnabled(false);
		m_ButtonOK.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				onButtonOkPress();
			}
		});
		
		m_ButtonCancel.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				onButtonCancelPress();
			}
		});
		pack();
	}
	
	/**
	 * Enables browsing and the patient-generation options only in patient mode, then re-evaluates
	 * Next, because switching mode changes whether a folder scan is required.
	 */
	private void onToggleSelection()
	{
		boolean patientImportSelected = impPatientsPrompt.isSelected();
		m_browseButton.setEnabled(patientImportSelected);
		patientGenPrompt.setEnabled(patientImportSelected);
		patientGenAuto.setEnabled(patientImportSelected);
		tryEnableImportButton();
	}

	
	/**
	 * In case mode, the case import dialog is built and shown on a new thread, and this dialog is
	 * disposed right after the thread starts without waiting for it. Patient mode runs the whole
	 * import on the calling thread.
	 */
	private void onButtonOkPress()
	{
		boolean caseImportSelected = impCasePrompt.isSelected();
		if(caseImportSelected){
			Thread importThread = new Thread()
			{
				@Override
				public void run()
				{
					CadCamImportDlg importDlg = new CadCamImportDlg(m_Owner,
																		m_CurrentCPatient,
																		m_App,
																		m_ResourceProxy);
					importDlg.setVisible(true);
				}
			};
			importThread.start();
			dispose();
		}
		
		else // patients are selected;
		{
			launchPatientsImport();
		}
	}
	
	/**
	 * Walks every collected patient folder. For each one it derives first name, last name and id
	 * from the folder, then imports each of its scan folders one after another before disposing
	 * the dialog.
	 */
	private void launchPatientsImport()
	{
		for (CadCamPatient ccPatient : ccPatients)
		{
			ArrayList<File> scanIdDirs = ccPatient.getScanIdDirs();

			String patientFolderName = ccPatient.getPatientDir().getName();
			
			// cpatient is reset for each patient folder and carried across that folder's scan
			// folders, so all scans of one folder can end up on the same patient.
			CPatient cpatient = null;
			String firstName = "";
			String lastName = "";
			String patientId = "";
			

			// Name rules, traced: "Smith" splits into one part, so both names become "Smith". "Doe
			// - John" splits on " - " into two parts, giving last name "Doe" and first name
			// "John". "Anna Maria Smith" has no " - ", so middle = 3/2 = 1, giving last name
			// "Anna" and first name "Maria Smith".
			String[] patientNameParts = patientFolderName.split(" ");
			String[] patientNameParts2 = patientFolderName.split(" - ");
			if (patientNameParts.length > 0)
			{
				if (patientNameParts.length == 1) 
				{ 
					firstName = patientNameParts[0]; 
					lastName = patientNameParts[0]; 
				}
				else if (patientNameParts2.length > 1)
				{
					lastName = patientNameParts2[0];
					for (int i = 1; i < patientNameParts2.length; i++)
					{
						firstName += " " + patientNameParts2[i];
					}
				} 
				else 
				{
					int middleOfNameparts = patientNameParts.length / 2;
					for (int i = 0; i < middleOfNameparts; i++)
					{
						lastName += " " + patientNameParts[i];
					}
					for (int i = middleOfNameparts; i < patientNameParts.length; i++)
					{
						firstName += " " + patientNameParts[i];
					}
				}
			}

			// If one name is still empty, it takes the other's value. The trim then removes the
			// leading space that the concatenation loops add.
			if (firstName.isEmpty()) { firstName = lastName; }
			if (lastName.isEmpty()) { lastName = firstName; }
			firstName = firstName.trim();
			lastName = lastName.trim();

			// set the patientId to the folder's latest modification time
			Calendar lastModifiedDate = Calendar.getInstance();
			Long lastModified = ccPatient.getPatientDir().lastModified();
			lastModifiedDate.setTimeInMillis(lastModified);
			String lastModifiedString = RxTimeTools.getDateString(lastModifiedDate) + "_"
					+ RxTimeTools.getTimeString(lastModifiedDate);
			patientId = lastModifiedString;

			RxLogWriter.LOG.debug("scanIdDirs size: " + scanIdDirs.size());
			
			for (File scanIdDir : scanIdDirs)
			{
				// In prompt mode, each scan folder gets its own import dialog preset with the
				// derived names and id, plus the patient returned by the previous dialog. A null
				// result, for example after a cancel, clears the carried patient for the next
				// scan.
				if(patientGenPrompt.isSelected()) // case import dlg is shown with preset context
				{
					CadCamImportDlg importDlg = new CadCamImportDlg(m_Owner, null, m_App, m_ResourceProxy, scanIdDir, cpatient, firstName, lastName,
																	patientId);
					importDlg.setCadCamDir(scanIdDir);
					cpatient = importDlg.setVisibleAndReturnResultPatient();
					if (cpatient != null) {
						RxLogWriter.LOG.debug("Case imported for patient: " + cpatient.getPersonID());
					}
				}
				else if (patientGenAuto.isSelected())
				{
					// In auto mode, the patient is created at most once per folder. If creation
					// returns null, it is attempted again at the next scan folder, and the current
					// scan is only logged.
					if (cpatient == null)
					{
						cpatient = CadCamImportDlg.createNewPatient(m_Owner, m_ResourceProxy, firstName, lastName, patientId);
					}
					// The scan folder's own name is passed to the importer as the scan id.
					String scanId = scanIdDir.getName();
					if (cpatient != null)
					{
						String fpathpar = scanIdDir.getAbsolutePath();
						LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
						CadCamImporter importer = new CadCamImporter(null);
						CImage caseImage = importer.importCadcamContentsFromDiskForPatient(m_App, cpatient, importedSTLs, fpathpar, scanId, true);

						// The 2D image list is refreshed only after a successful import. A failure
						// there is only logged, so the remaining scans still run.
						if (caseImage != null) 
						{ 
							try{
								IImagingServices imagingServices = m_App.getServiceProvider(IImagingServices.class);
								imagingServices.refreshImageList(true);		
							}catch(Exception e)
							{
								RxLogWriter.LOG.info("Exception on refreshing (2d) image list after attachment import: "+ e.getMessage());
							}
						}
						else { RxLogWriter.LOG.info("CadCamMassImport failed importing from " + fpathpar); }
					} 
					else
					{
						RxLogWriter.LOG.debug("Was not able to import case '" + scanId + "' as patient creation failed.");
					}
				}
			}
		} // outer loop
	
		RxLogWriter.LOG.debug("CAD/CAM patients import done.");
		dispose();
	}

	
	private void onButtonCancelPress()
	{
		dispose();
	}
	

	/**
	 * Left empty; Next is handled by the listener added in greateGUI, which calls onButtonOkPress.
	 */
	@Override
	protected void onOK()
	{
	}


	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	private void onSelectCadCamDir()
	{
		// The list is reset before the chooser opens, so cancelling the chooser ends in the "none
		// found" message and a disabled Next in patient mode.
		ccPatients = new ArrayList<CadCamPatient>();
		RxFileFilter ff = new RxFileFilter(new String[] { "" });
		File[] files = UITools.openFileChooser(m_Owner,
												ff,
												m_browsingDir,
												ResImg3D.L_SELECT_ONE_OR_MORE_CADCAM_DIRS,
												RxText.L_OPEN,
												true,
												true,
												false,
												true,
												true,
												false,
												-1,
												null,
												true);
		
		if (files != null && files.length > 0)
		{
			// The next browse starts in the parent of the first selected folder; it falls back to
			// C:\ when there is no parent.
			m_browsingDir = (files[0].getParentFile() != null) ? files[0].getParentFile() : new File("C:\\");
			
			for (File patientDir : files)
			{

				if (patientDir != null && patientDir.isDirectory())
				{
					ArrayList<File> scanIdDirs = new ArrayList<File>();
					File[] patientContents = patientDir.listFiles();

					for (File fileUnderPatient : patientContents)
					{
						// Only a direct subfolder named "restorations" (case-insensitive) is
						// searched, and only the folders directly beneath it count as scan
						// folders.
						if (fileUnderPatient.isDirectory()
								&& fileUnderPatient.getName().equalsIgnoreCase("restorations"))
						{
							File[] scanIdPaths = fileUnderPatient.listFiles();
							for (File scanIdPath : scanIdPaths)
							{
								if (scanIdPath.isDirectory())
								{
									// if the folder contains expected files,
									// we keep it
									String INVENTORY_FILE = "inventory.txt";
									String PERSISTENCE_FILE = "persistence.db";
									String D4D_EXTENSION = "d4d";

									// A scan folder is kept if any of its files is named
									// inventory.txt or persistence.db (case-insensitive), or has a
									// name ending in "d4d". That last check is case-sensitive and
									// has no dot, so "x.d4d" and "xd4d" both match.
									LinkedList<File> dirFiles = FileTools.findFilesFromFolder(scanIdPath, null, false);
									boolean containExpectedFiles = false;
									for (File file : dirFiles)
									{
										String fileName = file.getName();
										if (fileName.equalsIgnoreCase(INVENTORY_FILE))
										{
											containExpectedFiles = true;
										}
										if (fileName.equalsIgnoreCase(PERSISTENCE_FILE))
										{
											containExpectedFiles = true;
										}
										if (fileName.endsWith(D4D_EXTENSION))
										{
											containExpectedFiles = true;
										}
									}
									if (containExpectedFiles)
									{
										scanIdDirs.add(scanIdPath);
									}
								}
							}
						}
					}
					// Patient folders without any qualifying scan folder are dropped silently, so
					// the shown count covers only usable folders.
					if (scanIdDirs.size() > 0)
					{
						CadCamPatient patient = new CadCamPatient(patientDir, scanIdDirs);
						ccPatients.add(patient);
					}
				}
			}
		}
		
		if (ccPatients != null && ccPatients.size() > 0)
		{
			m_pathSelectionValid = true;
			// The label shows the number of accepted patient folders, not the number of scan
			// folders.
			m_patientAmountLabel.setText(ResImg3D.L_PATIENT_FOLDERS_FOUND + " " + ccPatients.size());
		}
		else
		{
			m_pathSelectionValid = false;
			m_patientAmountLabel.setText(ResImg3D.L_PATIENT_FOLDERS_FOUND + " " +  0);
			JOptionPane.showMessageDialog(m_Owner, ResImg3D.MSG_NO_CADCAM_DIRS_FOUND, ResApp.T_CADCAM,
				JOptionPane.ERROR_MESSAGE);
		}
		tryEnableImportButton();
	}
	
	/**
	 * Next is always enabled in case mode. In patient mode it is enabled only after a browse that
	 * found at least one folder; for example, a browse finding 2 folders enables it, and a later
	 * empty browse disables it again.
	 */
	private void tryEnableImportButton()
	{
		boolean caseImportSelected = impCasePrompt.isSelected();
		if (!caseImportSelected && (!m_pathSelectionValid || ccPatients.size() <= 0))
		{
			m_ButtonOK.setEnabled(false);
		}
		else
		{
			m_ButtonOK.setEnabled(true);
		}
		repaint();
	}
	
	
	/**
	 * Pairs one chosen patient folder with the qualifying scan folders found beneath its
	 * restorations folder; launchPatientsImport reads both through the getters.
	 */
	class CadCamPatient
	{
		File 					patientDir;
		ArrayList<File> 		scanIdDirs;
		CPatient 				linkedPatient;
		
		public CadCamPatient(File patientDir, ArrayList<File> scanIdDirs)
		{
			this.patientDir = patientDir;
			this.scanIdDirs = scanIdDirs;
		}

		public File getPatientDir()
		{
			return patientDir;
		}
		public void setPatientDir(File patientDir)
		{
			this.patientDir = patientDir;
		}
		public ArrayList<File> getScanIdDirs()
		{
			return scanIdDirs;
		}
		public void setScanIdDirs(ArrayList<File> scanIdDirs)
		{
			this.scanIdDirs = scanIdDirs;
		}
		public CPatient getLinkedPatient()
		{
			return linkedPatient;
		}
		public void setLinkedPatient(CPatient linkedPatient)
		{
			this.linkedPatient = linkedPatient;
		}
	}

}
