package renvitec.ui;
import com.pixelmed.dicom.AttributeList;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.io.File;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.RxBurner;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import vallanix.patient.IPatientSelection;
import vallanix.res.ResResource;
import vallanix.tools.ExportGUIComponentFactory;
import vallanix.tools.ResTools;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.pmdicom.DicomAttributeConstructUtil;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

public class DicomDirDlg extends RxDialog implements IPatientSelection {
	protected boolean m_IsInViewerMode = false;
	protected boolean m_ImportPatients;
	protected CUser m_CUser;
	protected CPatient m_CPatient;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	protected IResourceProxy m_ResourceProxy;
	protected IBaseProxy m_BaseProxy;
	protected int m_ClientWsID;
	protected JCheckBox m_AllowDuplicates;
	protected JCheckBox m_PromptOnExisting;
	protected JCheckBox m_AnonymizeFile;
	protected JCheckBox m_CbSkipViewerLauncher;
	protected RxTextField m_ISOImageFileTF;
	private JRadioButton m_rbExportWithViewer;
	private JRadioButton m_rbExportWithViewerToISO;
	private JRadioButton m_rbBurnWithViewer;
	protected RxTextField m_DicomDirFile;
	protected int m_Duplicates;
	protected AttributeList m_List;
	protected ProgressMonitor m_ProgressMonitor;
	protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();
	protected Runnable m_PM_Runnable;
	protected Vector<String> m_IncludedPatients = new Vector<String>();
	protected Vector<String> m_ExcludedPatients = new Vector<String>();
	protected String m_Error = null;
	private ExportGUIComponentFactory.LanguageComboBox m_CBLanguage;
	private ExportGUIComponentFactory.PlatformComboBox m_CBPlatform;
	private ExportGUIComponentFactory.BurningSpeedComboBox m_CBBurningSpeed;
	/**
	 * Makes m_CPatient the patient for the images that follow, inserting or reviving the person
	 * when m_ImportPatients is set. Returns false to skip this patient's images. A person is asked
	 * about at most once per dialog: accepted IDs go to m_IncludedPatients, declined ones to
	 * m_ExcludedPatients.
	 */
	private boolean setDICOMPatient(CPatient cpatient) {
		boolean patient_refresh = false;
		try {
			if (m_ImportPatients) {
				CPatient patient = cpatient;
				Person person = patient.getPerson();
				if (ResTools.personExists(this,m_ResourceProxy, person, false)==false) {
					try {
						if (person.getLanguageID() == null) {
							person.setLanguageID(RxSettings.getGS(60, ""));
						}
						m_CPatient = m_ResourceProxy.insertCPatient(patient);
						patient_refresh = true;
						m_IncludedPatients.add(String.valueOf(m_CPatient.getPersonID()));
					} catch (Throwable ex) {
						String strCaption;
						// The insert failed, so m_CPatient still holds any patient set earlier in
						// this dialog. That decides the caption.
						if (m_CPatient == null) {
							strCaption = ResResource.E_INSERT_PATIENT;
						} else {
							strCaption = ResResource.E_UPDATE_PATIENT;
						}
						RxLogWriter.LOG.error(strCaption, ex);
						String strMsg = strCaption + "\n" + ex.getMessage();
						RxLogWriter.LOG.error(ex);
						JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
						return false;
					}
				} else {
					//select matching persons from resource service db
					LinkedList<Person> persons = null;
					// Lookup by external ID comes first. Name and birth date are tried only when
					// that returns null. An empty list throws on getFirst and ends in the outer
					// catch with m_Error set.
					persons = ResTools.findPersonByExtID(m_ResourceProxy,person.getExternalID(), person.getOtherID());
					if (persons == null)
					{
						persons = ResTools.findPersonByNameAndBirthDate(m_ResourceProxy, person);
					}
					if (persons != null) {
						patient.setPerson(persons.getFirst());
						String personID = String.valueOf(patient.getPersonID());
						// A person declined earlier is skipped silently, without asking again.
						if (m_ExcludedPatients.indexOf(personID) >= 0) {
							return false;
						}
						// Deleted patients are undeleted without asking. Inactivated and active
						// ones are confirmed only when m_PromptOnExisting is checked.
						if (ResTools.isPatientDeleted(m_ResourceProxy,patient.getPersonID())) {
							if (m_IncludedPatients.contains(personID) == false) {
								m_IncludedPatients.add(personID);
							}
							ResTools.undeletePatient(m_ResourceProxy,patient.getPersonID(), m_CUser.getPersonID());
							patient_refresh = true;
						}
						else if (ResTools.isPatientInactivated(m_ResourceProxy,patient.getPersonID())) {
							if (m_IncludedPatients.contains(personID) == false && m_PromptOnExisting.isSelected()) {
								if (JOptionPane.showConfirmDialog(this,
										ResResource.L_PATIENT + " " +
												patient.getLastName() + ", " + patient.getFirstName() + 
												" (" + String.valueOf(patient.getExternalID()) + ") "
												+ ResImg.T_DICOMDIR_CONFIRM_IMPORT,
												ResImg.L_EXPORT_DICOMDIR,
												JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
									m_ExcludedPatients.add(personID);
									return false;
								}
							}
							if (m_IncludedPatients.contains(personID) == false) {
								m_IncludedPatients.add(personID);
							}
							ResTools.reactivatePatient(m_ResourceProxy,patient.getPersonID(), m_CUser.getPersonID());
							patient_refresh = true;
						}
						else {
							if (m_IncludedPatients.contains(personID) == false && m_PromptOnExisting.isSelected()) {
								if (JOptionPane.showConfirmDialog(this,
										ResResource.L_PATIENT + " " +
												patient.getLastName() + ", " + patient.getFirstName() + 
												" (" + String.valueOf(patient.getExternalID()) + ") "
												+ ResImg.T_DICOMDIR_CONFIRM_IMPORT,
												ResImg.L_EXPORT_DICOMDIR,
												JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE)
												== JOptionPane.NO_OPTION) {
									m_ExcludedPatients.add(personID);
									return false;
								}
								// Recorded only after a confirmed prompt. With prompting off, an
								// active patient is never added to m_IncludedPatients.
								m_IncludedPatients.add(personID);
							}
						}
						m_CPatient = patient;
					}
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("DicomDirDlg:storeCDImageToDB - Tried to setup patient for DICOMDIR - "+e.getMessage(), true);
			m_Error = ResImg.E_IMPORT_DICOMDIR;
			return false;
		}
		// The patient list is refreshed later on the event thread, and never in viewer mode.
		if (patient_refresh && !m_IsInViewerMode) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					IPatientModule pats = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
					if (pats != null) {
						pats.refreshPatientList();
					}
				}
			});
		}
		return true;
	}	
	/**
	 * Only the UID check decides whether the image is added to m_ImportedImages.
	 */
	private boolean storeCDImageToDB(CDecodedImage cdimage) {
		CDecodedImage cdImage = cdimage;
		if (checkUID(cdImage) == false) {
			return false;
		}
		saveImageToDB(cdImage);
		m_ImportedImages.add(cdImage);
		return true;
	}
	/**
	 * Attribute type 3 is compared with stored images. A missing or empty value, or
	 * m_AllowDuplicates, lets the image through. A match counts in m_Duplicates and skips the
	 * image. A lookup error shows a message and also skips it.
	 */
	private boolean checkUID(CDecodedImage cdImage) {
		if (m_AllowDuplicates.isSelected()) {
			return true;
		}
		try {
			String uid = cdImage.getCImage().getStringAttrib(3);			
			if (uid == null || uid.length()<=0) {
				return true;
			} else {
				ImageAttrib attrib = new ImageAttrib();
				attrib.setAttribType(3);
				attrib.setStringValue(uid);
				LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(attrib);
				if (attribs == null || attribs.size()<=0) {
					return true;
				} else {
					m_Duplicates++;
					return false;
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, 
					ResImg.E_DICOM_CHECK + "\n" + e.getMessage(), 
					this.getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	/**
	 * Nothing is stored when no patient is set, yet true is still returned. Fields already present
	 * in the image are kept. Only zero or unset values get defaults from the user and the current
	 * date and time.
	 */
	private boolean saveImageToDB(CDecodedImage cdImage) {
		CImage cimage;
		if (m_CPatient != null) {
			setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			cimage = cdImage.getCImage();
			cimage.resetShapes();
			ImageInfo imageInfo = cimage.getImageInfo();
			if (m_CPatient != null) {
				if (imageInfo.getPatientID()==0) {
					imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
				}
			}
			if (m_CUser != null) {
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
				cimage.replaceAttribute(23, m_CUser.getPersonID());
				if (imageInfo.getOperatorID() <1) {
					imageInfo.setOperatorID(m_CUser.getPersonID());
				}				
			}
			int nType = cdImage.getImageType();
			// An unknown image type aborts this image before anything is written.
			if (nType < 0) {
				setCursor(Cursor.getDefaultCursor());	// cancel import if image type is unknown
				return false;
			}
			imageInfo.setImageType(nType);
			if (imageInfo.getImageDate()==0) {
				imageInfo.setImageDate(RxTimeTools.getDateInt());
			}
			if (imageInfo.getImageTime()==0) {
				imageInfo.setImageTime(RxTimeTools.getTimeInt());
			}
			imageInfo.setBitDepth(ImageTools.getBitDepth(cdImage.getOrigImage()));
			if (imageInfo.getImageSource()==0) {
				imageInfo.setImageSource(3);
			}

			try {
				// Only images without an ID are inserted, so an image already in the database is
				// not stored twice.
				if (cdImage.getImageID()==0) {
					boolean returnData = false;
					imageInfo.setUpdatedBy(m_CUser.getPersonID());
					cdImage.getCImage().getRawImage();
					if (nType != 5) {
						cdImage.getCImage().setRawImage(null);	// keep raw data only for image type 5
					}
					CStudy cstudy = null;
					CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, cimage, cimage.getArrImage(),m_ClientWsID,returnData);
					cimage = cdImage.getCImage();
					cimage.updateContents(savedImage);						
					// Embedded content data is applied to the saved image and written back with a
					// second update. It is then dropped so it is not carried further.
					if (cimage.getContentData()!=null && cimage.getContentData().length > 0) {
						DicomAttributeConstructUtil.updateImageFromXMLData(
								m_ImagingProxy,
								cimage.getContentData(), 
								cimage,
								m_CPatient);
						cimage = m_ImagingProxy.updateImage(cimage);
						cimage.setContentData(null);
					}
					cimage.resetImageArr();
				}
			} catch (Throwable ex) {
				setCursor(Cursor.getDefaultCursor());
				RxLogWriter.LOG.error(ex);
				JOptionPane.showMessageDialog(this, ResImg.E_DATABASE +" "+ex.getMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
		setCursor(Cursor.getDefaultCursor());
		return true;
	}	
	@Override
	public final void onOK() {
	}
	/**
	 * Recursively enables or disables every button under c. Other components keep their state. Any
	 * exception stops the rest of the walk.
	 */
	private void setContainerEnabledMode(Container c, boolean bEnabled) {
		Component[] comps = c.getComponents();
		try {
			for (int i=0; i<comps.length; i++) {
				if (Class.forName("javax.swing.AbstractButton").isInstance(comps[i])) {
					comps[i].setEnabled(bEnabled);
				}
				if (Class.forName("java.awt.Container").isInstance(comps[i]))
						setContainerEnabledMode((Container)comps[i],bEnabled);
			}
		} catch (Exception e) { 
			RxLogWriter.LOG.error("DicomDirDlg: setContainerEnabledMode: ", e);
			RxLogWriter.LOG.catching(e);
		}
	}
	private void exportDicomDir() {
		final Runnable disposeExportDlg = new Runnable() {
			public void run() {
				if (m_ProgressMonitor != null){
					m_ProgressMonitor.close();
				}
				dispose();
				if (m_Error!=null) {
					JOptionPane.showMessageDialog(DicomDirDlg.this, m_Error,
							ResImg.E_EXPORT_DICOMDIR,
							JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(DicomDirDlg.this, 
							ResImg.T_DICOMDIR_EXPORT_SUCCESS, 
							getTitle(), 
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		};
		// Dialog choices are read on the calling thread, before the export thread starts.
		final boolean exportWithViewerToISO = m_rbExportWithViewerToISO.isSelected();
		final boolean burnWithViewer = m_rbBurnWithViewer.isSelected();
		final int burningSpeed = m_CBBurningSpeed.getSelectedBurnSpeed();
		final boolean exportViewer = m_rbExportWithViewer.isSelected();
		final boolean skipViewerLauncher = m_CbSkipViewerLauncher.isSelected();
		final String viewerLanguage = m_CBLanguage.getLanguageAbbreviation();
		final int viewerPlatform = m_CBPlatform.getPlatform();
		final boolean writeInfoFile = exportViewer || burnWithViewer || exportWithViewerToISO;
		
		// Without a burner, a warning is shown and the method returns before any progress monitor
		// exists. A changed burn speed is stored in local setting 1300. If storing it fails, the
		// error is logged and the export goes on.
		if (burnWithViewer) {
			if (RxBurner.isBurnerAvailable()) {
				// store the burning speed to local settings if it has changed:
				final int currentValue = CLocalSettings.getIntVal(1300);
				final int currentSelection = m_CBBurningSpeed.getSelectedBurnSpeed();
				
				if (currentValue != currentSelection) {
					// update to local settings
					LocalSetting localSetting = new LocalSetting();
					localSetting.setSKey(1300);
					localSetting.setIntValue(currentSelection);
					try {
						DbTools.updateSetting(m_BaseProxy, 1300, m_ClientWsID, localSetting);
					} catch (final Exception e) {
						RxLogWriter.LOG.info(this.getClass().getSimpleName() + "::exportDicomDir: Exception when updating local setting");
						RxLogWriter.LOG.catching(e);
					}
				}
					
			} else {
				JOptionPane.showMessageDialog(this, ResImg.MSG_BURN_NOT_SUPPORTED, this.getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// When a viewer step follows, the image phase gets 50. The viewer step then reports from
		// 50, or 75 for a plain viewer export, up to 100.
		if (burnWithViewer || exportWithViewerToISO || exportViewer) {
			m_PM_Runnable = createProgressMonitorRunnable(50);
		} else {
			m_PM_Runnable = createProgressMonitorRunnable(100);
		}
		createProgressMonitor(ResImg.T_EXPORT_IMAGES);
		
		Thread progressthread = new Thread("ExportDicomDirThread "+RxTimeTools.getDateTimeString()) {
			public void run() {
				String TEMP_DIR = FileTools.getTempDir()+"viewer/";

				try {
					String basePath;
					String dicomFileName;

					if (burnWithViewer || exportWithViewerToISO) {
						final File tempDir = new File(TEMP_DIR);
						// Emptied first so files from an earlier run do not end up on the disc or
						// ISO.
						tryDeleteTempFolder(TEMP_DIR);
						if (!tempDir.exists()) {
							tempDir.mkdirs();
						}
						basePath = TEMP_DIR;
						// With a viewer, the DICOMDIR file sits at <base>/<image
						// folder>/DICOMDIR/DICOMDIR. Without one, the text field names the
						// DICOMDIR file itself and its parent folder is the base.
						dicomFileName = basePath + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER +  FileTools.getFileSeparator() + "DICOMDIR" + FileTools.getFileSeparator() + "DICOMDIR";
					} else {
						if (exportViewer) {
							basePath =  m_DicomDirFile.getText();
							dicomFileName = basePath + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER +  FileTools.getFileSeparator() + "DICOMDIR" + FileTools.getFileSeparator() + "DICOMDIR";
						} else {
							dicomFileName = m_DicomDirFile.getText();
							basePath = new File(dicomFileName).getParent();
						}
					}
					RxLogWriter.LOG.debug("Exporting dicomdir to: " + basePath + " with dicomname: " + dicomFileName);
					// Anonymization changes m_List in place, before the exportable list is built
					// from it.
					if (m_AnonymizeFile!=null && m_AnonymizeFile.isSelected()) {
						anonymizeDirectoryFile(m_List);
					}
					
					final String attributePath;
					
					// Attributes are built relative to the folder that holds the DICOMDIR file.
					if (burnWithViewer || exportViewer || exportWithViewerToISO) {
						File dicomDir = new File(dicomFileName);
						attributePath = dicomDir.getParent();
					} else {
						attributePath = basePath;
					}
					createExportableAttributeList(attributePath, writeInfoFile);
					// Explicit VR Little Endian transfer syntax
					m_List.write(dicomFileName, "1.2.840.10008.1.2.1", true, true);
					boolean success = true;
					
					if (exportViewer) {
						ExportTools.exportWithViewer(DicomDirDlg.this, basePath, m_App, m_ProgressMonitor, 75, 100, viewerPlatform, skipViewerLauncher, viewerLanguage);
					} else if (exportWithViewerToISO) {
						String isoFileName = m_ISOImageFileTF.getText().trim();
						
						ExportTools.exportWithViewerToISO(DicomDirDlg.this, isoFileName, basePath, m_App, m_ProgressMonitor, 50, 100, true, viewerPlatform, skipViewerLauncher, viewerLanguage);
					} else if (burnWithViewer ) {
						success = ExportTools.exportWithViewerAndBurn(DicomDirDlg.this, basePath, m_App, m_ProgressMonitor, 50, 100, true, viewerPlatform, skipViewerLauncher, viewerLanguage, burningSpeed);
					}
					
					// Only burning returns a flag. The other paths report failure through m_Error
					// or an exception.
					if (!success && m_Error == null) {
						m_Error = ResImg.MSG_EXPORT_FAILED;
					}
					
					// Closing the dialog and showing the result has to run on the event thread.
					SwingUtilities.invokeLater(disposeExportDlg);
				} catch (Exception e) {
					m_Error = e.getMessage();
					RxLogWriter.LOG.catching(e);
					SwingUtilities.invokeLater(disposeExportDlg);
				}
				// Placed after the catch so the temporary folder is removed whether or not the
				// export succeeded.
				if (burnWithViewer || exportWithViewerToISO) {
					tryDeleteTempFolder(TEMP_DIR);
				}
			}
		};
		progressthread.start();
	}
}
