package belsatec.ui;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Scrollable;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import cyrerex.RomexisLookAndFeel;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import solmetra.types.CUser;

public class ImageBrowserPanel extends JPanel implements Scrollable {

    public static ImageIcon m_NoPreviewImageDarker = ResImg.loadIcon("icon_no_preview_darker.png");

    public static ImageIcon m_STLImage = ResImg.loadIcon("icon_stl.png");
    public static ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
    public static ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
    public static ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
    public static ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
    public static ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
    public static ImageIcon m_CadCamUpper = ResImg.loadIcon("icon_cadcam_upper.png");
    public static ImageIcon m_CadCamLower = ResImg.loadIcon("icon_cadcam_lower.png");
    public static ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");
    public static ImageIcon m_CadCamProject = ResImg.loadIcon("icon_no_preview_darker.png");
    public static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon("upper_segment.png");
    public static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon("lower_segment.png");
    public static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon("upper_io_scan.png");
    public static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon("lower_io_scan.png");

    int m_PopX;
    int m_PopY;
    boolean m_BasicMode = true;
    boolean intramode = false;
    IRxApplication m_App;
    ArrayList<CDecodedImage> panImages;
    ArrayList<CDecodedImage> cbctImages;
    ArrayList<CDecodedImage> intraImages;
    ArrayList<CDecodedImage> cephImages;
    ArrayList<CDecodedImage> photoImages;
    ArrayList<CDecodedImage> volumeImages;
    ArrayList<CDecodedImage> caseImages;
    ArrayList<CDecodedImage> attImages;
    ArrayList<CDecodedImage> studyImages;

    /*
	 * Intraoral Image lists
     */
    ArrayList<CDecodedImage> intraOtherImages;
    ArrayList<CDecodedImage> intraPeriapicalImages;
    ArrayList<CDecodedImage> intraBitewingImages;

    /**
     * Returns the default image for CImages, for which there is no thumbnail or
     * image available
     */
    private Image getNoPreviewImage(CDecodedImage cdi) {

        CImage cimage = cdi.getCImage();

        if (cimage.getImageInfo().getImageSubType() == 111) {

            ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(1100);
            ImageAttrib stlOrigNameAttrib = cimage.getAttrib(1000);

            int cadcamType = -1;
            String cadcamOrigName = "";

            if (cadcamStlTypeAttrib != null){
                cadcamType = cadcamStlTypeAttrib.getIntValue();
            }
            if (stlOrigNameAttrib != null){
                cadcamOrigName =  (stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "" );
                cadcamOrigName = cadcamOrigName.toLowerCase();
            }

            // The file name is lowercased first, so suffix matching ignores case. Either a name
            // match or the type attribute selects an icon. With neither present, the generic STL
            // icon is used.
            if (cadcamType > -1 || !cadcamOrigName.isEmpty()){

                // The tests run in order, so a name with a specific suffix gets that icon even if
                // it also contains "crown" or "bridge". The "bite_trimmed" names are tested
                // separately because they do not end in "bite.stl".
                if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl")
                    || cadcamType == 5) {
                    return m_CadCamPreop.getImage();
                }
                else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl")
                    || cadcamType == 6) {
                    return m_CadCamPrep.getImage();
                }
                else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl")
                    || cadcamType == 4) {
                    return m_CadCamOpposing.getImage();
                }
                else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl")
                    || cadcamType == 3) {
                    return m_CadCamBuccal.getImage();
                }
                else if (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl")
                    || cadcamType == 1) {
                    return m_CadCamBite.getImage();
                }
                else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl")) {
                    return m_CadCamBite.getImage();
                }
                else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl")
                    || cadcamType == 7) {
                    return m_CadCamUpper.getImage();
                }
                else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl")
                    || cadcamType == 8) {
                    return m_CadCamLower.getImage();
                }
                else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown")
                    || cadcamOrigName.contains("restoration") || cadcamType == 0) {

                    return m_CadCamRestoration.getImage();
                }
                else{
                    return m_STLImage.getImage();
                }
            }
            else{
                return m_STLImage.getImage();
            }

        }
        else if (cimage.getImageInfo().getImageSubType() == 112) {
            // Only this exact text selects the upper icon. Any other value, including other
            // casing, gets the lower icon.
            if (cimage.getStringAttrib(2).equals("Segmented upper jaw")) {
                return m_JawTrackingUpperSegment.getImage();
            }
            else {
                return m_JawTrackingLowerSegment.getImage();
            }
        }
        else if (cimage.getImageInfo().getImageSubType() == 113) {
            // Same rule as above: anything other than this exact text shows the lower icon.
            if (cimage.getStringAttrib(2).equals("IO-Scan upper")) {
                return m_JawTrackingUpperIoScan.getImage();
            }
            else {
                return m_JawTrackingLowerIoScan.getImage();
            }
        }
        else if (cimage.getImageInfo().getImageType() == 12
                || (cimage.getImageInfo().getImageType() == 9 && cimage.getImageInfo().getImageSubType() == 130)) {
            return m_CadCamProject.getImage();
        }
        else {

            return m_NoPreviewImageDarker.getImage();
        }
    }

    /**
     * Icons are cached per image ID. The second table keeps the hash code of the preview each icon
     * was drawn from, so a stale icon can be spotted.
     */
    private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<>();
    private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<>();

    /**
     * Builds the 61x65 thumbnail icon for an image. A cached icon is reused only while its preview
     * source is unchanged.
     */
    private ImageIcon getIconImage(CDecodedImage cdi) {

        ImageIcon icon = m_ImageIconCache.get(cdi.getImageID());

        if (icon != null) {

            // The preview is picked in the same order as below (thumbnail, then display image,
            // then placeholder), so the hash compares like with like.
            Integer hash = m_ImageIconHashCache.get(cdi.getImageID());

            Image preview = cdi.getImageThumbnail();
            if (preview == null) {
                preview = cdi.getDisplayImage(true);
            }
            if (preview == null) {
                preview = getNoPreviewImage(cdi);
            }

            // A different hash means the thumbnail or display image was replaced since caching, so
            // the icon is redrawn and both caches are overwritten.
            if (hash.equals(preview.hashCode())) {
                return icon;
            }
        }

        BufferedImage image = new BufferedImage(61, 65, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // Everything is drawn 4 px lower inside the 65 px tall buffer, leaving space above the
        // framed square.
        g2.translate(0, 4);

        Image preview = cdi.getImageThumbnail();
        if (preview == null) {
            preview = cdi.getDisplayImage(true);
        }
        if (preview == null) {
            preview = getNoPreviewImage(cdi);
        }

        int srcx, srcy, aw, ah;
        int w = preview.getWidth(null);
        int h = preview.getHeight(null);
        srcx = 0;
        srcy = 0;
        aw = w;
        ah = h;
        // Crops the centre square of the preview. For 100x80, srcx = 10 and aw = 80, giving source
        // x 10..90 and y 0..80.
        if (w <= h) {
            srcy = (h - w) / 2;
            srcx = 0;
            ah = w;
        } else {
            srcy = 0;
            srcx = (w - h) / 2;
            aw = h;
        }
        // Trims 4 px from each edge of the square and scales it into 50x50 at (5,5). For the
        // 100x80 case the source is x 14..86, y 4..76.
        g2.drawImage(preview, 5, 5, 55, 55, srcx + 4, srcy + 4, srcx + aw - 4, srcy + ah - 4, null);

        g2.setColor(Color.BLACK);
        g2.setStroke(new BasicStroke(3));
        // The dark frame is drawn over the picture's edge, with a translucent gradient frame just
        // inside it.
        g2.drawRoundRect(3, 3, 54, 54, 20, 20);

        g2.setStroke(new BasicStroke(3));
        GradientPaint gradient = new GradientPaint(2, 0, new Color(255, 255, 255, 64), 2, 40, new Color(128, 128, 128, 64));
        Paint oldPaint = g2.getPaint();
        g2.setPaint(gradient);
        g2.drawRoundRect(4, 4, 52, 52, 16, 16);
        g2.setPaint(oldPaint);
        g2.dispose();
        icon = new ImageIcon(image);
        // Both caches must be written together. The hash lookup above assumes an entry exists
        // whenever an icon does.
        m_ImageIconCache.put(new Integer(cdi.getImageID()), icon);
        m_ImageIconHashCache.put(new Integer(cdi.getImageID()), preview.hashCode());
        return icon;
    }

    /**
     * Returns Array containing ArrayLists with CDecodedImages
     *
     * @return Array containing ArrayLists with CDecodedImages
     */
    public ArrayList<CDecodedImage>[] getPics() {
        // Intraoral mode takes precedence over basic mode. The array order sets the order of the
        // lists, and the extended set drops studyImages.
        ArrayList<CDecodedImage>[] pics = null;
        if (intramode) {
            pics = new ArrayList[]{intraOtherImages, intraPeriapicalImages, intraBitewingImages};
        } else if (m_BasicMode) {
            pics = new ArrayList[]{panImages, cbctImages, cephImages, photoImages, intraImages, studyImages};
        } else {
            pics = new ArrayList[]{panImages, cbctImages, cephImages, photoImages, intraImages, volumeImages, caseImages, attImages};
        }
        return pics;
    }

    /**
     * Converts person ID to a String person name.
     */
    public String getPersonName(int personid) {
        // Zero means no person and yields an empty name.
        if (personid == 0) {
            return "";
        }
        for (CUser u : this.m_App.getUserList(false)) {
            if (u.getPersonID() == personid) {
                return u.getName();
            }
        }
        // An ID not found in the user list is shown as its number.
        return "" + personid;
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {

        // Tooltips always appear at the stored popup position, not at the mouse.
        return new Point(m_PopX, m_PopY);
    }

    Dimension largesize = null;

    private volatile boolean inSetMode = false;

    JScrollBar m_CarouselScrollBar;
    JScrollBar oldcsb;

    BufferedImage[] bfr;
    BufferedImage scrb;

}
