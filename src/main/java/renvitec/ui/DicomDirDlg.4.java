package renvitec.ui;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectoryRecord;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageList;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import vallanix.patient.IPatientSelection;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

/**
 * Dialog for importing images from and exporting images to DICOMDIR files. The referenced images are shown in a tree with a checkbox per node, so the user can select as many of them as he wants.
 */
@SuppressWarnings(
{ "rawtypes" })
public class DicomDirDlg extends RxDialog implements IPatientSelection
{
	/** True if the dialog exports a DICOMDIR, false if it imports one.*/
	protected boolean m_ExportMode;

	/** True if the dialog is used by the DICOM viewer*/
	protected boolean m_IsInViewerMode = false;

	/** Tree, showing a list with referenced files.*/
	protected JTree m_Tree = null;

	/** Dicom-Directory-filename*/
	protected String parentFilePath;
	/** ImageLoader-storage class instance to pick images from.*/
	protected ImgLoader m_ImgLoader = null;
	/** ImageOverviewListener-storage instance to pick images from.*/
	protected IImgOverviewListener m_ImgOverviewListener = null;
	/** Checkbox to allow writing duplicate records to a dicom-dir*/
	protected JCheckBox m_AllowDuplicates = null;
	/** Text field holding the path of the ISO image file to be written*/
	protected RxTextField m_ISOImageFileTF = null;

	/** RadioButton to specifies whether the Dicom-Directory is exported together with the Viewer*/
	private JRadioButton m_rbExportWithViewer = null;
	/** RadioButton to specifies whether the Dicom-Directory files are to be written to an iso-File*/
	private JRadioButton m_rbExportWithViewerToISO = null;
	/** RadioButton to specifies whether the Dicom-Directory is to be burned together with the Viewer*/
	private JRadioButton m_rbBurnWithViewer = null;
	
	/** Label showing the number of selected Images.*/
	protected JLabel m_selCountLabel;
	/** Text field holding the path of the DICOMDIR file. */
	protected RxTextField m_DicomDirFile = null;

	/** Contains the number of duplicate images imported/exported (if allowed, don't count duplicates)
	 * (duplicate = exact same sopisntanceuid)*/
	protected int m_Duplicates;
	/** Hashmap, that uses the tree nodes as keys and their checkboxes as values.*/
	protected HashMap m_ChkBoxes;
	/** ProgressMonitor, showing the progress of a load-/export-/index-operation.*/
	protected ProgressMonitor m_ProgressMonitor;
	/** Counter, counting the written files.*/
	protected int m_FilesWritten;


	/** Vector for CDecoded Images.*/
	protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();

	/** Runnable-Object, updating the progress monitor.*/
	protected Runnable m_PM_Runnable;

	/** This list displays the images to import*/
	protected ImageList m_ImgList = new ImageList(Color.WHITE);

	/** Current previews*/
	protected ArrayList<CDecodedImage> m_PrevImgs = new ArrayList<CDecodedImage>();

	/** Study images, grouped by two string keys.*/
	protected HashMap<String, HashMap<String, Vector<StudyImage>>> m_Studies = new HashMap<String, HashMap<String, Vector<StudyImage>>>();

	/** Study ID mapping.*/
	protected HashMap<String, String> m_StudyIDs = new HashMap<String, String>();


	/** Preview images by key.*/
	protected HashMap<String, CDecodedImage> m_PrevImgMap = new HashMap<String, CDecodedImage>();

	/**Vector which holds all the currently included patient-ids*/
	protected Vector<String> m_IncludedPatients = new Vector<String>();

	/**Vector which holds all the currently excluded patient-ids*/
	protected Vector<String> m_ExcludedPatients = new Vector<String>();

	/** An error occured, check  this String for more details.*/
	protected String m_Error = null;


	/** The previodusly opened file to import*/
	private String m_lastOpenedFileName = "";

	/** Has the OK Button been pressed*/
	protected volatile boolean m_OKButtonPressed = false;

	/** Class holding all the important Image/StudyInfos like the StudyInstanceUID, the actual Image (CImage) and its imageInfo.
	 * 
	 *
	 */
	@SuppressWarnings("unused")
	private class StudyImage
	{
		/** StudyInstanceUID of this StudyImage.*/
		protected String m_StudyInstanceUID;
		/** ImageInfo of this StudyImage.*/
		protected ImageInfo m_ImageInfo;
		/** CImage itself.*/
		protected CImage m_CImage;


		/**Standard Constructor. Takes a StudyInstanceUID, ImageInfo and CImage.
		 * @param studyInstanceUID StudyInstanceUID of the correspondin IMageInfo-Object.
		 * @param imageInfo ImageInfo of the corresponding image
		 * @param cimage CImage, the actual image.*/
		public StudyImage(String studyInstanceUID, ImageInfo imageInfo, CImage cimage)
		{ m_StudyInstanceUID = studyInstanceUID; m_ImageInfo = imageInfo; m_CImage = cimage; }

		/** Return the StudyInstanceUID
		 * @return StudyInstanceUID*/
		public String getStudyInstanceUID() { return m_StudyInstanceUID; }
		/** Return the ImageInfo.
		 * @return ImageInfo*/
		public ImageInfo getImageInfo() { return m_ImageInfo; }
		/** Return the CImage.
		 * @return CImage*/
		public CImage getCImage() { return m_CImage; }

	}


	/** Holds the SeriesInstanceUID and SOPInstanceUID of an image.*/
	private class UIDWrapper
	{
		/** SeriesInstanceUID storage field.*/
		public String m_SeriesInstanceUID = null;
		/** SOPInstanceUID storage field.*/
		public String m_SOPInstanceUID = null;
	}

	/** Stores an imported image together with its patient and the file from which it was imported.*/
	private class CDImageWrapper
	{
		/** CDecodedImage instance*/
		private CDecodedImage m_CDecodedImage = null;
		/** CPatient instance*/

		private CPatient m_CPatient = null;
		/** The filename of the image*/
		private String m_Filename = null;

		/** Standard Constructor.*/
		public CDImageWrapper(CDecodedImage cdimage, CPatient cpatient, String filename)
		{
			m_CDecodedImage = cdimage;
			m_CPatient = cpatient;
			m_Filename = filename;
		}

		/** Returns m_CDecodedImage.
		 * @return m_CDecodedImage*/
		public CDecodedImage getCDecodedImage()
		{ return m_CDecodedImage; }

		/** Returns the patient of the given m_CDecodedImage.
		 * @return m_CPatient
		 */
		public CPatient getCPatient()
		{ return m_CPatient; }

		/** Returns the filename of the given image
		 * @return m_Filename
		 */
		public String getFilename()
		{ return m_Filename; }

		/** Cleans up all used internal references.*/
		public void cleanUp()
		{ m_CDecodedImage = null; m_CPatient = null; m_Filename = null; }

	}


	/** Set when the import has finished or was aborted*/
	private boolean m_finished = false;

	/** Whether SF CT images are contained*/
	protected boolean m_ContainsSF_CT = false;
	/** Have the SF CTs already been imported*/
	protected boolean m_SF_CTs_Done = false;

	/** Hashtable storing the imported 3d images file paths */
	protected Hashtable<Integer, String> m_Imported3DFilePaths = new Hashtable<Integer, String>();

	/** Handles the OK-button-press route.*/
	public void onButtonOkPress()
	{

		RxLogWriter.LOG.debug("DiComDirDlg::onButtonOkPress() >");


		// Reset the per-run state so values from a previous press do not carry over.
		m_OKButtonPressed = true;

		m_ContainsSF_CT = false;

		m_finished = false;

		m_SF_CTs_Done = false;

		if(m_IncludedPatients != null)
			m_IncludedPatients.clear();

		if(m_ExcludedPatients != null)
			m_ExcludedPatients.clear();

		TreePath rootPath;

		// Import runs on a background thread, so this returns at once and the dialog stays open
		// until updateGUI disposes it.
		if (m_ExportMode == false)
			importDicomFiles();

		else
		{
			//check whether the Filename-Textbox was filled properly
			boolean checkFileName = !(m_rbBurnWithViewer.isSelected() || m_rbExportWithViewerToISO.isSelected());
			boolean checkISOFileName = m_rbExportWithViewerToISO.isSelected();
			String filename;

			//file-text field was filled.
			if(checkFileName)
			{
				filename = m_DicomDirFile.getText();

				// Only an empty name is rejected. A name made of blanks passes this check.
				if (filename.length() == 0)
				{
					JOptionPane.showMessageDialog(this, ResImg.T_SPECIFY_FILENAME, ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				//if file exists, should we re-write it?
				else if (getFileExists(m_rbExportWithViewer.isSelected() ? filename + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER : filename))
				{					
					// Only an explicit No aborts. Closing the question dialog returns
					// CLOSED_OPTION, and the export then goes on and overwrites.
					if (JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE, ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
						return;//File exists, so don't overwrite.					
				}
			}

			//iso-file textfield was filled 
			if(checkISOFileName)
			{
				filename = m_ISOImageFileTF.getText();

				if (filename.length() == 0)
				{
					JOptionPane.showMessageDialog(this, ResImg.T_SPECIFY_ISO_IMAGE_FILENAME, ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				//if file exists, should we re-write it?
				else if (getFileExists(filename))
				{					
					if (JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE, ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
						return;//File exists, so don't overwrite.					
				}

				String suffix = ".iso";
				//append .iso-suffix, if necessary
				if(!filename.toLowerCase().trim().endsWith(suffix))
				{
					filename += suffix;
					m_ISOImageFileTF.setText(filename);
				}

			}

			//are studies selected?
			rootPath = m_Tree.getPathForRow(0);
			if (getSelImgCount(rootPath) == 0)
			{
				JOptionPane.showMessageDialog(this, ResImg.T_SELECT_AT_LEAST_ONE, ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			exportDicomDir();
		}

		// Reached in import mode even when importDicomFiles returned early. In export mode the
		// early returns above skip it.
		m_lastOpenedFileName = m_DicomDirFile.getText();

		RxLogWriter.LOG.debug("DiComDirDlg::onButtonOkPress() <");
	}

	/** Handler-method, finishing the cancel-button-action (cleaning up and disposing the dialog).*/
	private void onButtonCancelPress()
	{
		// Clean up before disposing, so the dialog no longer holds the preview and study images
		// once it is gone.
		cleanUp();
		dispose();
	}

	/** Cleans up references.*/
	private void cleanUp()
	{

		RxLogWriter.LOG.debug("------------------------------- DicomDirDlg - cleanUp()  ---------------------");

		// Exceptions are only logged, so a failing cleanup never stops the following dispose().
		try
		{
			if (m_PrevImgMap != null)
				m_PrevImgMap.clear();

			RxLogWriter.LOG.debug("DicomDirDlg: cleanUp():  m_ImgList.size() removeAll()");

			m_ImgList.removeAll();
			m_PrevImgs.clear();
			m_ImportedImages.clear();

			// cleanup studies HashMap
			for (Iterator itr = m_Studies.keySet().iterator(); itr.hasNext();)
			{

				String key = (String) itr.next();

				HashMap<String, Vector<StudyImage>> map = m_Studies.get(key);

				// Entries are removed through the iterators, because removing them through the map
				// while iterating would throw a ConcurrentModificationException. The inner vectors
				// are cleared first, so a vector still referenced elsewhere no longer holds the
				// images.
				for (Iterator secondItr = map.keySet().iterator(); secondItr.hasNext();)
				{
					String keyVect = (String) secondItr.next();
					Vector<StudyImage> vect = map.get(keyVect);
					vect.clear();
					secondItr.remove();
				}

				map.clear();
				itr.remove();
			}

			// This has no effect after the loop, which already emptied the map.
			m_Studies.clear();
			m_StudyIDs.clear();

			m_PrevImgMap.clear();

			m_IncludedPatients.clear();
			m_ExcludedPatients.clear();

		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DicomDirDlg: cleanUp(): ", e);
			RxLogWriter.LOG.catching(e);
		}
	}

	/** Given a filename, check if the file exists.
	 * @param filename Filename of the file to be checked.
	 * @return <code>true</code>, if it exists, false otherwise.*/
	private boolean getFileExists(String filename)
	{
		File f = new File(filename);
		return f.exists();
	}

	/** Updates the Label showing the number of selected images.*/
	private void updateSelImgCount()
	{
		if (m_Tree == null)
			return;

		TreePath rootPath = m_Tree.getPathForRow(0);
		int nCount = getSelImgCount(rootPath);
		m_selCountLabel.setText(String.valueOf(nCount));
	}

	/** Returns the number of selected images.
	 * @param path Treepath to count the images from on.
	 * @return the number of selected images.*/
	private synchronized int getSelImgCount(TreePath path)
	{
		int nCount = 0;
		TreeNode node = (TreeNode) path.getLastPathComponent();
		// Counts only checked leaves. A checked inner node adds nothing itself; its checked leaves
		// are counted through the recursion. Every child is expected to have a checkbox in
		// m_ChkBoxes.
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
			if (chkBox.isSelected() && tn.isLeaf())
				nCount++;
			nCount += getSelImgCount(tp);
		}
		return nCount;
	}

	/** Gets the UIDs of all selected images.
	 * @param path TreePath to get the UIDs from.
	 * @return List of UIDs of all checked images.*/
	@SuppressWarnings("unchecked")
	private synchronized Vector<String> getSelImgUIDs(TreePath path)
	{
		Vector<String> v = new Vector<String>();
		String uid;
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
			// Unlike getSelImgCount, a node without a checkbox is skipped here instead of being
			// dereferenced.
			if (chkBox != null && chkBox.isSelected() && tn.isLeaf())
			{
				uid = getImageInstanceUID((DicomDirectoryRecord) tn);
				// Records without attributes or without a referenced SOP instance UID are left
				// out, so the list can be shorter than the selected-image count.
				if (uid != null)
					v.add(getImageInstanceUID((DicomDirectoryRecord) tn));
			}
			v.addAll(getSelImgUIDs(tp));
		}
		return v;
	}

	/** Returns the referenced SOP instance UID of the given Record.
	 * @param ddr The DirectoryRecord to check for.
	 * @return The referenced SOP instance UID, or null if the record has no attributes or no such UID.*/
	private String getImageInstanceUID(DicomDirectoryRecord ddr)
	{
		AttributeList al = ddr.getAttributeList();
		if (al != null && al.size() > 0)
		{
			UniqueIdentifierAttribute aSOPInstanceUID = (UniqueIdentifierAttribute) al.get(TagFromName.ReferencedSOPInstanceUIDInFile);
			if (aSOPInstanceUID != null)
				return aSOPInstanceUID.getSingleStringValueOrEmptyString();
		}
		return null;
	}

	/** Recurses through every Childrenss CheckBox.
	 * Just checks and unchecks all CheckBoxes.
	 * @param path TreePath to check the children's states.
	 * @param bSelected Boolean for the test: should the checkbox be set to selected or not.*/
	private void setChildrenSelected(TreePath path, boolean bSelected)
	{
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
			// Sets every node below the path but not the node at the path itself. The caller
			// handles that one.
			chkBox.setSelected(bSelected);
			setChildrenSelected(tp, bSelected);
		}
	}

	/** Goes through the tree recursively and imports those images selected, in a background thread.*/
	@SuppressWarnings("rawtypes")
	protected void importDicomFiles()
	{
		// default: no errors.
		m_Duplicates = 0;
		m_Error = null;

		m_ImportedImages.clear();

		TreePath rootPath = m_Tree.getPathForRow(0);

		if (getSelImgCount(rootPath) == 0)
		{
			JOptionPane.showMessageDialog(this, ResImg.T_SELECT_AT_LEAST_ONE, getTitle(), JOptionPane.ERROR_MESSAGE);
			// Marks the run as over even though nothing was imported, so the state does not read
			// as an import still in progress.
			m_finished = true;
			return;
		}

		//disable OK- and Cancel-buttons
		final Runnable disableButtons = new Runnable()
		{
			public void run()
			{ if (m_ButtonOK != null) m_ButtonOK.setEnabled(false); if (m_ButtonCancel != null) m_ButtonCancel.setEnabled(false); }
		};
		final Runnable enableButtons = new Runnable()
		{
			public void run()
			{ if (m_ButtonOK != null) m_ButtonOK.setEnabled(true); if (m_ButtonCancel != null) m_ButtonCancel.setEnabled(true); }
		};


		//updateGUI-Runnable
		final Runnable updateGUI = new Runnable()
		{
			public void run()
			{
				if (m_ImgLoader != null && m_ImportedImages != null)
				{
					// Iterate over a copy, because the import thread fills m_ImportedImages and
					// iterating the shared Vector directly could fail with a
					// ConcurrentModificationException.
					Vector<CDecodedImage> importedImages = new Vector<CDecodedImage>(m_ImportedImages);

					for (CDecodedImage cdimage : importedImages)
						m_ImgLoader.addImage(cdimage);

					if (importedImages.size() > 0)
					{
						m_ImgLoader.sortData();
						// False keeps the entries already in the overview, so the new images are
						// added to the current list instead of replacing it.
						boolean flushOldImageList = false;
						m_ImgOverviewListener.refreshImageList(flushOldImageList);

					}
				}

				// Duplicates are reported only when they were not allowed. If the checkbox is set,
				// the count is not shown.
				if (m_AllowDuplicates.isSelected() == false && m_Duplicates > 0)
					JOptionPane.showMessageDialog(DicomDirDlg.this, String.valueOf(m_Duplicates) + " " + ResImg.T_DICOMDIR_DUPLICATES, getTitle(), JOptionPane.INFORMATION_MESSAGE);

				if (m_Error != null)
					JOptionPane.showMessageDialog(DicomDirDlg.this, m_Error, getTitle(), JOptionPane.ERROR_MESSAGE);

				// The dialog is closed only when at least one file was imported. With zero files
				// it stays open, so the user can change the selection and try again.
				if (m_FilesWritten > 0)
				{
					// No success message in viewer mode or after an error. The dialog is still
					// disposed in both cases.
					if (!m_IsInViewerMode && m_Error == null)
						JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.T_DICOMDIR_IMPORT_SUCCESS, getTitle(), JOptionPane.INFORMATION_MESSAGE);
					cleanUp();
					dispose();
				}

				// The monitor is closed last, after the result dialogs, which are modal and block
				// until they are confirmed.
				if (m_ProgressMonitor != null)
					m_ProgressMonitor.close();

			}
		};

		createProgressMonitor(ResImg.T_IMPORT_IMAGES);

		//hashtable storing the 3d images absolute file paths
		m_Imported3DFilePaths = new Hashtable<Integer, String>();

		m_PM_Runnable = createProgressMonitorRunnable(100);


		// The timestamp in the name tells repeated import threads apart in thread dumps and logs.
		Thread progressthread = new Thread("ImportDicomDirThread " + RxTimeTools.getDateTimeString())
		{

			@Override
			public void run()
			{

				//disable buttons
				SwingUtilities.invokeLater(disableButtons);

				// This runs on the worker thread. m_FilesWritten is assigned before updateGUI is
				// queued, so updateGUI always sees the final count.
				m_FilesWritten = importSelectedImages(m_Tree.getPathForRow(0));

				//refresh list
				SwingUtilities.invokeLater(updateGUI);

				//enable buttons
				SwingUtilities.invokeLater(enableButtons);
			}

		};
		progressthread.start();
	}

	/** Creates a Progress Monitor which shows the current exporting/writing process.
	 * @param text Text to place in the ProgressMonitor.*/
	protected void createProgressMonitor(String text)
	{
		// Progress runs from 0 to 100.
		m_ProgressMonitor = new ProgressMonitor(this, text, ResImg.L_PLEASE_WAIT, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		// With both delays at zero, this first update makes the monitor appear at once instead of
		// after the default waiting time.
		m_ProgressMonitor.setProgress(1);
	}

	/** Recurses through all nodes below the given path and collects the referenced filenames of the selected leaves.
	 * @param path TreePath to check the filenames on
	 * @param filenames Filenames List to add to; a new list is created if null
	 * @return LinkedList with all selected Filenames.*/
	@SuppressWarnings("unchecked")
	private LinkedList<String> recurseSelectedFilenames(TreePath path, LinkedList<String> filenames)
	{
		// The same list is passed down the recursion, so all selected filenames from the subtree
		// collect in one list.
		if (filenames == null)
			filenames = new LinkedList<String>();
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		String filename;
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
			if (chkBox.isSelected() && tn.isLeaf())
			{
				// Each leaf is resolved together with the DICOMDIR path held in parentFilePath.
				filename = getReferencedFileName((DicomDirectoryRecord) tn, parentFilePath);
				filenames.add(filename);
			}
			recurseSelectedFilenames(tp, filenames);
		}
		return filenames;
	}
}
