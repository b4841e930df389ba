/*
 * Lists the volumes described by the given ImageInfo list so one can be picked. For each entry it
 * loads a CImage through the module's imaging proxy and builds a thumbnail. It reuses a preview
 * from the module's volume preview when the same image ID is found there, and otherwise creates
 * one. The preview column scales each thumbnail to 150x150 the first time it renders and caches
 * the resulting icon. OK or a double-click rereads the selected image from the database through
 * the module and stores it for getSelectedImage.
 */
package torrotor.compare;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.TableModelSurfaceScan;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * Dialog for selecting one of the patient's closed volumes.
 */
public class VolumeSelectionDlg extends RxDialog {

	protected Frame m_ParentFrame;
	private Img3DModule m_Module;

	/**
	 * The arrays below are sized from this list, but only images that load successfully are filled
	 * in, in m_VolumesList order. For example, with 3 entries where the second fails, indices 0
	 * and 1 are filled and index 2 stays null.
	 */
	private Vector<ImageInfo> m_ClosedImagesOfThisPatient;
	protected RxTable m_ImageTable;
	protected JPanel m_TablePanel;
	protected CImage m_SelectedImage;
	protected LinkedList<CImage> m_VolumesList;
	/**
	 * Holds the unscaled previews; an entry is cleared once its scaled icon is cached in m_Icons
	 * and marked in m_IconInitializedArray.
	 */
	protected BufferedImage[] m_Thumbnails;
	protected ImageIcon[] m_Icons;
	protected boolean[] m_IconInitializedArray;
	protected ImageIcon m_NoPreviewIcon;
	
	public VolumeSelectionDlg(Frame frameParent, Img3DModule module, Vector<ImageInfo> closedImages) {
		super(frameParent, ResImg3D.L_SELECT + " Volume", true, true);
		
		m_NoPreviewIcon = ResImg.loadIcon("icon_no_preview.png");
		m_ParentFrame = frameParent;
		m_Module = module;
		m_ClosedImagesOfThisPatient=closedImages;
		create_GUI();
		pack();
	}

	protected void create_GUI() {
		try {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(m_Module.m_CPatient.getPersonID());
			imageInfo.setImageType(CImage.TYPE_CBCT);
			imageInfo.setImageSubType(CImage.IST_3D_IMAGE);

			m_VolumesList = new LinkedList<CImage>();
			CImage cimage;
			BufferedImage preview;
			m_Thumbnails = new BufferedImage[m_ClosedImagesOfThisPatient.size()];
			 m_IconInitializedArray  = new boolean[m_ClosedImagesOfThisPatient.size()];
			 m_Icons  = new ImageIcon[m_ClosedImagesOfThisPatient.size()];
			
				int i = 0, row;
				preview = null;
				for (ImageInfo ii : m_ClosedImagesOfThisPatient) {
					ii.getImageID();
					cimage = null;
					try {
						// A failure here is logged and that entry is skipped, so i does not
						// advance and the thumbnails stay aligned with m_VolumesList.
						cimage = m_Module.m_ImagingProxy.getCImage(ii, false, true);
					} catch (Exception ex) {
						RxLogWriter.LOG.error(ex);
					}
					if (cimage != null) {
						m_VolumesList.add(cimage);
						// initialize the thumbnail
						if (m_Module.m_VolumePreview == null || m_Module.m_VolumePreview.m_VolumeTableModel == null
								|| m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages == null) {
							m_Thumbnails[i] = ImageTools.createPreviewImage(cimage);
							preview = null;
						} else {
							// get the thumbnail image from the double
							// loop with volume preview's list of images
							// (and its 2d array of preview images)
							row = 0;
							// row indexes m_CImages and m_PreviewImages in parallel. If no image
							// ID matches, the thumbnail stays null and the row shows the
							// no-preview icon.
							for (CImage ci : m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages) {
								if (ci.getImageID() == cimage.getImageID()) {
									if (row < m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages.length
											&& m_Module.m_VolumePreview.m_PreviewImages[row] != null)
										preview = m_Module.m_VolumePreview.m_PreviewImages[row];
									if (preview == null)
										preview = ImageTools.createPreviewImage(ci);
									m_Thumbnails[i] = preview;
									preview = null;
									break;
								}
								row++;
							}
						}
						i++;
					}
				}

		} // end try
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.debug("VolumeSelectionDlg:create_GUI() - " + e);
			for (StackTraceElement ste : e.getStackTrace())
				RxLogWriter.LOG.debug(ste);
			JOptionPane.showMessageDialog(m_ParentFrame, ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
		}

		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_TablePanel.setCursor(null);
		String[] columnHeaders = { ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_COMMENTS, ResImg.L_PREVIEW };
		
		TableModelSurfaceScan tableModel = new TableModelSurfaceScan(columnHeaders, m_VolumesList);
		m_ImageTable = new RxTable<>(tableModel);

		m_ImageTable.setCursor(null);

		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ImageTable.getBackground());
		sp.getViewport().add(m_ImageTable);
		sp.setCursor(null);
		m_TablePanel.add(sp);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);

		setBackground(LAFConstants.TAB_BLUE);

		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click behaves exactly like the OK button.
				if (e.getClickCount() == 2) {
					onOK();
				}
			}
		};
		m_ImageTable.addMouseListener(mouseListener);
		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(m_TablePanel);

		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

		// Matches the 150-pixel square thumbnails drawn by the renderer below.
		m_ImageTable.setRowHeight(150);
		m_ImageTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					JLabel label = (JLabel) c;

					// remove tool tip from parameterless Super 
					label.setToolTipText("");
					this.setToolTipText("");

					// The row index is used directly as the array index, which relies on table
					// rows following the order in which m_VolumesList was filled.
					if (m_Thumbnails[row] != null) {
						// scale the thumbnail once and cache its icon
						if (!m_IconInitializedArray[row]) {
							BufferedImage thumbnail = new BufferedImage(150, 150, BufferedImage.TYPE_3BYTE_BGR);
							Graphics2D g2d = (Graphics2D) thumbnail.getGraphics();
							g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							// Corner-to-corner mapping stretches the whole preview into the
							// 150x150 image, so a 300x200 preview is scaled without keeping its
							// aspect ratio.
							g2d.drawImage(m_Thumbnails[row], 0, 0, thumbnail.getWidth() - 1, thumbnail.getHeight() - 1, 0, 0, m_Thumbnails[row].getWidth() - 1, m_Thumbnails[row].getHeight() - 1, null);
							g2d.dispose();
							ImageIcon ii = new ImageIcon(thumbnail);
							m_Icons[row] = ii;
							m_IconInitializedArray[row] = true;
							// Releases the unscaled preview; the flag in m_IconInitializedArray
							// then tells this row apart from one that never had a thumbnail.
							m_Thumbnails[row] = null;
							label.setIcon(ii);
						} else {
							label.setIcon(m_Icons[row]);
						}
					} else {
						// A row whose thumbnail was never set shows the no-preview icon.
						if(!m_IconInitializedArray[row]){ 
							label.setIcon(m_NoPreviewIcon);
						}else{
							if(m_Icons!=null && m_Icons[row]!=null){
								label.setIcon(m_Icons[row]);
							}
						}
					}
				}
				return c;
			}

		});

		m_ImageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				if (!lse.getValueIsAdjusting()) {
				}
			}
		});

		addOkCancelPanel();
	}

	@Override
	public int getHelpCode() {
		return 590;
	}

	@Override
	public void onOK() {
		CImage cimage = null;
		try {
			cimage = getSelectedCImage(m_ButtonOK);
			if (cimage==null)
				return;
			m_SelectedImage = cimage;
		} catch (Throwable e) {
			RxLogWriter.LOG.debug("VolumeSelectionDlg:onOK() - " + e);
		}
		this.dispose();
	}
	
	/**
	 * Rereads the selected image from the database using the listed image's info. Returns null
	 * after showing a prompt when no row is selected or the read gives null.
	 */
	private CImage getSelectedCImage(Component source) throws RemoteException, Exception {
		int nIndex = m_ImageTable.getSelectedRow();
		if (nIndex >= 0 && m_VolumesList.get(nIndex) != null) {
			ImageInfo info = m_VolumesList.get(nIndex).getImageInfo();
			CImage cimage = m_Module.readImageFromDB(info, false);
			if(cimage!=null)return cimage;
		}
		JOptionPane.showMessageDialog(source, ResImg3D.MSG_PLEASE_SELECT_AN_IMAGE, null, JOptionPane.PLAIN_MESSAGE);
		
		return null;
	}

	/**
	 * Stays null unless an OK ended with a successfully read image.
	 */
	public CImage getSelectedImage() {
		return m_SelectedImage;
	}

}
