package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import belsatec.printing.RomexisHeader;
import belsatec.tools.ImagePaintTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImage;
import sellemex.types.CImplant;

public final class ImgPrintEditor
extends RxDialog
implements IImgOverviewListener, IFontChangeListener, IPrintImage
{
    /**
     * Page geometry is in millimetres. The default is A4 landscape with 10 mm margins and 1 inch
     * header and footer.
     */
    protected double					m_PageWidth = 297.0;
    protected double					m_PageHeight = 210.0;
    /**
     * Millimetres per typographic point (25.4 / 72).
     */
    double								m_PointInMM = 0.3527;
    protected double					m_TopMargin = 10.0;
    protected double					m_BottomMargin = 10.0;
    protected double					m_LeftMargin = 10.0;
    protected double					m_RightMargin = 10.0;
    protected double					m_HeaderHeight = 25.4;
    protected double					m_FooterHeight = 25.4;
    protected boolean					m_ShowHeader = true;
    protected boolean					m_ShowFooter = true;
    protected boolean					m_DICOMMode;
    /**
     * Objects are painted in list order, so later entries are drawn over earlier ones.
     */
    protected LinkedList<LayoutObject>	m_Layout = new LinkedList<>();
    private Color						m_PageBackground;
    LayoutObject						m_Selected;
    JCheckBox							m_ShowTextBox;
    private STLSplitter					m_STLSplitter;

    /**
     * The same pane paints both the editor and printed output. m_Printing switches to the print
     * area size, and m_SmallPrinting reuses painted images and scales them at draw time.
     */
    class EditorPane extends JPanel implements TableModelListener {

        volatile boolean		m_Printing;
        volatile boolean		m_SmallPrinting;
        int						m_PrintWidth;
        int						m_PrintHeight;
        double					m_Scale;
        int						m_TranslateX;
        int						m_TranslateY;

        public volatile boolean	m_Painting = false;

        public void paintInner(Graphics  g) {
            // Raised for the whole paint pass and lowered only after the last overlay is drawn.
            m_Painting = true;
            // g and g2 are the same object, so translation, composite and stroke set through
            // either one apply to both.
            Graphics2D  g2                   = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Bicubic interpolation is used only for a full print. Screen and small printing use
            // bilinear.
            if (m_Printing && !m_SmallPrinting) {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            }
            else {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            g2.setColor(Color.BLACK);
            g2.getStroke();
            g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 1.0f,2.0f }, 0.0f)); // dotted

            double windowWidth;
            double windowHeight;
            if (m_Printing) {
                windowWidth = m_PrintWidth;
                windowHeight = m_PrintHeight;
            }
            else {
                windowWidth = getWidth();
                windowHeight = getHeight();
            }
            // Scale is the pixels per millimetre that fits the whole page into the window or print
            // area. For example, 1000x630 over 297x210 gives min(3.37, 3) = 3, so the page is 891
            // px wide and is centred with a 54 px offset.
            double scale                     = 1.0;
            double scalex  = windowWidth / m_PageWidth;
            double scaley  = windowHeight / m_PageHeight;
            scale          = Math.min(scalex, scaley);
            // Kept in a field because the text-box font sizing below reads it from there rather
            // than from the local value.
            m_Scale = scale;

            Rectangle page = new Rectangle(0,0,(int)(m_PageWidth*scale),(int)(m_PageHeight*scale));
            m_TranslateX = (int)((windowWidth - page.width) / 2);
            m_TranslateY = (int)((windowHeight - page.height) / 2);
            g2.translate(m_TranslateX, m_TranslateY );

            if (m_PageBackground == null) {
                if (m_DICOMMode) {
                    g2.setColor(Color.BLACK);
                }
                else {
                    g2.setColor(Color.WHITE);
                }
            }
            else {
                g2.setColor(m_PageBackground);
            }

            g2.fillRect(0,0,page.width,page.height);

            g2.setColor(Color.GRAY);
            if (!m_Printing) {
                g2.drawRect(
                    (int)(m_LeftMargin * scale + 0.5),
                    (int)(m_TopMargin * scale + 0.5),
                    (int)((m_PageWidth - m_LeftMargin - m_RightMargin) * scale + 0.5),
                    (int)((m_PageHeight - m_TopMargin - m_BottomMargin) * scale + 0.5) );

                // Header and footer guides sit at margin plus height. For example, (25.4 + 10) * 3
                // gives 106 px.
                if (m_ShowHeader && m_HeaderHeight > 0) {
                    if (m_DICOMMode) {
                        g2.setColor(Color.LIGHT_GRAY);
                    }
                    else {
                        g2.setColor(Color.DARK_GRAY);
                    }
                    g2.drawLine(
                        0,
                        (int)((m_HeaderHeight + m_TopMargin) * scale + 0.5),
                        (int)(m_PageWidth * scale + 0.5),
                        (int)((m_HeaderHeight + m_TopMargin) * scale + 0.5));
                }
                if (m_ShowFooter && m_FooterHeight > 0) {
                    if (m_DICOMMode) {
                        g2.setColor(Color.LIGHT_GRAY);
                    }
                    else {
                        g2.setColor(Color.DARK_GRAY);
                    }
                    g2.drawLine(
                        0,
                        (int)((m_PageHeight - m_FooterHeight - m_BottomMargin) * scale + 0.5),
                        (int)(m_PageWidth * scale + 0.5),
                        (int)((m_PageHeight - m_FooterHeight - m_BottomMargin) * scale + 0.5));
                }
            }

            // Stroke changes made inside the loop (crop outline, ruler, selection) are never
            // restored, so later objects inherit whatever stroke was set last.
            g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 2.0f,1.0f }, 0.0f)); // dotted
            for (LayoutObject o : m_Layout) {
                if (!o.m_Visible) {
                    continue;
                }

                double width;
                double height;
                if (o.m_Image != null) {
                    // Size in screen pixels is millimetres per pixel * pixels * object scale *
                    // page scale. For example, 0.1 mm * 1000 px * 0.5 * 3 gives 150 px.
                    width = o.m_PixelSize_mm * o.m_Image.getWidth() * o.m_Scale * scale;
                    height = o.m_PixelSize_mm * o.m_Image.getHeight() * o.m_Scale * scale;

                    if (o.m_Image.imageCropEnabled()) {
                        Rectangle rect = o.m_Image.getImageCrop();
                        if (rect != null) {
                            width = o.m_PixelSize_mm * rect.getWidth() * o.m_Scale * scale;
                            height = o.m_PixelSize_mm * rect.getHeight() * o.m_Scale * scale;
                        }
                    }
                }
                else
                {
                    width = o.m_Width * o.m_Scale * scale;
                    height = o.m_Height * o.m_Scale * scale;
                }

                // Checked again after rounding, because a size below half a pixel rounds to 0.
                if (width <= 0 || height <= 0) {
                    RxLogWriter.LOG.debug("ImgPrintEditor:EditorPanel:paintInner:invalid image dimensions:w:"+width+":h:"+height);
                    continue;
                }
                // Object positions are millimetres from the page's top-left corner and are rounded
                // to the nearest pixel.
                int ix = (int)(o.m_X * scale + 0.5);
                int iy = (int)(o.m_Y * scale + 0.5);
                int iw = (int)(width + 0.5);
                int ih = (int)(height + 0.5);
                if (iw <= 0 || ih <= 0) {
                    RxLogWriter.LOG.debug("ImgPrintEditor:EditorPanel:paintInner:invalid image dimensions:w:"+iw+":h:"+ih);
                    continue;
                }
                if (o.m_Image != null) {
                    if (o.m_PaintedImage == null) {
                    }
                    // The scaled copy is rebuilt only when it is missing or its size no longer
                    // matches iw x ih. Printing stores the full-resolution painted image here, so
                    // the next screen paint usually finds a size mismatch and rescales again.
                    if (o.m_ScreenImage == null || o.m_ScreenImage.getWidth(null) != iw || o.m_ScreenImage.getHeight(null) != ih) {
                        int annotationFontSize = RxSettings.getGN(203, 6);
                        if (annotationFontSize < 1)
                          annotationFontSize = 6;
                        // Converts the annotation point size into image pixels, so annotations
                        // come out at that size on paper at any object scale. For example, 6 pt *
                        // 0.3527 = 2.12 mm; with 0.1 mm pixels at object scale 0.5 a pixel is 0.05
                        // mm, which gives about 42 px.
                        double requestedFontSizeInMM = annotationFontSize * m_PointInMM;
                        double pixelHeightInMM = o.m_PixelSize_mm * o.m_Scale;
                        double requestedFontSizeInPixels = requestedFontSizeInMM / pixelHeightInMM;

                        // Small printing reuses an image that is already painted and only rescales
                        // it at draw time. Every other pass paints it again from the image and its
                        // annotations.
                        if (!m_SmallPrinting || o.m_PaintedImage == null) {
                            ImageView paintView = new ImageView(o.m_Image);
                            paintView.setShowAnnotationsMode(o.m_ShowAnnotations);
                            paintView.setShowMeasurementsMode(o.m_ShowMeasurements);
                            paintView.resetAnnotationShapes();
                            paintView.deselectAnnotations();

                            CImage cimage = o.m_Image.getCImage();
                            LinkedList<CImplant> implants = cimage.getImplants();
                            if (implants.size() > 0) {
                                Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
                                double pixelSize = cimage.getCalibScale();
                                if (implants != null) {
                                    for (CImplant imp : implants) {
                                        // Deleted implants are not drawn.
                                        if (!imp.isDeleted()) {
                                            ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
                                            String stlSource = imp.getImplant().getSourceFile();
                                            if (stlSource != null) {
                                                implant.setVoxelBytes(m_STLSplitter.getVoxelBytes("geometries/implants/", stlSource));
                                            }
                                            implantShapes.add(implant);
                                        }
                                    }
                                }
                                paintView.updateImplants(implantShapes);
                            }
                            // Annotations are drawn with the font size computed above.
                            o.m_PaintedImage = ImagePaintTools.getPaintedImage(o.m_Image, paintView, -1, (int)(requestedFontSizeInPixels+0.5), false, false, !m_DICOMMode, false);

                            // The crop is applied after painting, so annotations are laid out in
                            // full-image coordinates and then cut along with the pixels.
                            if (o.m_Image.imageCropEnabled()) {
                                o.m_PaintedImage = o.m_Image.getImageCroppedImage((BufferedImage) o.m_PaintedImage, false);
                            }
                        }

                        // Printing keeps the full-resolution image and lets drawImage scale it.
                        // The screen path pre-scales it once to iw x ih so that repaints just copy
                        // it.
                        if (m_Printing || m_SmallPrinting) {
                            o.m_ScreenImage = o.m_PaintedImage;
                        }
                        else {
                            o.m_ScreenImage = new BufferedImage(iw,ih,((BufferedImage)o.m_PaintedImage).getType());
                            Graphics2D  sg2                   = (Graphics2D) o.m_ScreenImage.getGraphics();
                            if (m_Printing && !m_SmallPrinting) {
                                sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                            }
                            else {
                                sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                            }

                            sg2.drawImage(o.m_PaintedImage, 0, 0, iw, ih, null);
                            sg2.dispose();
                        }
                    }

                    // The crop rectangle is in image pixels and is converted the same way as the
                    // object size, offset from the object's origin.
                    if (o.m_CropRec != null) {
                        g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 2.0f,1.0f }, 0.0f)); // dotted

                        double rwidth = o.m_PixelSize_mm * o.m_CropRec.getWidth() * o.m_Scale * scale;
                        double rheight = o.m_PixelSize_mm * o.m_CropRec.getHeight() * o.m_Scale * scale;
                        double rx = o.m_PixelSize_mm * o.m_CropRec.getX() * o.m_Scale * scale;
                        double ry = o.m_PixelSize_mm * o.m_CropRec.getY() * o.m_Scale * scale;
                        int rix = (int)(o.m_X * scale + rx + 0.5);
                        int riy = (int)(o.m_Y * scale + ry + 0.5);
                        int riw = (int)(rwidth + 0.5);
                        int rih = (int)(rheight + 0.5);

                        if (o.m_CropMode && (!m_Printing || m_SmallPrinting)) {
                            if (m_SmallPrinting) {
                                g.drawImage(o.m_ScreenImage,ix,iy,iw,ih,null);
                            }
                            else {
                                g.drawImage(o.m_ScreenImage,ix,iy,null);
                            }
                            Composite oldcomposite = g2.getComposite();
                            AlphaComposite                          composite;
                            if (true)
                            {
                                final float alphaValue = 0.5f;

                                // darken the area outside the crop rectangle
                                composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alphaValue);
                                g2.setComposite(composite);

                                g2.setColor(Color.BLACK);
                                // Darkens four strips: top and bottom at full width, left and
                                // right limited to the crop height, so no area is darkened twice.
                                if (riy - iy > 0)
                                  g2.fillRect(ix,iy,iw,riy-iy);
                                if (iy+ih-(riy+rih) > 0)
                                  g2.fillRect(ix,riy+rih,iw,iy+ih-(riy+rih));
                                if (rix - ix > 0)
                                  g2.fillRect(ix,riy,rix-ix,rih);
                                if (ix+iw-(rix+riw) > 0)
                                  g2.fillRect(rix+riw,riy,ix+iw-(rix+riw),rih);
                                g2.setComposite(oldcomposite);
                            }
                            g.setColor(Color.BLUE.brighter());
                            g.drawRect(rix,riy,riw,rih);
                            g.setColor(Color.GRAY);
                            g.fillRect(rix-2,riy-2,5,5);
                            g.fillRect(rix+riw-3,riy-2,5,5);
                            g.fillRect(rix+riw-3,riy+rih-3,5,5);
                            g.fillRect(rix-2,riy+rih-3,5,5);
                        }
                        else {
                            // From here on the object is treated as its cropped size, so the
                            // border, text boxes, ruler and selection handles all use the crop
                            // rectangle's width and height.
                            iw = riw;
                            ih = rih;

                            drawBorder(g,o,ix,iy,iw,ih);
                            if (o.m_ScreenImage != null) {
                                if (!m_Printing && !m_SmallPrinting) {
                                    g.drawImage(o.m_ScreenImage,ix,iy,ix+riw,iy+rih,(int)rx,(int)ry,(int)rx+riw,(int)ry + rih,null);
                                }
                                else {
                                    // On paper the screen image holds the painted image at full
                                    // resolution, so crop offsets from screen pixels are
                                    // multiplied by ss, the image's pixels per screen pixel. For
                                    // example, a 2000 px image shown 400 px wide gives ss = 5, and
                                    // a crop offset of 40 px reads from source pixel 200.
                                    double ss = o.m_ScreenImage.getWidth(null) / width;
                                    g.drawImage(o.m_ScreenImage,ix,iy,ix+riw,iy+rih,(int)(rx*ss),(int)(ry*ss),(int)((rx+riw)*ss),(int)((ry + rih)*ss),null);
                                }
                            }
                        }
                    }
                    else {
                        drawBorder(g,o,ix,iy,iw,ih);

                        if (o.m_ScreenImage != null) {
                            if (!m_Printing && !m_SmallPrinting) {
                                g.drawImage(o.m_ScreenImage,ix,iy,null);
                                RxLogWriter.LOG.debug("drawing: at "+ix+","+iy+" m_ScreenImage: "+o.m_ScreenImage.getWidth(null)+","+o.m_ScreenImage.getHeight(null));
                            }
                            else {
                                g.drawImage(o.m_ScreenImage,ix,iy,iw,ih,null);
                            }
                        }
                    }
                }
                else {
                    // The placeholder for a missing image appears only on screen and is never
                    // printed.
                    if (!o.m_PureTextBox && o.m_ImageType != 0 && !m_Printing) {
                        drawBorder(g, o, ix, iy, iw, ih);
                        String imageRefText = getImageRefText(o);
                        if (m_PageBackground == null) {
                            if (m_DICOMMode) {
                                g.setColor(Color.WHITE);
                            }
                            else {
                                g.setColor(Color.BLACK);
                            }
                        }
                        else {
                            // Uses the inverse of the page background for the text. For example,
                            // (200,220,240) gives (55,35,15).
                            g.setColor(new Color(255 - m_PageBackground.getRed(), 255 - m_PageBackground.getGreen(), 255 - m_PageBackground.getBlue()));
                        }
                        g.setFont(new Font(RomexisLookAndFeel.getFontName(),Font.BOLD,16));
                        int tw = ((Graphics2D)g).getFontMetrics().stringWidth(imageRefText);
                        int th = g.getFontMetrics().getHeight();
                        g.drawString(imageRefText,ix+iw/2 - tw/2,iy+ih/2-th/2);

                        g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 1.0f,2.0f }, 0.0f)); // dotted
                        g2.drawRect(
                            ix,
                            iy,
                            iw,
                            ih
                        );
                    }
                    else {
                        drawBorder(g,o,ix,iy,iw,ih);
                    }
                }

                double MMPerPixel = m_PageHeight / page.height;
                if (o.m_TextBoxContents != null && o.m_TextBoxContents.length > 0 && o.m_ShowTextBox) {
                    Composite oldcomposite = g2.getComposite();
                    AlphaComposite                          composite;
                    // The composite is switched only for partial transparency and is restored
                    // after all text boxes are drawn.
                    if (o.m_TextBoxAlpha < 1.0) {

                        composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)o.m_TextBoxAlpha);
                        g2.setComposite(composite);
                    }

                    int fontsize = o.m_Font.getSize();
                    // A font size below 1 falls back to 6 pt.
                    if (fontsize < 1)
                        fontsize = 6;
                    double requestedFontSizeInMM = fontsize * m_PointInMM;
                    // Text box fonts are sized in paper millimetres and then scaled to device
                    // pixels. For example, 10 pt * 0.3527 = 3.53 mm, which is about 10.6 px at
                    // scale 3.
                    double requestedFontSizeInPixels = requestedFontSizeInMM * m_Scale;
                    o.m_DisplayFont = o.m_Font.deriveFont((float)requestedFontSizeInPixels);

                    g.setFont(o.m_DisplayFont);
                    int fh = g.getFontMetrics().getHeight();
                    // one pass per text box position around the object
                    for (int boxpos = 0;boxpos < 13;boxpos++) {
                        int textheight = fh + 2;

                        LinkedList<String>  lines = new LinkedList<String>();
                        int pars = o.m_TextBoxContents.length;
                        int lc = 0;
                        String curline = "";
                        int rulerpos = -1;
                        int parsincluded = 0;
                        int imageheight = 0;
                        int imagewidth = 0;
                        int imagepos = -1;
                        Image image = null;
                        for (int i = 0;i < pars;i++) {
                            // Only paragraphs assigned to this position take part. If several
                            // image codes (14, 15, 16) appear, the last one seen wins, and
                            // imagepos records the line it replaces.
                            if (o.m_TextBoxPos[i] == boxpos) {
                                parsincluded++;
                                if (o.m_TextBoxContents[i] == 15) {
                                    image = RomexisHeader.getClientLogo();
                                    if (image != null) {
                                        imageheight = image.getHeight(null);
                                        imagewidth = image.getWidth(null);
                                        imagepos = lc;
                                    }
                                }
                                if (o.m_TextBoxContents[i] == 14) {
                                    image = RomexisHeader.getRomexisLogo();
                                    if (image != null) {
                                        imageheight = image.getHeight(null);
                                        imagewidth = image.getWidth(null);
                                        imagepos = lc;
                                    }
                                }
                                if (o.m_TextBoxContents[i] == 16) {
                                    image = RomexisHeader.getFooter();
                                    if (image != null) {
                                        imageheight = image.getHeight(null);
                                        imagewidth = image.getWidth(null);
                                        imagepos = lc;
                                    }
                                }

                                // Content 10 can hold several lines. The first line joins the
                                // current line, the middle lines stand alone, and the last line
                                // becomes the new current line with the custom text appended.
                                if (o.m_TextBoxContents[i] == 10)
                                {
                                    String diag = addPar("",o.m_TextBoxContents[i],o);
                                    if (diag.trim().length() > 0) {
                                        String[] diaglines = diag.split("\n");

                                        curline += diaglines[0];
                                        lines.add(curline);
                                        curline = "";
                                        lc++;

                                        for (int ii = 1;ii < diaglines.length - 1;ii++) {
                                            lines.add(diaglines[ii]);
                                            lc++;
                                        }

                                        if (diaglines.length > 1)
                                            curline = diaglines[diaglines.length - 1];
                                        if (o.m_CustomTexts[i] != null)
                                            curline += o.m_CustomTexts[i];
                                        curline += " ";
                                    }
                                }
                                else {
                                    int oldlen = curline.length();
                                    curline = addPar(curline,o.m_TextBoxContents[i],o);
                                    // Custom text is attached only when addPar added something, or
                                    // when the code is 0, which adds nothing itself.
                                    if (oldlen != curline.length() || o.m_TextBoxContents[i] == 0) {
                                        if (o.m_PureTextBox) {
                                            if (o.m_CustomTexts[i].trim().length() > 0) {
                                                String[] diaglines = o.m_CustomTexts[i].split("\n");
                                                for (String dl : diaglines) {
                                                    // Pure text boxes wrap each custom line to the
                                                    // object width less 10 px of padding, and every
                                                    // wrapped piece becomes its own line.
                                                    String[] wrapped = lineWrap(dl, g, iw - 10, true);
                                                    for (String w : wrapped) {
                                                        curline += w;
                                                        lines.add(curline);
                                                        curline = "";
                                                        lc++;
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            if (o.m_CustomTexts[i] != null) {
                                                curline += o.m_CustomTexts[i];
                                            }
                                        }
                                        curline += " ";
                                    }
                                }
                                if (o.m_TextBoxContents[i] == 17) {
                                    // The ruler goes under the line that was current when content
                                    // 17 was reached.
                                    rulerpos = lc;
                                }

                                // A line-break flag on the last paragraph is ignored, because the
                                // remaining current line is always added after the loop.
                                if (o.m_TextBoxLineBreaks[i] && i < pars - 1) {
                                    lines.add(curline);
                                    curline = "";
                                    lc++;
                                }
                            }
                        }

                        if (parsincluded != 0) {
                            lines.add(curline);
                            boolean hassomething = false;
                            for (String line : lines) {
                                if (line.trim().length() > 0) {
                                    hassomething = true;
                                    break;
                                }
                            }
                            // Skips a box whose lines are all blank unless it carries an image. An
                            // image-only box gets no text padding.
                            if (!hassomething && image == null)
                                continue;

                            if (!hassomething)
                                textheight = 0;

                            if (image != null) {
                                // Fits the logo inside the object's iw x ih while keeping its
                                // aspect ratio, and this may also enlarge it. For example, a
                                // 400x100 logo over a 200x300 object gives max(0.33, 2) = 2, so it
                                // becomes 200x50.
                                double iscaleh = (double)imageheight / (double)ih;
                                double iscalew = (double)imagewidth / (double)iw;
                                double iscale = Math.max(iscaleh,iscalew);
                                imagewidth = (int)(imagewidth / iscale);
                                imageheight = (int)(imageheight / iscale);
                            }

                            curline = "";

                            if (o.m_PureTextBox) {
                                // One line more than lc is drawn, and that last line is covered by
                                // the initial fh + 2. The per-line advance here must match the
                                // advance used at the bottom of the drawing loop.
                                textheight += lc * (fh) + imageheight;
                            }
                            else {
                                textheight += lc * (fh+2) + imageheight;
                            }
                            // Width is at least 10 px or the image width, and each line adds 4 px
                            // to match the left inset used when drawing.
                            int textwidth = 10;
                            if (imagewidth > 0)
                                textwidth = imagewidth;
                            for (String line : lines) {
                                int tw = 0;
                                if (line != null && !line.isEmpty())
                                    tw = (int) g.getFontMetrics().getStringBounds(line, g).getWidth() + 4;
                                if (tw > textwidth)
                                    textwidth = tw;
                            }
                            int tbx = ix;
                            int tby = iy;
                            // Position 2 has no case and stays at the object's top-left corner,
                            // inside it. Positions 0, 3, 6 and 9 sit outside left or right, 1, 5,
                            // 7 and 11 sit above or below, 4, 8 and 10 sit inside the other
                            // corners, and 12 is centred.
                            switch(boxpos) {
                                case 0 : tbx = ix - textwidth;
                                        break;
                                case 1 : tby = iy - textheight;
                                        break;

                                case 3 : tbx = ix + iw;
                                        break;

                                case 4 : tbx = ix + iw - textwidth;
                                        break;

                                case 5 : tbx = ix + iw - textwidth;
                                        tby = iy - textheight;
                                        break;

                                case 6 : tbx = ix + iw;
                                        tby = iy + ih - textheight;
                                        break;

                                case 7 : tbx = ix + iw - textwidth;
                                        tby = iy + ih;
                                        break;

                                case 8 : tbx = ix + iw - textwidth;
                                        tby = iy + ih - textheight;
                                        break;
                                case 9 : tbx = ix - textwidth;
                                        tby = iy + ih - textheight;
                                        break;

                                case 10: tby = iy + ih - textheight;
                                        break;

                                case 11: tby = iy + ih;
                                        break;
                                case 12 : tbx = ix + iw/2 - textwidth/2;
                                        tby = iy + ih/2 - textheight/2;
                                        break;
                            }
                            // Background is filled only when there is text, so an image-only box
                            // stays transparent.
                            if (hassomething && o.m_Background != null) {
                                g.setColor(o.m_Background);
                                g.fillRect(tbx,tby,textwidth,textheight);
                            }
                            if (o.m_Foreground != null) {
                                g.setColor(o.m_Foreground);
                            }
                            // cury holds the baseline, so image lines subtract this value to get
                            // back to the line top.
                            int fontbaseline = g.getFontMetrics().getLeading() + g.getFontMetrics().getAscent();
                            int cury = tby + fontbaseline;
                            int curlc = 0;
                            for (String line : lines) {
                                if (line.trim().length() > 0) {

                                    if (line.indexOf("\t") >= 0)
                                    {
                                        // Tab stops are fixed columns 3.5 maximum advances wide.
                                        // Each segment jumps to the next column boundary past its
                                        // own width. For example, with rw = 35 a 50 px segment
                                        // moves posn by 70, and an empty segment still moves by
                                        // one column.
                                        double rw =   (g.getFontMetrics().getMaxAdvance() * 3.5);
                                        String[] tabbed = line.split("\t");
                                        int posn = tbx + 4;
                                        for (String tab : tabbed) {
                                            int tabw = 0;
                                            // a filled box character marks a hex colour swatch inside the text
                                            if (tab.indexOf("\u2588") >= 0) {
                                                String[] ctab = tab.split("\u2588");
                                                if (ctab != null && ctab.length > 0) {
                                                    g.drawString(ctab[0], posn, cury);
                                                }
                                                if (ctab != null && ctab.length > 1) {
                                                    int tw =  g.getFontMetrics().stringWidth(ctab[0]);
                                                    Color oldcolor = g.getColor();
                                                    int color  = 0;
                                                    String cs = "";
                                                    try {
                                                        // The text after the block character, minus its last
                                                        // character, must parse as hex. On failure the
                                                        // swatch is drawn in colour 0 and the error is
                                                        // logged. The length of the re-encoded hex, plus
                                                        // one, is skipped before the remaining text is
                                                        // drawn.
                                                        String number = new String(ctab[1].substring(0,ctab[1].length() - 1));
                                                        long colorl = Long.parseLong(number,16);
                                                        color  = (int)colorl;
                                                    }
                                                    catch(NumberFormatException ex) {
                                                        RxLogWriter.LOG.error(ex);
                                                    }
                                                    cs = Integer.toHexString(color);
                                                    g.setColor(new Color(color));
                                                    g.drawString("\u2588",posn + tw, cury);
                                                    tw += g.getFontMetrics().stringWidth("\u2588 ");
                                                    g.setColor(oldcolor);
                                                    String lastp = ctab[1].substring(cs.length()+1,ctab[1].length());
                                                    g.drawString(lastp, posn + tw, cury);
                                                    tabw = tw + g.getFontMetrics().stringWidth(lastp);
                                                }
                                            }
                                            else {
                                                g.drawString(tab, posn, cury);
                                                tabw =  g.getFontMetrics().stringWidth(tab);
                                            }
                                            // The + 1 means a segment always consumes at least one
                                            // column, even when its width is an exact multiple of
                                            // rw.
                                            int tabd = (int)(tabw / rw) + 1;
                                            posn  = (int)(posn + (rw * tabd));
                                        }
                                    }
                                    else {
                                        g.drawString(line, tbx + 4, cury);
                                    }

                                }
                                if (curlc == rulerpos) {
                                    // Full prints use a 4 px stroke so the ruler stays visible at
                                    // print resolution.
                                    if (m_Printing && !m_SmallPrinting) {
                                        g2.setStroke(new BasicStroke(4.0f));
                                    }
                                    else {
                                        g2.setStroke(new BasicStroke(1.0f));
                                    }
                                    int rulery = cury + 4;
                                    g2.drawLine(ix,rulery,ix+iw-1,rulery);
                                    g2.drawLine(ix,rulery,ix,rulery - fh / 4);
                                    g2.drawLine(ix+iw-1,rulery,ix+iw-1,rulery - fh / 4);
                                    // Tick spacing is 10 mm of the image at object scale times
                                    // page scale, so ticks mark image centimetres. For example,
                                    // object scale 0.5 and page scale 3 gives ticks every 15 px.
                                    // Without an image, ticks fall every 10 screen pixels.
                                    double cmw = 10.0;
                                    if (o.m_Image != null) {
                                        double imagew = o.m_PixelSize_mm * o.m_Image.getWidth();
                                        double imagesw = o.m_PixelSize_mm * o.m_Scale * scale * o.m_Image.getWidth();
                                        double xx = imagesw / imagew;
                                        cmw = xx * 10.0;
                                    }
                                    int ticks = iw /(int)(cmw + 0.5);
                                    int cc = 0;
                                    int tickxpos = 0;
                                    // Ticks start at the first multiple of cmw and stop before the
                                    // right end, because both end ticks are drawn above.
                                    do {
                                        if (tickxpos > 0)
                                            g2.drawLine(ix + tickxpos,rulery-1,ix + tickxpos,rulery - fh / 8 - 1);
                                        cc++;
                                        tickxpos = (int)(cc * cmw + 0.5);
                                    }
                                    while (tickxpos < iw-1);
                                }
                                if (curlc == imagepos && image != null) {
                                    // The image is drawn from the top of its line and advances the
                                    // pen by its own height instead of one text line.
                                    g2.drawImage(image,tbx,cury - fontbaseline,imagewidth,imageheight,null);
                                    cury += imageheight;
                                }
                                else {
                                    if (o.m_PureTextBox) {
                                        cury += fh;
                                    }
                                    else {
                                        cury += fh+2;
                                    }
                                }
                                curlc++;
                            }
                        }
                    }

                    g2.setComposite(oldcomposite);
                }

                if (o == m_Selected && !m_Printing) {
                    g2.setStroke(new BasicStroke(1.0f));
                    // Corner points are recorded in page-relative pixels from this paint, so they
                    // follow the most recent scale and translation.
                    o.m_TopLeft = new Point(ix,iy);
                    o.m_TopRight = new Point(ix+iw-1,iy);
                    o.m_BottomLeft = new Point(ix,iy+ih-1);
                    o.m_BottomRight = new Point(ix+iw-1,iy+ih-1);
                    g2.setColor(LAFConstants.CTA_BLUE);

                    g.drawRoundRect(ix,iy,iw-1,ih-1,6,6);
                    if (!o.m_CropMode) {
                        // Corner handles are 6 px squares centred on the corners. Crop mode draws
                        // its own handles instead.
                        int R = 3;
                        int R2 = 2*R;
                        g2.setStroke(new BasicStroke(3.0f));
                        g.fillRect(ix-R,iy-R,R2,R2);
                        g.fillRect(ix + iw - R,iy-R,R2,R2);
                        g.fillRect(ix + iw - R,iy + ih - R,R2,R2);
                        g.fillRect(ix-R,iy + ih - R,R2,R2);
                    }
                }
            }

            // Undoes the page translation and greys the letterbox bars outside the page, on screen
            // only.
            if (!m_Printing) {
                g2.translate( -m_TranslateX, -m_TranslateY);
                g2.setColor(Color.GRAY);
                AlphaComposite                          composite;

                final float alphaValue = 0.5f;

                composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alphaValue);
                g2.setComposite(composite);

                if (m_TranslateY > 0) {
                    g2.fillRect(0,0,(int)windowWidth,m_TranslateY);
                    g2.fillRect(0,m_TranslateY+page.height,(int)windowWidth,m_TranslateY);
                }
                if (m_TranslateX > 0) {
                    g2.fillRect(0,0,m_TranslateX,(int)windowHeight);
                    g2.fillRect(m_TranslateX+page.width,0,m_TranslateX,(int)windowHeight);
                }
            }

            m_Painting = false;
        }
    }
}
