package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextArea;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import renvitec.tools.ImgImporter;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

/**
 * Import of one image file (jpg, tif, png, bmp, emf or DICOM) for the current patient: the file
 * is read when the dialog is made, the user sets the imaging type, date, comment and pixel size,
 * and OK stores the image through the imaging proxy. After OK getImage returns the stored image
 * and getSaveStatus whether storing worked.
 */
public class ImageParamDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	/** imaging types offered, in CImage type codes, and their labels */
	private static final int[] IMAGE_TYPES = { CImage.TYPE_PAN, CImage.TYPE_CEPH, CImage.TYPE_INTRA, CImage.TYPE_PHOTO,
			CImage.TYPE_OTHER_2D_IMAGE };
	private static final String[] IMAGE_TYPE_NAMES = { RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL,
			RxText.L_PHOTO, RxText.L_OTHER };

	private final File m_File;
	private final boolean m_IsDicom;
	private final IImagingProxy m_ImagingProxy;
	private final CPatient m_CPatient;
	private final CUser m_CUser;
	private final int m_ClientWsID;
	private final boolean m_PatientPhoto;
	private final double m_DefaultRes;
	private final LinkedList<ImageParam> m_Params;
	private final IDicomServices m_DicomServices;
	private final CWorklistEntry m_WorklistEntry;
	private final boolean m_OutputAsDicom;

	private CDecodedImage m_CDImage;
	private boolean m_SaveStatus = false;
	private boolean m_InfoFileImported = false;

	private JComboBox<String> m_TypeCombo;
	private JTextField m_DateField;
	private JTextField m_PixelSizeField;
	private RxTextArea m_CommentsField;

	public ImageParamDlg(Frame owner, String title, File file, boolean isDicom, IImagingProxy imagingProxy,
			CPatient cpatient, CUser cuser, int clientWsID, boolean autostore, boolean patientPhoto)
	{
		this(owner, title, file, isDicom, imagingProxy, cpatient, cuser, clientWsID, autostore, patientPhoto, -1, null,
				-1, null, false, null, -2, false, 0, null);
	}

	/**
	 * @param defaultImagingType  type preselected when the file does not give one (-1: none)
	 * @param defaultAttNr        accession number given to the image (null: none)
	 * @param defaultRes          pixel size in mm preselected (-1: from the file)
	 * @param worklistEntry       worklist entry whose accession number the image takes (null: none)
	 * @param twain               the file comes from a TWAIN source
	 * @param params              image parameters stored with the image (null: none)
	 * @param twainOrientation    orientation of a TWAIN source (-1 unknown, -2 not from TWAIN)
	 * @param outputAsDicom       the image is to be stored as DICOM
	 * @param compressMode        compression of the stored image (the DICOM conversion takes it
	 *                            from the lossless compression setting, as the callers do)
	 */
	public ImageParamDlg(Frame owner, String title, File file, boolean isDicom, IImagingProxy imagingProxy,
			CPatient cpatient, CUser cuser, int clientWsID, boolean autostore, boolean patientPhoto,
			int defaultImagingType, String defaultAttNr, double defaultRes, CWorklistEntry worklistEntry,
			boolean twain, LinkedList<ImageParam> params, int twainOrientation, boolean outputAsDicom,
			int compressMode, IDicomServices dicomServices)
	{
		super(owner, title, true, true, false);
		m_File = file;
		m_IsDicom = isDicom;
		m_ImagingProxy = imagingProxy;
		m_CPatient = cpatient;
		m_CUser = cuser;
		m_ClientWsID = clientWsID;
		m_PatientPhoto = patientPhoto;
		m_DefaultRes = defaultRes;
		m_Params = params;
		m_DicomServices = dicomServices;
		m_WorklistEntry = worklistEntry;
		m_OutputAsDicom = outputAsDicom;

		m_CDImage = readFile();
		if (m_CDImage == null)
		{
			m_ReturnValue = IDCANCEL;
			return;
		}
		CImage cimage = m_CDImage.getCImage();
		ImageInfo info = cimage.getImageInfo();
		if (patientPhoto)
		{
			info.setImageType(CImage.TYPE_PHOTO);
		}
		else if (defaultImagingType > 0)
		{
			info.setImageType(defaultImagingType);
		}
		if (defaultAttNr != null)
		{
			cimage.replaceAttribute(CImage.AT_ACCESSION_NUMBER, defaultAttNr);
		}
		create_GUI(info);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Reads the file into an image; a companion info file (name.txt) fills in its values. Errors
	 * are shown and give null.
	 */
	private CDecodedImage readFile()
	{
		if (m_File == null || !m_File.isFile())
		{
			return null;
		}
		try
		{
			CDecodedImage cdimage;
			if (m_IsDicom)
			{
				DcmImage dcmImage = new DcmImage();
				// from the file's bytes, which the image keeps: the store reads its pixels from them
				dcmImage.loadImage(ralradex.tools.FileTools.readAsBytes(m_File));
				cdimage = dcmImage.getCDImage();
			}
			else
			{
				CImage cimage = new ImgImporter().read2dImageFile(m_File);
				if (cimage.getArrImage() == null)
				{
					throw new Exception(m_File.getName());
				}
				ImageInfo info = cimage.getImageInfo();
				info.setImageDate(RxTimeTools.getDateInt());
				info.setImageTime(RxTimeTools.getTimeInt());
				File infoFile = ImgImporter.locateInfoFile(m_File.getAbsolutePath());
				if (infoFile != null)
				{
					ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), cimage, null);
					m_InfoFileImported = true;
				}
				cdimage = new CDecodedImage(cimage);
				// decoded here with its bytes kept: the preview would else drop them before OK stores them
				cdimage.decode(false);
			}
			return cdimage;
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.error("ImageParamDlg: reading " + m_File + " failed", e);
			JOptionPane.showMessageDialog(getOwner(), RxText.E_ERROR + "\n" + m_File.getName() + "\n" + e.getMessage(),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private void create_GUI(ImageInfo info)
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JLabel preview = new JLabel();
		preview.setPreferredSize(new Dimension(256, 256));
		preview.setBorder(BorderFactory.createEtchedBorder());
		// decoding for the preview drops the image's data: a volume's voxels are kept for OK to store
		BufferedImage image = m_CDImage.getCImage().isRawImage() ? null : m_CDImage.getImage();
		if (image != null)
		{
			double scale = Math.min(256.0 / image.getWidth(), 256.0 / image.getHeight());
			preview.setIcon(new ImageIcon(image.getScaledInstance(Math.max(1, (int) (image.getWidth() * scale)),
					Math.max(1, (int) (image.getHeight() * scale)), Image.SCALE_SMOOTH)));
		}
		panel.add(preview);

		JPanel form = new JPanel(new GridBagLayout());
		form.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 8, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;

		m_TypeCombo = new JComboBox<String>(IMAGE_TYPE_NAMES);
		int index = indexOfType(info.getImageType());
		m_TypeCombo.setSelectedIndex(index < 0 ? IMAGE_TYPES.length - 1 : index);
		m_TypeCombo.setEnabled(!m_PatientPhoto);
		addRow(form, c, 0, RxText.L_IMAGE_TYPE, m_TypeCombo);

		m_DateField = new JTextField(Integer.toString(info.getImageDate()), 12);
		addRow(form, c, 1, RxText.L_DATE + " (YYYYMMDD)", m_DateField);

		double pixelSize = m_DefaultRes > 0 ? m_DefaultRes : m_CDImage.getCImage().getCalibScale();
		m_PixelSizeField = new JTextField(Double.toString(pixelSize), 12);
		addRow(form, c, 2, ResImg.L_PIXEL_SIZE, m_PixelSizeField);

		m_CommentsField = new RxTextArea(4, 20, 0);
		m_CommentsField.setText(m_CDImage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS, ""));
		addRow(form, c, 3, ResImg.L_COMMENTS, new JScrollPane(m_CommentsField));

		panel.add(form);
		getContentPane().add(panel);
		addOkCancelPanel();
	}

	private static void addRow(JPanel form, GridBagConstraints c, int row, String label, Component field)
	{
		c.gridy = row;
		c.gridx = 0;
		c.weightx = 0;
		form.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		form.add(field, c);
	}

	private static int indexOfType(int type)
	{
		for (int i = 0; i < IMAGE_TYPES.length; i++)
		{
			if (IMAGE_TYPES[i] == type)
				return i;
		}
		return -1;
	}

	/**
	 * Takes the values of the fields (when the dialog was built) and stores the image for the
	 * patient, converted to DICOM when the caller asked for DICOM output. A failed store is
	 * shown; the dialog then stays open and getSaveStatus is false.
	 */
	@Override
	public void onOK()
	{
		if (m_CDImage == null)
		{
			m_SaveStatus = false;
			m_ReturnValue = IDCANCEL;
			return;
		}
		CImage cimage = m_CDImage.getCImage();
		ImageInfo info = cimage.getImageInfo();
		if (m_TypeCombo != null)
		{
			// the offered types are 2D ones: a volume or a surface model read from the file keeps its type
			if (info.getImageType() != CImage.TYPE_CBCT && info.getImageType() != CImage.TYPE_SURFACE_SCAN)
				info.setImageType(IMAGE_TYPES[m_TypeCombo.getSelectedIndex()]);
			String date = m_DateField.getText().trim();
			if (date.matches("\\d{8}"))
			{
				info.setImageDate(Integer.parseInt(date));
			}
			try
			{
				double pixelSize = Double.parseDouble(m_PixelSizeField.getText().trim());
				if (pixelSize > 0 && pixelSize != cimage.getCalibScale())
				{
					cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, pixelSize);
				}
			}
			catch (NumberFormatException e)
			{
				JOptionPane.showMessageDialog(this, ResImg.L_PIXEL_SIZE + ": " + m_PixelSizeField.getText(), getTitle(),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			String comments = m_CommentsField.getText();
			if (comments != null && !comments.isEmpty())
			{
				cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
			}
		}
		else if (m_DefaultRes > 0)
		{
			cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, m_DefaultRes);
		}
		if (m_WorklistEntry != null && m_WorklistEntry.getAccessionNumber() != null)
		{
			cimage.replaceAttribute(CImage.AT_ACCESSION_NUMBER, m_WorklistEntry.getAccessionNumber());
		}
		if (m_Params != null)
		{
			cimage.setImageParams(m_Params);
		}
		info.setPatientID(m_CPatient.getPersonID());
		if (m_CUser != null)
		{
			info.setOperatorID(m_CUser.getPersonID());
		}
		try
		{
			byte[] bytes = cimage.getArrImage();
			if (m_OutputAsDicom && !m_IsDicom)
			{
				bytes = PMDcmTools.convertFromTiffToDicom(m_ImagingProxy, cimage, new TransferImage(m_CDImage.getImage()),
						null, m_CPatient, m_ClientWsID);
			}
			CImage stored = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, cimage, bytes,
					m_ClientWsID, true, m_File.getAbsolutePath(), m_DicomServices);
			if (stored == null)
			{
				throw new Exception(m_File.getName());
			}
			// a volume keeps the voxels read from the file, which the store does not hand back
			if (stored.getRawImage() == null && cimage.getRawImage() != null)
			{
				cimage.updateContents(stored);
			}
			else
			{
				m_CDImage = new CDecodedImage(stored);
				m_CDImage.decode(true);
			}
			m_SaveStatus = true;
			m_ReturnValue = IDOK;
			dispose();
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.error("ImageParamDlg: storing " + m_File + " failed", e);
			m_SaveStatus = false;
			JOptionPane.showMessageDialog(this, RxText.T_ERR_DB + "\n" + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * A file that could not be read shows no dialog (its error was shown when it was read): the
	 * import stays cancelled.
	 */
	@Override
	public void setVisible(boolean flag, boolean setAlwaysOnTop)
	{
		if (flag && m_CDImage == null)
		{
			return;
		}
		super.setVisible(flag, setAlwaysOnTop);
	}

	/**
	 * The image read from the file, or after OK the stored image; null when reading failed.
	 */
	public CDecodedImage getImage()
	{
		return m_CDImage;
	}

	public boolean getSaveStatus()
	{
		return m_SaveStatus;
	}

	/**
	 * Whether a companion info file set the image's values.
	 */
	public boolean hasXMLFileBeenImported()
	{
		return m_InfoFileImported;
	}

	/**
	 * Drops the dialog's reference to the image, so that the caller alone holds it.
	 */
	public void resetImage()
	{
		m_CDImage = null;
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
