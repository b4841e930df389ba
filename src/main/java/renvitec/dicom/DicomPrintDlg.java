/*
 * Modal dialog that collects DICOM print settings for a printer AE and sends each page of an
 * IPrintImage source to it through DcmPrint. The constructor either refuses when no printer AE is
 * present or builds the form with create_GUI, which pre-fills fields from the AE's attributes (101
 * film size, 103 magnification, 108 include margins) and picks orientation from the first page's
 * shape. setMargins, setOrientation and setFilmBoxSize are meant to be called after construction
 * and before onOK, which writes chosen attributes back into the AE, optionally crops each page,
 * prints it and restores the original image. onSelectAe can swap the target AE in between.
 */
package renvitec.dicom;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.img.ResImg;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.ui.IPrintImage;

import vallanix.res.ResResource;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.service.DcmPrint;
import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * @brief Dialog for settings for Dicom printing
 * 
 **/
public class DicomPrintDlg extends RxDialog {
    /**
     * Indices into the orientation combo; they match the order of the options array built in
     * create_GUI, so PORTRAIT is 0 and LANDSCAPE is 1.
     */
    protected static int IDX_PORTRAIT = 0;
    protected static int IDX_LANDSCAPE = 1;
    private Frame m_Owner;
    private CPatient m_CPatient;
    private CUser m_CUser;
    private IImagingProxy m_ImagingProxy;
    private IBaseProxy m_BaseProxy;
    private IPrintImage m_ImageSource;
    /**
     * Static, so the last accepted magnification is shared by every dialog instance and survives
     * between openings; a negative value means create_GUI should derive it from AE attribute 103.
     */
    private static double m_Magnification = -1.0;

    private RxTextField m_MagnField;
    private JComboBox m_OrientationCombo;
    private JComboBox m_FilmSizeCombo;
    private JCheckBox m_IncludeMargins;
    private JTextField m_RemoteAeField;

    private CDicomAe m_CDicomAe;
    private String m_ClientAeTitle;

    /**
     * Crop rectangle in image pixels, set by setMargins; with width or height left at 0 no
     * cropping happens in onOK.
     */
    int m_MarginLeft;
    int m_MarginTop;
    int m_Width;
    int m_Height;

    public DicomPrintDlg(Frame owner, Component source, IBaseProxy baseProxy, IImagingProxy imagingProxy,
            CPatient cpatient, CUser cuser, IPrintImage imageSource, CDicomAe cdicomAe, String clientAeTitle) {
        super(owner, ResImg.L_DICOM_PRINT, true, true, false);
        m_Owner = owner;
        m_BaseProxy = baseProxy;
        m_ImagingProxy = imagingProxy;
        m_CPatient = cpatient;
        m_CUser = cuser;
        m_ImageSource = imageSource;
        m_CDicomAe = cdicomAe;
        m_ClientAeTitle = clientAeTitle;

        // Without an AE the dialog is disposed before create_GUI runs, so none of the form fields
        // exist and onOK must not be reached.
        if ((m_CDicomAe == null) || (m_CDicomAe.getAe() == null)) {
            JOptionPane.showMessageDialog(owner, ResImg.MSG_NO_PRINTER_AE_DEFINED,
                    ResImg.ERR_NO_PRINTER_AE_DEFINED, JOptionPane.ERROR_MESSAGE);
            this.dispose();
        } else {
            create_GUI();

            if (source != null) {
                this.setLocationRelativeTo(source);
            }
        }
    }

    /**
     * Expects at least four entries in the order left, top, width, height; for example {10, 20,
     * 800, 600} later crops an 800x600 region starting at pixel (10, 20).
     */
    public void setMargins(int[] margins) {
        m_MarginLeft = margins[0];
        m_MarginTop = margins[1];
        m_Width = margins[2];
        m_Height = margins[3];
    }

    @Override
    protected int getHelpCode() {
        return 432;
    }

    /**
     * Reads the form, stores film size and margin choice into the AE, then prints every page in
     * order; on any failure an error dialog is shown and the dialog stays open, otherwise it is
     * disposed.
     */
    @Override
    protected void onOK() {
        DicomAe p = m_CDicomAe.getAe();
        String aeTitle = p.getAeTitle();
        String hostName = p.getHostName();
        int port = p.getPortNumber();

        // Magnification below 0.5 becomes -1.0 and above 3.0 is capped, e.g. 0.3 gives -1.0 and
        // 4.2 gives 3.0; unparsable text leaves the previous static value untouched.
        try {
            String magnStr = m_MagnField.getText();
            double magn = Double.parseDouble(magnStr);
            if (magn < 0.5) {
                magn = -1.0;
            } else if (magn > 3.0) {
                magn = 3.0;
            }
            m_Magnification = magn;
        } catch (Throwable t) {
            // do nothing
        }
        int orientationIdx = m_OrientationCombo.getSelectedIndex();
        String orientation = null;
        // Any other index, such as -1 with nothing selected, falls back to the first item,
        // PORTRAIT.
        if ((orientationIdx == IDX_PORTRAIT) || (orientationIdx == IDX_LANDSCAPE)) {
            orientation = (String) m_OrientationCombo.getItemAt(orientationIdx);
        } else {
            orientation = (String) m_OrientationCombo.getItemAt(0);
        }

        // Index 0 is the default entry, so attribute 101 is only replaced when a specific film
        // size is chosen and otherwise keeps its earlier value.
        if (m_FilmSizeCombo.getSelectedIndex() > 0) {
            String item = (String) m_FilmSizeCombo.getSelectedItem();
            m_CDicomAe.replaceAttribute(101, item);
        }
        m_CDicomAe.replaceAttribute(108, m_IncludeMargins.isSelected() ? 1 : 0);

        int p1 = 0;
        BufferedImage old = null;
        try {
            int no = m_ImageSource.getNumberOfPages();
            for (p1 = 0; p1 < no; p1++) {
                DcmPrint print = new DcmPrint();
                CDecodedImage cdImage = m_ImageSource.getPrintImage(p1);
                if (cdImage != null) {
                    // Cropping applies only when margins are excluded and a positive size was
                    // given; getSubimage throws if the rectangle reaches outside the page, which
                    // lands in the outer catch and its error dialog.
                    if ((!m_IncludeMargins.isSelected()) && (m_Width > 0) && (m_Height > 0)) {
                        old = cdImage.getImage();
                        BufferedImage newImage = new BufferedImage(m_Width, m_Height, old.getType());
                        if (newImage != null) {
                            Graphics g = newImage.createGraphics();
                            g.drawImage(old.getSubimage(m_MarginLeft, m_MarginTop, m_Width, m_Height), 0, 0, null);
                            cdImage.setImage(newImage);
                            RxLogWriter.LOG.debug("DicomPrintDlg:onOK:clipping margins from image:" + m_MarginLeft + ":"
                                    + m_MarginTop + ":" + m_Width + ":" + m_Height);
                        } else {
                            RxLogWriter.LOG.debug("DicomPrintDlg:onOK:error creating subimage");
                        }
                    }
                    
                    // DEBUG
                    File dbgFile = null;
                    try {
                        // Each printed page is written as a PNG to the temp directory, numbered
                        // from 1, and removed once the page has been sent. A write failure is only
                        // logged and does not stop printing.
                        String fname = FileTools.getTempDir() + "PmDicomPrint_" + (p1 + 1) + ".png";                   
                        dbgFile = new File(fname);
                        ImageIO.write(cdImage.getImage(), "png", dbgFile) ;
                    }catch (Exception e) {
                        RxLogWriter.LOG.debug("write failed\n" + e) ;
                    }
                    try {
                        print.printImage(cdImage, orientation, m_Magnification, m_CDicomAe,
                                m_ClientAeTitle, m_ImagingProxy, m_CPatient);
                    } finally {
                        if (dbgFile != null) {
                            dbgFile.delete();
                        }
                    }
                    // restore old image
                    if (old != null) {
                        cdImage.setImage(old);
                    }
                    // Each page is followed by a one-second pause before the next page is sent.
                    Thread.sleep(1000);
                }
            }
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(this, ResImg.T_DICOM_ERROR + "\n" + t, ResImg.T_DICOM_ERROR,
                    JOptionPane.ERROR_MESSAGE);
            // restore old image
            if (old != null) {
                m_ImageSource.getPrintImage(p1).setImage(old);
            }
            return;
        }
        this.dispose();
    }

    public void setOrientation(int orientation) {
        m_OrientationCombo.setSelectedIndex(orientation);
    }

    public void setFilmBoxSize(int box) {
        m_FilmSizeCombo.setSelectedIndex(box);
    }

    /**
     * Closes without printing or changing the AE's attributes.
     */
    @Override
    protected void onCancel() {
        this.dispose();
    }

    /**
     * Builds two input panels: the read-only called/calling AE titles with a selection button,
     * then magnification, orientation, film size and the margins checkbox, followed by the
     * OK/Cancel row.
     */
    private void create_GUI() {
        Container c = this.getContentPane();

        RxTextField calledApTitleField = null;
        RxTextField callingAeTitleField = null;

        Action a = new AbstractAction("...") {
            public void actionPerformed(ActionEvent e) {
                onSelectAe();
            }
        };

        JButton bo = new JButton(a);
        m_RemoteAeField = new RxTextField(16);

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panel.add(m_RemoteAeField);
        panel.add(PanelFactory.createFillerX());
        panel.add(bo);

        calledApTitleField = (RxTextField) m_RemoteAeField;
        callingAeTitleField = new RxTextField(16);

        String[] labels = { ResImg.L_DICOM_AE_TITLE,
                ResResource.L_CALLING_AE_TITLE };
        JComponent[] fields = { panel,
                callingAeTitleField };
        panel = PanelFactory.createInputPanel(labels, fields, null);
        c.add(panel);

        c.add(PanelFactory.createFillerY());
        c.add(PanelFactory.createFillerY());

        // set data to fields
        DicomAe p = m_CDicomAe.getAe();

        calledApTitleField.setText(p.getAeTitle());

        callingAeTitleField.setText(m_ClientAeTitle);

        // set not editable
        calledApTitleField.setEditable(false);
        callingAeTitleField.setEditable(false);
        callingAeTitleField.setFocusable(false);

        // magnification field
        m_MagnField = new RxTextField(4, 5);
        // The AE value is only consulted while the static field is still negative; here values
        // under 0.5 become 0.0 and a missing attribute leaves the field at its current value, so
        // the text shows -1.0 in that case.
        if (m_Magnification < 0) {
            double magn = 1.0;
            String magnStr = m_CDicomAe.getStringAttrib(103);
            if (magnStr != null) {
                try {
                    magn = Double.parseDouble(magnStr);
                } catch (Throwable t) {
                    magn = 1.0;
                }
                if (magn < 0.5) {
                    magn = 0.0;
                } else if (magn > 3.0) {
                    magn = 3.0;
                }
                m_Magnification = magn;
            }
        }
        m_MagnField.setText(Double.toString(m_Magnification));

        // orientation
        String[] options = { "PORTRAIT", "LANDSCAPE" };
        m_OrientationCombo = new JComboBox(options);

        // film size
        String[] fs = DcmConstants.getFilmSizes();
        // Entry 0 of this array is relabelled as the default; the combo itself is filled from
        // DcmConstants.FILM_SIZES and only the row count uses this array's length plus one.
        fs[0] = RxText.L_DEFAULT;
        m_FilmSizeCombo = new JComboBox(DcmConstants.FILM_SIZES);
        m_FilmSizeCombo.setMaximumRowCount(fs.length + 1);

        String magnLabel = ResImg.L_DICOM_MAGNIFICATION + " " + "(" + 0.5 + "..."
                + 3.0 + ", " + ResImg.L_DICOM_MAGNIFICATION_NOT_USED + ")";

        m_IncludeMargins = new JCheckBox();
        String[] labels1 = { magnLabel, ResImg.L_DICOM_FILM_ORIENTATION, ResImg.L_DICOM_FILM_SIZE,
                ResImg.L_DICOM_INCLUDE_MARGINS };
        JComponent[] fields1 = { m_MagnField, m_OrientationCombo, m_FilmSizeCombo, m_IncludeMargins };

        // Selecting a value not in the combo's list leaves the current selection unchanged.
        String filmSize = m_CDicomAe.getStringAttrib(101);
        if (filmSize != null) {
            m_FilmSizeCombo.setSelectedItem(filmSize);
        }

        m_IncludeMargins.setSelected(m_CDicomAe.getIntAttrib(108) == 1);

        panel = PanelFactory.createInputPanel(labels1, fields1, null);
        c.add(panel);

        c.add(PanelFactory.createFillerY());

        // Orientation is guessed from the first page only, e.g. 1200x800 selects LANDSCAPE and
        // 800x1200 or a square page selects PORTRAIT; the source must return a page at index 0.
        int w = m_ImageSource.getPrintImage(0).getWidth();
        int h = m_ImageSource.getPrintImage(0).getHeight();

        if (w > h) {
            m_OrientationCombo.setSelectedIndex(IDX_LANDSCAPE);
        } else {
            m_OrientationCombo.setSelectedIndex(IDX_PORTRAIT);
        }

        addOkCancelPanel();

        this.pack();

        this.setLocationRelativeTo(m_Owner);
    }

    /**
     * Opens the AE selection dialog and, when it returns 0 with a non-null choice, replaces the
     * target AE so later onOK calls use its title, host and port; the calling title field is left
     * as it was.
     */
    public void onSelectAe() {
        boolean selectionOnly = true;
        ArrayList<CDicomAe> aeList = null;

        DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(this, ResImg.L_SELECT_PRINTER_AE, m_BaseProxy,
                m_ImagingProxy, aeList, m_CDicomAe, false);
        aeDlg.setVisible(true);

        if (aeDlg.getReturnValue() == 0) {
            CDicomAe cae = aeDlg.getSelectedAe();
            if (cae != null) {
                m_CDicomAe = cae;
                m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
            }
        }
    }
}
