/*
 * Shows a modal dialog that lists a patient's surface-scan images in a table with date, comment
 * and preview columns, and keeps the one the user picks. Each constructor runs create_GUI before
 * pack. create_GUI queries the imaging proxy, filters the images by their first surface overlay,
 * and fills m_SurfaceScanList plus three arrays indexed by row: raw preview images, cached icons,
 * and flags saying whether a row's icon is ready. The preview column's renderer reads those arrays
 * lazily and turns a raw preview into a scaled, cached icon the first time the row is painted. A
 * double click or OK stores the selected row's image, which getSelectedImage returns once the
 * dialog has closed.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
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

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

public class SurfaceScanSelectionDlg extends RxDialog 
{
    protected Frame          m_ParentFrame;
    protected IImagingProxy  m_ImagingProxy;
    protected CPatient       m_CPatient;
    /**
     * Images that passed the filters, in the order they were added; a row's index here is also its
     * index into the three arrays below.
     */
    LinkedList<CImage> 		 m_SurfaceScanList = null;
    protected RxTable 		 m_ImageTable;
    protected JPanel 		 m_TablePanel;
    protected CImage         m_SelectedImage;
    /**
     * Raw preview per row, sized to the number of infos returned; the renderer nulls an entry once
     * it has turned it into a cached icon.
     */
    protected BufferedImage[] m_Thumbnails;
    protected ImageIcon[] 	  m_Icons;
    /**
     * True once m_Icons holds the row's icon, either a CAD/CAM icon chosen in create_GUI or a
     * scaled thumbnail built by the renderer.
     */
    protected boolean[] 	  m_IconInitializedArray;
    /**
     * Fallback icon for rows that have neither a preview image nor a CAD/CAM icon.
     */
    protected ImageIcon m_ProFaceIcon = ResImg.loadIcon("icon_proface.png");
    /**
     * When false, images whose first overlay has type 9 are left out; the default keeps them.
     */
    protected boolean m_IncludeRenderingSnapshots = true;
    /**
     * When true, only images whose first overlay has type 4 are listed.
     */
    protected boolean m_IncludeImportOnly = false;
    protected ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
    protected ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
    protected ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
    protected ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
    protected ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png"); 
    protected ImageIcon m_CadCamUpper = ResImg.loadIcon("icon_cadcam_upper.png"); 
    protected ImageIcon m_CadCamLower = ResImg.loadIcon("icon_cadcam_lower.png"); 
    protected ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png"); 
    
    private SurfaceController m_SurfaceController;
    
    /**
     * Keeps the filter defaults: rendering snapshots are included and there is no import-only
     * filter.
     */
    public SurfaceScanSelectionDlg(Frame frameParent, SurfaceController surfaceController, IImagingProxy imagingProxy, CPatient cpatient )
    {
        super(frameParent, ResImg3D.L_SELECT_SURFACE_MODEL, true, true);
        m_ParentFrame = frameParent;
        m_ImagingProxy = imagingProxy;
        m_CPatient = cpatient;
        m_SurfaceController = surfaceController;
        create_GUI();
        pack();
    }

    public SurfaceScanSelectionDlg(Frame frameParent, IImagingProxy imagingProxy, CPatient cpatient, boolean includeRendSnapshots, boolean includeImportOnly)
    {
        super(frameParent, ResImg3D.L_SELECT_SURFACE_MODEL, true, true);
        m_ParentFrame = frameParent;
        m_ImagingProxy = imagingProxy;
        m_CPatient = cpatient;
        m_IncludeRenderingSnapshots = includeRendSnapshots;
        m_IncludeImportOnly = includeImportOnly;
        create_GUI();
        pack();
    }
    
    public SurfaceScanSelectionDlg(JDialog dialogParent, IImagingProxy imagingProxy, CPatient cpatient, boolean includeRendSnapshots, boolean includeImportOnly, boolean isDark)
    {
        super(dialogParent, ResImg3D.L_SELECT_SURFACE_MODEL, true, true, isDark);
        // This constructor gets no frame, so it takes the owner frame field set by the base
        // dialog; create_GUI uses m_ParentFrame as the parent of its error message.
        m_ParentFrame = m_FrameOwner;
        m_ImagingProxy = imagingProxy;
        m_CPatient = cpatient;
        m_IncludeRenderingSnapshots = includeRendSnapshots;
        m_IncludeImportOnly = includeImportOnly;
        create_GUI();
        pack();
    }

    protected void create_GUI()
    {
        try
        {
            // Query template: only the patient ID and the image type are set, so the proxy is
            // asked for every surface scan of that patient.
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(m_CPatient.getPersonID());
            imageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
            LinkedList<ImageInfo> imageInfos = m_ImagingProxy.getImageInfos(imageInfo);
            m_SurfaceScanList = new LinkedList<CImage>();
            // The arrays are sized to every returned info, so filtered-out or failing images leave
            // unused slots at the end.
            m_Thumbnails = new BufferedImage[imageInfos.size()];
            m_IconInitializedArray = new boolean[imageInfos.size()];
            m_Icons = new ImageIcon[imageInfos.size()];
            // Slot index into the three arrays, kept equal to the number of rows added, and
            // updated at the bottom of the loop.
            int i = 0;
            for (ImageInfo ii : imageInfos)
            {
                try
                {
                    boolean pixels = false;
                    boolean thumbnail = true;
                    // The local flags ask for the thumbnail but not the full pixels.
                    CImage cimage = m_ImagingProxy.getCImage(ii, pixels, thumbnail);
                    // Images without any surface overlay are dropped, and both filters below look
                    // only at the first overlay.
                    if (cimage != null && cimage.getCSurfaceOverlays().size() > 0)
                    {
                        if (m_IncludeRenderingSnapshots == false && cimage.getCSurfaceOverlays().getFirst().getType() == 9)
                        {
                            // This continue also skips the slot update at the end of the loop, so the
                            // next image takes the same slot.
                            continue;
                        }
                        if (m_IncludeImportOnly == true && cimage.getCSurfaceOverlays().getFirst().getType() != 4)
                        {
                            continue;
                        }
                        // The image is listed before its preview is decoded, so if decoding
                        // throws, the row stays and the catch below still moves the slot index
                        // past it.
                        m_SurfaceScanList.add(cimage);
                        CDecodedImage cdimage = new CDecodedImage(cimage);
                        cdimage.decode();
                        // When this is null, the CAD/CAM attributes read below choose an icon
                        // instead.
                        BufferedImage previewBIm = cdimage.getDisplayImage(false);
                        
                        ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(CImage.AT_CADCAM_STL_TYPE);
                        ImageAttrib stlOrigNameAttrib = cimage.getAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
                        
                        // -1 and the empty name mark an absent attribute; the name is lower-cased
                        // so the suffix checks ignore case.
                        int cadcamType = -1;
                        String cadcamOrigName = "";
                        
                        if (cadcamStlTypeAttrib != null)
                        {
                        	cadcamType = cadcamStlTypeAttrib.getIntValue();
                        }
                        
                        if (stlOrigNameAttrib != null)
                        {
                        	cadcamOrigName = ((stlOrigNameAttrib.getStringValue() != null) ? stlOrigNameAttrib.getStringValue() : "");
                        	cadcamOrigName = cadcamOrigName.toLowerCase();
                        }
                        
                        if (previewBIm != null)
                        {
                           	m_Thumbnails[i] = previewBIm;
                        }
                        else
                        {
                        	// Branches are tried in order, and each accepts either a name suffix
                        	// or a type number, so a name match beats a later type: a name ending
                        	// in bite.stl with type 7 gets the bite icon, not the upper one. Every
                        	// entry reaching this point gets some icon, because the last two
                        	// branches both fall back to the restoration icon.
                        	if (cadcamType > -1 || !cadcamOrigName.isEmpty())
                        	{                        	
	                    		if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") || cadcamType == 5)
	                    		{
	                    			m_Icons[i] = m_CadCamPreop;
	                    		}
	                    		else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") || cadcamType == 6)
	                    		{
	                    			m_Icons[i] = m_CadCamPrep;
	                    		}
	                    		else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") || cadcamType == 4)
	                    		{
	                    			m_Icons[i] = m_CadCamOpposing;
	                    		}
	                    		else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") || cadcamType == 3)
	                    		{
	                    			m_Icons[i] = m_CadCamBuccal;
	                    		}
	                    		else if (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") || cadcamType == 1)
	                    		{
	                    			m_Icons[i] = m_CadCamBite;
	                    		}
	                    		else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl"))
	                    		{
	                    			m_Icons[i] = m_CadCamBite;
	                    		}
	                    		else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") || cadcamType == 7)
	                    		{
	                    			m_Icons[i] = m_CadCamUpper;
	                    		}
	                    		else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") || cadcamType == 8)
	                    		{
	                    			m_Icons[i] = m_CadCamLower;
	                    		}
	                    		else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown") || cadcamOrigName.contains("restoration") || cadcamType == 0)
	                    		{
	                    			m_Icons[i] = m_CadCamRestoration;
	                    		}
	                    		else
	                    		{
	                    			m_Icons[i] = m_CadCamRestoration;
	                    		}
	                    		// Flagging the slot makes the renderer show m_Icons instead of the
	                    		// fallback icon.
	                    		if (m_Icons[i] != null)
	                    		{
	                    			m_IconInitializedArray[i] = true;
	                    		}
                        	}
                        	else
                        	{
                        		// With neither a preview nor CAD/CAM data, the slot stays empty
                        		// and unflagged, so the renderer shows the fallback icon.
                        		m_Thumbnails[i] = null;
                        	}
                        }
                    }
                }
                catch (Exception e)
                {
                    // One failing image is logged and skipped, and the slot index follows the rows
                    // added.
                    RxLogWriter.LOG.info("SurfaceScanSelectionDlg:create_GUI() - Failed to get image (id=" + ii.getImageID() + ") - " + e.getMessage(), true);
                }
                i = m_SurfaceScanList.size();
            }
        }
        catch (Throwable e)
        {
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.debug("SurfaceScanSelectionDlg:create_GUI() - " + e);
            for (StackTraceElement ste : e.getStackTrace()) 
            {
                RxLogWriter.LOG.debug(ste);
            }
            JOptionPane.showMessageDialog(m_ParentFrame, ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
        m_TablePanel = PanelFactory.createEmptyPanel(1);
        m_TablePanel.setCursor(null);

        String[] columnHeaders = {ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_COMMENTS, ResImg.L_PREVIEW};
        // The model is handed m_SurfaceScanList itself, so model row n and array slot n describe
        // the same image.
        TableModelSurfaceScan tableModel = new TableModelSurfaceScan(columnHeaders, m_SurfaceScanList);
        m_ImageTable = new RxTable<>(tableModel);
        m_ImageTable.setCursor(null);

        JScrollPane sp = new JScrollPane();
        sp.getViewport().setBackground(m_ImageTable.getBackground());
        sp.getViewport().add(m_ImageTable);
        sp.setCursor(null);
        m_TablePanel.add(sp);
        m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
        setBackground(LAFConstants.TAB_BLUE);

        MouseListener mouseListener = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click acts like OK, so it too needs a selected row.
                if (e.getClickCount() == 2)
                    onOK();
            }
        };
        m_ImageTable.addMouseListener(mouseListener);

        getContentPane().add(PanelFactory.createFillerY());
        getContentPane().add(m_TablePanel);

        tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

        // Matches the 150 by 150 thumbnails built in the renderer below.
        m_ImageTable.setRowHeight(150);

        // Preview cells get a label whose text is empty from the model, and this renderer puts the
        // row's icon on the standard label.
        m_ImageTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (c instanceof JLabel)
                {
                    JLabel label = (JLabel)c;
                    label.setToolTipText("");
                    setToolTipText("");

                    // The first paint of a row with a raw preview builds and caches a 150 by 150
                    // icon, then drops the raw image; later paints reuse m_Icons.
                    if (   m_Thumbnails[row] != null) 
                    {
                        if (!m_IconInitializedArray[row])
                        {
                        	BufferedImage thumbnail = new BufferedImage(150, 150, BufferedImage.TYPE_3BYTE_BGR);

                        	Graphics2D g2d = (Graphics2D)thumbnail.getGraphics();
                        	g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                        	int rw = m_Thumbnails[row].getWidth();
                        	int rh = m_Thumbnails[row].getHeight();

                        	int rwo = 0;
                        	int rho = 0;

                        	// Scale comes from the longer side so the image fits, and the shorter
                        	// side is centered between bands, which stay black in the new image.
                        	// Example: 300x200 gives scale 2 and rho 100, so it is drawn at y 25
                        	// as 150x100. 200x300 gives scale 2 and rwo 100, so it is drawn at x
                        	// 25 as 100x150. A square image fills all of 150x150.
                        	double scalex = (double) rw / thumbnail.getWidth();
                        	double scaley = (double) rh / thumbnail.getHeight();
                        	double scale = scalex;

                        	if (rw < rh)
                        	{
                        		rho = 0;
                        		rwo = rh - rw;
                        		scale = scaley;
                        	}
                        	if (rh < rw)
                        	{
                        		rho =  rw - rh; // top
                        		rwo = 0; // left, right;
                        		scale = scalex;
                        	}

                        	g2d.drawImage(m_Thumbnails[row], (int)(rwo / 2 / scale), (int)(rho / 2 / scale), thumbnail.getWidth() - (int)(rwo / scale), thumbnail.getHeight() - (int)(rho / scale), null);
                        	g2d.dispose();
                        	
                        	ImageIcon ii = new ImageIcon(thumbnail);
                        	m_Icons[row] = ii;
                        	m_IconInitializedArray[row] = true;
                        	m_Thumbnails[row] = null;                        	
                        	label.setIcon(ii);
                        }
                    	else                        	
                    	{
                    		label.setIcon(m_Icons[row]);
                    	}
                    }
                    else
                    {
                    	// Without a raw preview, a flagged row shows its CAD/CAM or cached icon,
                    	// and any other row shows the fallback.
                    	if (!m_IconInitializedArray[row])
                        {
                    		label.setIcon(m_ProFaceIcon);
                    	}
                    	else
                    	{
                    		if (m_Icons != null && m_Icons[row] != null)
                    		{
                    			label.setIcon(m_Icons[row]);
                    		}
                    	}
                    }
                }
                return c;
            }

        });

        m_ImageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent event)
            {
                if (!event.getValueIsAdjusting())
                {
                }
            }
        });

        addOkCancelPanel();
    }

    @Override
    public int getHelpCode()
    {
        return 590;
    }

    @Override
    public void onOK()
    {
        // m_ButtonOK serves as the parent of the message that asks the user to select an image.
        CImage cimage = getSelectedCImage(m_ButtonOK);
        if (cimage == null)
            return;
        
        m_SelectedImage = cimage;
        // Only a valid selection closes the dialog; otherwise it stays open after the message.
        dispose();
    }

    private CImage getSelectedCImage(Component source)
    {
        // The selected view row is used directly as the list index.
        int nIndex = m_ImageTable.getSelectedRow();
        if (nIndex >= 0 && m_SurfaceScanList != null)
        {
            CImage cimage = m_SurfaceScanList.get(nIndex);
            if (cimage != null)
                return cimage;
        }
        JOptionPane.showMessageDialog(source, ResImg3D.MSG_PLEASE_SELECT_AN_IMAGE, null, JOptionPane.PLAIN_MESSAGE);
        return null;
    }
    
    
    /**
     * Null until OK succeeds, so a cancelled dialog yields null.
     */
    public CImage getSelectedImage()
    {
        return m_SelectedImage;
    }

}
