/*
 * Splits one decoded image into parts, one for each non-void slot of the study's template, and
 * saves them as study images linked to those slots. The constructor loads the full-size image,
 * collects the slots, lays one frame per slot in a grid and sizes the panel to a scaled view. The
 * inner panel edits m_Frames in image pixels and draws them scaled by m_ViewScale. On OK the study
 * is stored if it is new, then each remaining slot gets its frame's part stored and linked, in
 * slot order. m_SavedImages and m_PendingImage let a failed save resume where it stopped, and
 * callers read getSavedImages and getStudy afterwards.
 */
package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.types.ImgLoader;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxDateTime;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Cuts one image (e.g. a scanned sheet of several exposures) into the slots of a study: one
 * frame per template slot lies over the image, first in a grid; the user moves a frame by
 * dragging it and resizes it at its lower right corner. OK stores the part under each frame as an
 * image of the slot's type for the patient and links it to its slot of the study (the study is
 * stored first when it is new).
 */
public class PartitionDialog extends RxDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Upper bound, in screen pixels, for the longer side of the shown image; smaller images are
     * shown at full size.
     */
    private static final int VIEW_SIZE = 700;
    /**
     * Used in view pixels for the corner hit distance and the size of the drawn handle, and in
     * image pixels as the smallest frame width and height.
     */
    private static final int CORNER = 10;

    private final CStudy m_CStudy;
    private final CDecodedImage m_Source;
    private final CPatient m_CPatient;
    private final CUser m_CUser;
    private final IImagingProxy m_ImagingProxy;
    private final int m_ClientWsID;

    /**
     * Non-void template slots in template order; slot i is cut from m_Frames.get(i) and is
     * labelled i + 1 on screen.
     */
    private final ArrayList<CTemplateImage> m_Slots = new ArrayList<CTemplateImage>();
    /** one frame per slot, in image pixels */
    private final ArrayList<Rectangle> m_Frames = new ArrayList<Rectangle>();
    /**
     * Parts linked so far, in slot order; its size is the index of the first slot onOK still has
     * to save, so a retry after a failure skips the slots already done.
     */
    private final LinkedList<CDecodedImage> m_SavedImages = new LinkedList<CDecodedImage>();
    /** the part stored for the next slot but not yet linked to it */
    private CDecodedImage m_PendingImage;
    /**
     * The full-size original when the source has one, else its displayed image; frames and parts
     * are measured in its pixels.
     */
    private BufferedImage m_Image;
    /**
     * Image-to-screen factor, never above 1.
     */
    private double m_ViewScale = 1.0;

    /**
     * @param studySelectionDlg the dialog the study was chosen in (not used here)
     * @param app               the application (not used here)
     */
    public PartitionDialog(Frame owner, CStudy cstudy, CDecodedImage source, StudySelectionDlg studySelectionDlg,
            CPatient cpatient, CUser cuser, IImagingProxy imagingProxy, int clientWsID, IRxApplication app)
    {
        super(owner, "Partition Image", true, true, false);
        m_CStudy = cstudy;
        m_Source = source;
        m_CPatient = cpatient;
        m_CUser = cuser;
        m_ImagingProxy = imagingProxy;
        m_ClientWsID = clientWsID;

        ImgLoader.getFullSizedImage(source, imagingProxy, owner);
        m_Image = source.getOrigImage() != null ? source.getOrigImage() : source.getImage();
        if (cstudy != null && cstudy.getCTemplate() != null)
        {
            for (CTemplateImage slot : cstudy.getCTemplate().getCTemplateImages())
            {
                if (!slot.isVoid())
                    m_Slots.add(slot);
            }
        }
        // Without an image or a slot nothing can be cut, so the dialog is left without content and
        // with IDCANCEL as its result.
        if (m_Image == null || m_Slots.isEmpty())
        {
            m_ReturnValue = IDCANCEL;
            return;
        }
        createFrames();
        // Example: a 1400 x 1000 image gives min(1.0, 700 / 1400) = 0.5 and a 700 x 500 panel,
        // while a 600 x 400 image stays at 1.0.
        m_ViewScale = Math.min(1.0, (double) VIEW_SIZE / Math.max(m_Image.getWidth(), m_Image.getHeight()));
        PartitionPanel panel = new PartitionPanel();
        panel.setPreferredSize(new Dimension((int) (m_Image.getWidth() * m_ViewScale), (int) (m_Image.getHeight() * m_ViewScale)));
        getContentPane().add(panel);
        addOkCancelPanel();
        pack();
        setLocationRelativeTo(owner);
    }

    /** the slots' frames in a grid over the whole image */
    private void createFrames()
    {
        // Example: 5 slots give cols = ceil(sqrt(5)) = 3 and rows = (5 + 2) / 3 = 2; on a 900 x
        // 601 image each frame is 300 x 300, slot 5 (i = 4) starts at (300, 300), and the integer
        // division leaves the last pixel row uncovered.
        int n = m_Slots.size();
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (n + cols - 1) / cols;
        int w = m_Image.getWidth() / cols;
        int h = m_Image.getHeight() / rows;
        for (int i = 0; i < n; i++)
        {
            m_Frames.add(new Rectangle((i % cols) * w, (i / cols) * h, w, h));
        }
    }

    public LinkedList<CDecodedImage> getSavedImages()
    {
        return m_SavedImages;
    }

    public CStudy getStudy()
    {
        return m_CStudy;
    }

    @Override
    protected void onOK()
    {
        try
        {
            Study study = m_CStudy.getStudy();
            // A study with ID 0 has not been stored yet; it gets a UID, the patient, the user and,
            // when missing, the current date and time before insertStudy, and the returned study
            // replaces the one in m_CStudy, so a retry checks that study's ID.
            if (study.getStudyID() == 0)
            {
                if (study.getStudyInstanceUID() == null)
                    study.setStudyInstanceUID(DicomTools.generateUID(1));
                study.setPatientID(m_CPatient.getPersonID());
                study.setUpdatedBy(m_CUser.getPersonID());
                if (study.getStudyDate() == 0)
                {
                    RxDateTime dateTime = RxTimeTools.getRxDateTime();
                    study.setStudyDate(dateTime.m_Date);
                    study.setStudyTime(dateTime.m_Time);
                }
                study = m_ImagingProxy.insertStudy(study);
                m_CStudy.setStudy(study);
            }
            // Starts at the first slot not yet linked; slots and frames share indexes.
            for (int i = m_SavedImages.size(); i < m_Slots.size(); i++)
            {
                CTemplateImage slot = m_Slots.get(i);
                // A part stored by an earlier attempt whose link then failed is reused instead of
                // being stored again.
                CDecodedImage cdimage = m_PendingImage;
                if (cdimage == null)
                {
                    // Resizing does not keep a frame inside the image, so only the frame's overlap
                    // with the image is cut.
                    CImage part = createPartImage(m_Frames.get(i).intersection(new Rectangle(0, 0, m_Image.getWidth(), m_Image.getHeight())), slot.getImageType());
                    CImage stored = ImageTools.insertImage(m_ImagingProxy, m_CPatient, m_CStudy, part, part.getArrImage(), m_ClientWsID, true);
                    cdimage = new CDecodedImage(stored);
                    // Kept before the link is written, so a failure in insertStudyImage leaves the
                    // stored part for the retry.
                    m_PendingImage = cdimage;
                }
                StudyImage studyImage = new StudyImage();
                studyImage.setStudyID(study.getStudyID());
                studyImage.setTemplateImageID(slot.getTemplateImageID());
                studyImage.setImageID(cdimage.getImageID());
                studyImage.setUpdatedBy(m_CUser.getPersonID());
                studyImage = m_ImagingProxy.insertStudyImage(studyImage);
                // The link succeeded, so the next slot cuts a new part.
                m_PendingImage = null;
                CStudyImage cstudyImage = new CStudyImage(studyImage);
                cstudyImage.setCDecodedImage(cdimage);
                slot.addCStudyImage(cstudyImage);
                m_SavedImages.add(cdimage);
            }
            m_ReturnValue = IDOK;
            dispose();
        }
        catch (Throwable e)
        {
            // Any failure is logged and shown; the dialog stays open and m_ReturnValue is left as
            // it was, so pressing OK again resumes at the failed slot.
            RxLogWriter.LOG.error("PartitionDialog: saving the parts failed", e);
            JOptionPane.showMessageDialog(this, "Database error\n" + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** the part under the frame as a PNG image of the given type, dated and calibrated as the source */
    private CImage createPartImage(Rectangle r, int imageType) throws Exception
    {
        // getSubimage needs a positive size, so an empty overlap is raised to 1 x 1; the PNG bytes
        // become the stored image's data.
        BufferedImage sub = m_Image.getSubimage(r.x, r.y, Math.max(1, r.width), Math.max(1, r.height));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(sub, "png", out);
        // Only the image date and time and, for a calibrated source, its scale are copied from the
        // source; the type comes from the slot.
        CImage source = m_Source.getCImage();
        ImageInfo info = new ImageInfo();
        info.setImageFormat("png");
        info.setImageType(imageType);
        info.setPatientID(m_CPatient.getPersonID());
        info.setImageDate(source.getImageInfo().getImageDate());
        info.setImageTime(source.getImageInfo().getImageTime());
        CImage part = new CImage(info, out.toByteArray());
        if (source.isCalibrated())
        {
            part.replaceAttribute(CImage.AT_CALIBRATED_SCALE, source.getCalibScale());
        }
        return part;
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    /**
     * The image with the slots' frames; frames are dragged and resized with the mouse.
     */
    private class PartitionPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Index into m_Frames of the frame under the last press, or -1; it also picks the
         * highlighted frame.
         */
        private int m_Active = -1;
        private boolean m_Resizing = false;
        /**
         * Last mouse position in view pixels; each drag event moves the frame by the change since
         * the previous event.
         */
        private int m_LastX, m_LastY;

        PartitionPanel()
        {
            MouseAdapter mouse = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // A press outside every frame leaves m_Active at -1, so the following drag
                    // changes nothing.
                    m_Active = -1;
                    m_LastX = e.getX();
                    m_LastY = e.getY();
                    // Searched from the last frame down, so where frames overlap the one painted
                    // on top wins; the corner test comes first, so a press on the handle resizes
                    // rather than moves.
                    for (int i = m_Frames.size() - 1; i >= 0; i--)
                    {
                        Rectangle v = toView(m_Frames.get(i));
                        // The corner zone reaches CORNER - 1 view pixels on each side of the lower
                        // right corner, partly outside the frame.
                        if (Math.abs(e.getX() - v.x - v.width) < CORNER && Math.abs(e.getY() - v.y - v.height) < CORNER)
                        {
                            m_Active = i;
                            m_Resizing = true;
                            return;
                        }
                        if (v.contains(e.getPoint()))
                        {
                            m_Active = i;
                            m_Resizing = false;
                            return;
                        }
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e)
                {
                    if (m_Active < 0)
                        return;
                    // View deltas are divided by the scale to get image pixels: at scale 0.5 a
                    // 7-pixel drag moves the frame 14 image pixels.
                    int dx = (int) Math.round((e.getX() - m_LastX) / m_ViewScale);
                    int dy = (int) Math.round((e.getY() - m_LastY) / m_ViewScale);
                    Rectangle f = m_Frames.get(m_Active);
                    if (m_Resizing)
                    {
                        // Only a lower bound applies here; a frame may grow past the image edge.
                        f.width = Math.max(CORNER, f.width + dx);
                        f.height = Math.max(CORNER, f.height + dy);
                    }
                    else
                    {
                        // Moving keeps the frame inside the image; when the frame is wider than
                        // the image the upper bound goes negative and the max puts it at 0.
                        f.x = Math.max(0, Math.min(m_Image.getWidth() - f.width, f.x + dx));
                        f.y = Math.max(0, Math.min(m_Image.getHeight() - f.height, f.y + dy));
                    }
                    // The reference point moves with every event, so each delta counts once.
                    m_LastX = e.getX();
                    m_LastY = e.getY();
                    repaint();
                }

                @Override
                public void mouseMoved(MouseEvent e)
                {
                    boolean corner = false;
                    // Checks every frame without stopping; any corner within reach gives the
                    // resize cursor.
                    for (Rectangle f : m_Frames)
                    {
                        Rectangle v = toView(f);
                        if (Math.abs(e.getX() - v.x - v.width) < CORNER && Math.abs(e.getY() - v.y - v.height) < CORNER)
                            corner = true;
                    }
                    setCursor(Cursor.getPredefinedCursor(corner ? Cursor.SE_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        private Rectangle toView(Rectangle r)
        {
            // The casts truncate, so a frame can be drawn up to a pixel off its image position.
            return new Rectangle((int) (r.x * m_ViewScale), (int) (r.y * m_ViewScale), (int) (r.width * m_ViewScale),
                    (int) (r.height * m_ViewScale));
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawImage(m_Image, 0, 0, (int) (m_Image.getWidth() * m_ViewScale), (int) (m_Image.getHeight() * m_ViewScale), null);
            g2.setStroke(new BasicStroke(2f));
            for (int i = 0; i < m_Frames.size(); i++)
            {
                Rectangle v = toView(m_Frames.get(i));
                // The frame pressed last is orange and the others cyan; the handle square is
                // centred on the lower right corner, and the label i + 1 gives the slot's position
                // in template order.
                g2.setColor(i == m_Active ? Color.ORANGE : Color.CYAN);
                g2.drawRect(v.x, v.y, v.width, v.height);
                g2.fillRect(v.x + v.width - CORNER / 2, v.y + v.height - CORNER / 2, CORNER, CORNER);
                g2.drawString(Integer.toString(i + 1), v.x + 6, v.y + 16);
            }
        }
    }
}
