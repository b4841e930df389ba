package renvitec.ui;
import com.pixelmed.dicom.DicomDirectoryRecord;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageList;
import belsatec.uikit.RxDialog;

import vallanix.patient.IPatientSelection;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.StorageMsgOut;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import solmetra.types.CPatient;

@SuppressWarnings("serial")
public class DicomDirDlg extends RxDialog implements IPatientSelection {
	protected JTree m_Tree;

	protected IImagingProxy m_ImagingProxy;

	
	protected Runnable m_PrevImgRunnable;
	protected ArrayList<CDecodedImage> m_PrevImgs = new ArrayList<CDecodedImage>();
	protected boolean m_PrevImgsLoaded = false;
	protected ImageIcon m_NoPreviewImage;
	
	// m_Studies = [studyInstanceUID -> [seriesInstanceUID -> [images]]]
	protected HashMap<String, HashMap<String, Vector<StudyImage>>> m_Studies = new HashMap<String, HashMap<String, Vector<StudyImage>>>();
	protected HashMap<String, String> m_StudyIDs = new HashMap<String, String>();
	protected HashMap<String, String> m_StudyDates = new HashMap<String, String>();
	protected HashMap<String, String> m_StudyTimes = new HashMap<String, String>();
	protected HashMap<String, String> m_StudyDescs = new HashMap<String, String>();
	protected HashMap<String, String> m_StudyAcces = new HashMap<String, String>();
	
	/**
	 * Fills m_Studies and the per-study lookup maps for one patient, skipping archived images. Any
	 * exception ends the whole pass, leaving the maps partly filled.
	 */
	protected void getStudies(CPatient patient) {
		// Populate internal hashmap of studies, series, and images.
		try {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(patient.getPersonID());
			LinkedList<ImageInfo> imgInfos = m_ImagingProxy.getImageInfos(imageInfo);
			Study study = new Study();
			study.setPatientID(patient.getPersonID());
			ArrayList<CStudy> studies = m_ImagingProxy.selectCStudies(study);
			
			// remove surface scans
			LinkedList<ImageInfo> surfaceScanList = new LinkedList<ImageInfo>();			
			// remove 3D Scan from list
			for (ImageInfo ii : imgInfos) {
				if (ii != null && (ii.getImageType() == 8 || ii.getImageType() == 9)) {
					surfaceScanList.add(ii);
				}
			}
			
			// remove material files from list
			for (ImageInfo ii : imgInfos) {
				if (ii != null && (ii.getImageType() == 12)) {
					surfaceScanList.add(ii);
				}
			}
			
			// Entries are removed only after both scans finish, because removing from the list
			// inside its own for-each loop would throw ConcurrentModificationException.
			for (ImageInfo ii : surfaceScanList) {
				imgInfos.remove(ii);
			}
			surfaceScanList.clear();
			
			for (ImageInfo ii : imgInfos) {
				// Both UIDs are generated fresh for every image, so each image missing a study UID
				// ends up alone in its own new study and series.
				String studyUIDforMissing = sellemex.tools.DicomTools.generateUID(0);
				String seriesUIDforMissing = sellemex.tools.DicomTools.generateUID(0);
				
				CImage cimage = m_ImagingProxy.getCImage(ii, false, false);
				if (cimage != null && !cimage.isArchived()) {
					CStudy cstudy = null;
					// cstudy stays null when no study holds this image ID, and the StorageMsgOut
					// helpers below are given that null.
					for (CStudy stu : studies) {
						CStudyImage csi = stu.findImageByID(ii.getImageID());
						if (csi != null) {
							cstudy = stu;
							break;
						}
					}
					ImageAttrib aStudyUID = cimage.getAttrib(4);
					ImageAttrib aSeriesUID = cimage.getAttrib(16);
					ImageAttrib aStudyID = cimage.getAttrib(18);
					String studyInstanceUID;
					if (aStudyUID != null && aStudyUID.getStringValue() != null) {
						studyInstanceUID = aStudyUID.getStringValue();
					}
					else {
						// The generated UID is written back through the proxy, so later calls find
						// it on the image and group the image the same way.
						cimage.replaceAttribute(4, studyUIDforMissing);
						m_ImagingProxy.updateImage(cimage);
						studyInstanceUID = studyUIDforMissing;
					}
					String seriesInstanceUID;
					// When the study UID had to be generated, the series UID is replaced too, even
					// if one exists, so an image moved into a new study never keeps a series from
					// its old study.
					if (aSeriesUID != null && aSeriesUID.getStringValue() != null && !studyInstanceUID.equalsIgnoreCase(studyUIDforMissing)) {
						seriesInstanceUID = aSeriesUID.getStringValue();
					}
					else {
						cimage.replaceAttribute(16, seriesUIDforMissing);
						m_ImagingProxy.updateImage(cimage);
						seriesInstanceUID = seriesUIDforMissing;
					}
					String studyID = "";
					if (aStudyID != null) {
						studyID = aStudyID.getStringValue();
						m_StudyIDs.put(studyInstanceUID, studyID);
					}
					
					String studyDate = StorageMsgOut.getImageStudyDate(cstudy, ii)[1];
					String studyTime = StorageMsgOut.getImageStudyTime(cstudy, ii)[1];
					
					// These maps are keyed by study UID, so the last image read for a study sets
					// its date, time, ID and description.
					m_StudyDates.put(studyInstanceUID, studyDate);
					m_StudyTimes.put(studyInstanceUID, studyTime);
					String studyDesc = StorageMsgOut.getStudyDescription(cimage, cstudy);
					if (studyDesc != null) {
						m_StudyDescs.put(studyInstanceUID, studyDesc);
					}
					// The image's own attribute 5 takes precedence, and the study's accession
					// number is used only when it is absent.
					String accessionNumber = cimage.getStringAttrib(5);
					if (accessionNumber == null && cstudy != null) {
						accessionNumber = cstudy.getStudy().getAccessionNumber();
					}
					if (accessionNumber != null) {
						m_StudyAcces.put(studyInstanceUID, accessionNumber);
					}
					if (m_Studies.get(studyInstanceUID) == null) {
						HashMap<String, Vector<StudyImage>> shm = new HashMap<String, Vector<StudyImage>>();
						Vector<StudyImage> v = new Vector<StudyImage>();
						StudyImage si = new StudyImage(studyInstanceUID, ii, cimage);
						v.add(si);
						shm.put(seriesInstanceUID, v);
						m_Studies.put(studyInstanceUID, shm);
					}
					else {
						boolean bFound = false;
						HashMap<String, Vector<StudyImage>> shm = m_Studies.get(studyInstanceUID);
						Vector<StudyImage> v;
						if (shm.get(seriesInstanceUID) != null) {
							v = shm.get(seriesInstanceUID);
							bFound = true;
						}
						else {
							v = new Vector<StudyImage>();
						}
						StudyImage si = new StudyImage(studyInstanceUID, ii, cimage);
						v.add(si);
						if (!bFound) {
							shm.put(seriesInstanceUID, v);
						}
					}
				}
			}
			
		} catch (Exception e) {
			RxLogWriter.LOG.info("DicomDirDlg:getStudies - "+e.getMessage(), true);
		}
	}
	
	/**
	 * Synchronized so that two loads cannot interleave their additions to m_PrevImgs.
	 */
	private synchronized void getPreviewImages(CPatient patient) {
		LinkedList<ImageInfo> imgInfos = null;
		try {
			m_PrevImgsLoaded = false;
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(patient.getPersonID());
			imgInfos = m_ImagingProxy.getImageInfos(imageInfo);
			
			// remove surface scans
			LinkedList<ImageInfo> surfaceScanList = new LinkedList<ImageInfo>();			
			// remove 3D Scan from list
			for (ImageInfo ii : imgInfos) {
				if (ii != null && (ii.getImageType() == 8 || ii.getImageType() == 9)) {
					surfaceScanList.add(ii);
				}
			}
			
			// remove material files from list
			for (ImageInfo ii : imgInfos) {
				if (ii != null && (ii.getImageType() == 12)) {
					surfaceScanList.add(ii);
				}
			}
			
			for (ImageInfo ii : surfaceScanList) {
				imgInfos.remove(ii);
			}
			surfaceScanList.clear();
		} catch (Exception e) {
			RxLogWriter.LOG.info("DicomDirDlg:getPreviewImages - "+e.getMessage(), true);
		}
		
		// A failure while fetching or filtering the infos skips every preview, but the runnable
		// below is still queued.
		if (imgInfos != null) {
			for (ImageInfo ii : imgInfos) {
				// Each image has its own try, so one failing image does not stop the rest.
				try {
					if (ii.getImageType() == 5 && ii.getImageSubType() == 1) {
						CImage cimage = m_ImagingProxy.getCImage(ii, false, true);
						BufferedImage bi = cimage.getRawImage().getFrameAsBufferedImage(0, 16);
						CDecodedImage cdimage = new CDecodedImage(cimage);
						cdimage.setImage(bi);
						// The image is listed even when bi is null, but it is mapped by attribute
						// 3 only when both bi and that attribute are present.
						m_PrevImgs.add(cdimage);
						ImageAttrib ia = cdimage.getCImage().getAttrib(3);
						if (bi != null && ia != null) {
							updatePrevImgMap(ia.getStringValue(), cdimage);
						}
					}
					else {
						CImage cimage = m_ImagingProxy.getCImage(ii, true, true);
						CDecodedImage cdimage = new CDecodedImage(cimage);
						cdimage.decode();
						m_PrevImgs.add(cdimage);
						ImageAttrib ia = cdimage.getCImage().getAttrib(3);
						if (cdimage.getOrigImage() != null && ia != null) {
							updatePrevImgMap(ia.getStringValue(), cdimage);
						}
					}
				} catch (Exception e) {
					RxLogWriter.LOG.info("DicomDirDlg:getPreviewImages - "+e.getMessage(), true);
				}
			}
		}
		
		// The runnable is queued before the flag is set, so it can run while m_PrevImgsLoaded is
		// still false.
		SwingUtilities.invokeLater(m_PrevImgRunnable);
		
		m_PrevImgsLoaded = true;
	}
	
	/**
	 * One image in m_Studies, keeping the study UID it was grouped under together with its info
	 * and image.
	 */
	private class StudyImage {
		protected String m_StudyInstanceUID;
		protected ImageInfo m_ImageInfo;
		protected CImage m_CImage;
		public StudyImage(String studyInstanceUID, ImageInfo imageInfo, CImage cimage) {
			m_StudyInstanceUID = studyInstanceUID;
			m_ImageInfo = imageInfo;
			m_CImage = cimage;
		}
		public String getStudyInstanceUID() {
			return m_StudyInstanceUID;
		}
		public ImageInfo getImageInfo() {
			return m_ImageInfo;
		}
		public CImage getCImage() {
			return m_CImage;
		}
	}
	
	/**
	 * Builds a 150 x 80 placeholder whose attribute 3 holds sopInstance, so a click on it can
	 * still find its tree row. m_NoPreviewImage must already be set.
	 */
	private CDecodedImage createTempPreviewImage(String sopInstance) {
		int width = 150;
		int height = 80;
		String text = "No Preview";
		ImageInfo imageInfo = new ImageInfo();
		CDecodedImage cdimage = new CDecodedImage(imageInfo, null);
		ImageAttrib attrib = new ImageAttrib();
		attrib.setAttribType(3);
		attrib.setStringValue(sopInstance);
		cdimage.getCImage().replaceAttribute(attrib);
		BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

		// Get the graphics for the buffered image
		Graphics2D g2d = bimage.createGraphics();

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		g2d.setColor(Color.WHITE);

		// Clear to a transparent background
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR,
				0.0f));
		g2d.fill(new Rectangle2D.Float(0, 0, width - 1, height - 1));

		// Now draw on top of that
		Composite c = AlphaComposite.getInstance(AlphaComposite.SRC,
				(float) 1.0);
		g2d.setComposite(c);
		g2d.drawImage(m_NoPreviewImage.getImage(), 0, 0, null);
		
		// Draw a border
		g2d.setColor(Color.WHITE);
		// Drawn at width - 1 and height - 1 so the right and bottom edges fall inside the image.
		g2d.draw(new Rectangle2D.Float(0, 0, width - 1, height - 1));

		// Release the graphics
		g2d.dispose();

		// The same bitmap serves as both the full image and the thumbnail.
		cdimage.setImage(bimage);
		cdimage.setImageThumbnail(bimage);

		return cdimage;
	}

	private class ImageListMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent me) {
			ImageList list = (ImageList) me.getSource();
			if (list != null) {
				Object image = list.getSelectedImage();
				if (image != null && image instanceof CDecodedImage) {
					ImageAttrib ia = ((CDecodedImage) image).getCImage().getAttrib(3);
					if (ia != null) {
						// The search starts from the root path at row 0 and matches attribute 3
						// against the leaf records' image instance UID.
						boolean bFound = selectRowWithImageUID(m_Tree.getPathForRow(0), ia.getStringValue());
						if (!bFound) {
							JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.E_DICOMDIR_SOP_INSTANCE, DicomDirDlg.this.getTitle(), JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Depth-first search that selects and starts editing the first matching leaf. A match in a
	 * subtree does not stop the scan of its siblings, so a later matching leaf would take the
	 * selection.
	 */
	private boolean selectRowWithImageUID(TreePath path, String sopInstance) {
		boolean retVal = false;
		TreeNode node = (TreeNode) path.getLastPathComponent();
		for (Enumeration e = node.children(); e != null	&& e.hasMoreElements();) {
			TreeNode tn = (TreeNode) e.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			if (tn.isLeaf()) {
				// Compare ImageUID
				String tmpSOPInstance = getImageInstanceUID((DicomDirectoryRecord) tn);
				if (tmpSOPInstance != null && sopInstance.equals(tmpSOPInstance)) {
					m_Tree.scrollPathToVisible(tp);
					m_Tree.setSelectionPath(tp);
					m_Tree.startEditingAtPath(tp);
					return true;
				}
			}
			boolean bFound = selectRowWithImageUID(tp, sopInstance);
			if (bFound) {
				retVal = true;
			}
		}
		return retVal;
	}
	
}
