package sellemex.cadcam;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.vecmath.Point2i;

import ralradex.tools.RxLogWriter;

public class Tooth implements Serializable {
    static final long serialVersionUID = 1L;
    int toothNumber;
    int x;
    int y;
    /**
     * Icons and parent are transient, so after deserialization they are null until loadIcons and
     * resetParent are called.
     */
    transient BufferedImage toothIcon;
    transient BufferedImage pseudoIcon;
    transient BufferedImage orangeIcon;
    transient BufferedImage greenIcon;
    Color ICON_COLOR_ORANGE = new Color(250, 230, 100);
    Color ICON_COLOR_GREEN = new Color(5, 145, 5);
    public static final int STATE_AVAILABLE = 1;
    public static final int STATE_MODIFYING = 2;
    public static final int STATE_IN_RESTORATION = 3;
    int state = STATE_AVAILABLE;
    transient IToothSelector parent;
    int toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
    int m_toothNumberSystem = 0;
    volatile ArrayList<Point2i> m_Points;
    transient volatile BufferedImage iconMask;

    public Tooth() {

    }

    /**
     * Constructor
     * @param parent
     * @param toothNum
     * @param locationX
     * @param locationY
     */
    public Tooth(IToothSelector parent, int toothNum, int locationX, int locationY) {
        this.parent = parent;
        // Set the tooth number (as FDI number / no system yet)
        toothNumber = toothNum;

        // Set the tooth location
        x = locationX;
        y = locationY;

        // The tooth number determines if this tooth is displayed in the upper or lower jaw
        if (toothNumber < 30)
            toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
        else
            toothType = CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW;
    }

    /**
     * Copy constructor
     * @param parent
     * @param toothToCopy
     */
    public Tooth(IToothSelector parent, Tooth toothToCopy) {
        this.parent = parent;
        // Set the tooth number (as FDI number / no system yet)
        toothNumber = toothToCopy.getToothNumber();

        // Set the tooth location
        x = toothToCopy.getX();
        y = toothToCopy.getY();

        // The tooth number determines if this tooth is displayed in the upper or lower jaw
        if (toothNumber < 30)
            toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
        else
            toothType = CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW;

        // Icon images are shared with the source tooth, not duplicated. Orange and green icons and
        // the state are not copied, so they stay null and STATE_AVAILABLE.
        this.toothIcon = toothToCopy.getToothIcon();
        this.pseudoIcon = toothToCopy.getPseudoIcon();
        this.m_toothNumberSystem = toothToCopy.getToothNumberSystem();
    }

    public IToothSelector fetchParent() {
        return parent;
    }

    public int getToothNumber() {
        return toothNumber;
    }

    public void setToothNumber(int toothNumber) {
        this.toothNumber = toothNumber;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public BufferedImage getToothIcon() {
        return toothIcon;
    }

    public BufferedImage getPseudoIcon() {
        return pseudoIcon;
    }

    public BufferedImage getOrangeIcon() {
        return orangeIcon;
    }

    public BufferedImage getGreenIcon() {
        return greenIcon;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;

        // A tooth without a parent changes state without repainting.
        if (parent != null)
            parent.repaintToothArea();
    }

    public int getToothType() {
        return toothType;
    }

    public void setToothType(int toothType) {
        this.toothType = toothType;
    }

    /**
     * This method is called after the user clicks somewhere around the tooth area.
     * It checks if the clicked point was actually on the tooth or not.
     *
     * @param clickedX point x coordinate where user clicked
     * @param clickedY point y coordinate where user clicked
     * @return true if this point was on the tooth, false otherwise
     */
    public boolean isClickedArea(int clickedX, int clickedY) {
        boolean isClickedArea = false;

        int localX = clickedX - x;
        int localY = clickedY - y;

        if (pseudoIcon != null && localX > 0 && localX < pseudoIcon.getWidth() && localY > 0 && localY < pseudoIcon.getHeight()) {
            int val = pseudoIcon.getRGB(localX, localY);

            // getRGB includes the alpha byte, so only a pixel packed as exactly 0x00FFFFFF counts
            // as off the tooth. Opaque white is 0xFFFFFFFF and counts as on it. Column 0 and row 0
            // always count as off.
            if (val != 0xFFFFFF)
                isClickedArea = true;
        }
        return isClickedArea;
    }


    /**
     * Loads the tooth icons; missing colored icons are generated from the main icon
     * @param whiteTooth
     * @param pseudoTooth
     * @param orangeTooth
     * @param greenTooth
     * @param dims
     */
    public void loadIcons(URL whiteTooth, URL pseudoTooth, URL orangeTooth, URL greenTooth, int dims) {
        // The main icon must be loaded before the coloured ones, because generateIconByColor
        // copies toothIcon.
        toothIcon = loadIcon(whiteTooth, dims);
        pseudoIcon = loadIcon(pseudoTooth, dims);

        if (orangeTooth != null) {
            orangeIcon = loadIcon(orangeTooth, dims);
        } else {
            orangeIcon = generateIconByColor(ICON_COLOR_ORANGE);
        }
        if (greenTooth != null) {
            greenIcon = loadIcon(greenTooth, dims);
        } else {
            greenIcon = generateIconByColor(ICON_COLOR_GREEN);
        }
    }
    
    /**
     * Generates a new tooth icon tinted with the given color
     * (activated / highlighted icons)
     * @param indicationColor
     * @return
     */
    public BufferedImage generateIconByColor(Color indicationColor) {
        // Returns null when the main icon is not loaded yet.
        BufferedImage coloredIcon = null;
        if (toothIcon != null) {
            coloredIcon = copyBufferedImage(toothIcon);
            // The mask is a separate copy because its pixels are overwritten to mark visited
            // points, while coloredIcon receives the tint.
            this.iconMask = copyBufferedImage(toothIcon);

            int width = toothIcon.getWidth();
            int height = toothIcon.getHeight();

            // Let's take image middle as the starting point (has to be somewhere in the tooth area):
            int centerX = width / 2;
            int centerY = height / 2;
            
            m_Points = new ArrayList<Point2i>();
            m_Points.add(new Point2i(centerX, centerY));
            
            // Breadth-first flood fill from the image centre. Each round swaps in an empty list
            // for findNewSeedPoints to fill, and the loop ends when a round adds no new pixels.
            do {
                // While we have new points to process reiterate the following
                // Make a copy of seed points and initialise the member list seedPoints
                // which is going to be changed in the following function findNewSeedPoints
                // so we need a copy to work with
                ArrayList<Point2i> newVoxelPoints = m_Points;
                m_Points = new ArrayList<Point2i>();
                // Iterate through seeds and process them
                for (Point2i point : newVoxelPoints)
                    findNewSeedPoints(coloredIcon, point, indicationColor);

                // Reiterate as long as we have more seed points to process
            } while(m_Points != null && m_Points.size() > 0); 
        } else {
            RxLogWriter.LOG.debug("Failed to generate color icon due to missing main icon!");
        }
        return coloredIcon;
    }
    
    private void findNewSeedPoints(BufferedImage coloredIcon, Point2i point, Color indicationColor) {
        // Extract points coordinates
        int initX = point.getX(); 
        int initY = point.getY(); 

        int thresholdGray = new Color(112, 111, 111).getRGB();
        // For each point find new neighboring points to seed them
        // Calculate bounding box for checkpoints for this seed
        for (int i = initX - 1; i <= initX + 1; ++i) {
            for (int j = initY - 1; j <= initY + 1; ++j) {
                // Make sure the coordinates are in the image bounds
                if (i < coloredIcon.getWidth() && i > 0 && j < coloredIcon.getHeight() && j > 0) {
                    // Process the current point
                    int rgb = coloredIcon.getRGB(i, j);
                    Color iconColorAtPoint = new Color(rgb);
                    int maskRgb = iconMask.getRGB(i, j);
                    boolean isTranspartent = isPixelTransparent(iconMask, i, j);
                    // Pixels are compared as signed packed ARGB ints, so opaque pixels order by
                    // red, then green, then blue against the threshold, and any pixel with alpha
                    // below 0x80 is positive and passes this test. Pixels with alpha exactly 0 are
                    // skipped separately.
                    if (maskRgb <= thresholdGray || isTranspartent) {
                        continue;
                    } else {
                        int finalColor = indicationColor.getRGB();
                        Color finalColorAtPoint = new Color(finalColor);
                        
                        // Compute actual gray scale level for current pixel 
                        int meanShade = (iconColorAtPoint.getRed() + iconColorAtPoint.getGreen() + iconColorAtPoint.getBlue()) / 3;
                        // Compute the difference between the max white color possible and the current pixel's gray level
                        // This represents the vertial shift from the Zero point of R, G and B in each computation 
                        int red = finalColorAtPoint.getRed() - (255 - meanShade);
                        if (red < 0)
                            red = 0;
                        int green = finalColorAtPoint.getGreen() - (255 - meanShade);
                        if (green < 0)
                            green = 0;
                        int blue = finalColorAtPoint.getBlue() - (255 - meanShade);
                        if (blue < 0)
                            blue = 0;
                        finalColorAtPoint = new Color(red, green, blue);
                        
                        // Turn point to a new color:
                        finalColor = finalColorAtPoint.getRGB();
                        coloredIcon.setRGB(i, j, finalColor);
                        // Mark the point as processed in the mask
                        iconMask.setRGB(i, j, thresholdGray);
                        // add new point to seeds:
                        m_Points.add(new Point2i(i, j));
                    }
                }
            } 
        } 
    }

    /**
     * Checks if an image pixel is transparent or not
     * It is used for building an image mask
     * @param img The image to check
     * @param imgX
     * @param imgY
     * @return True if this pixel is alfa / transparent, false otherwise
     */
    public boolean isPixelTransparent(BufferedImage img, int imgX, int imgY) {
        // The alpha value is held in the highest 8 bits of the packed ARGB value
        int pixel =  img.getRGB(imgX, imgY);
        // Shift the alpha bits down to the lowest position
        pixel = pixel >> 24;
        return pixel == 0x00;
    }

    /**
     * Clones a buffered image from an original one
     * @param bi
     * @return
     */
    static BufferedImage copyBufferedImage(BufferedImage bi) {
        ColorModel cm = bi.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        // copyData(null) allocates a new raster, so edits to the copy leave the source image
        // untouched.
        WritableRaster raster = bi.copyData(null);
        return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
    }

    private BufferedImage loadIcon(URL iconPath, int dims) {
        BufferedImage toothIconX = null;
        if (iconPath == null) toothIconX = new BufferedImage(dims, dims, BufferedImage.TYPE_INT_ARGB); else // blank placeholder without the picture
        try {
            toothIconX = ImageIO.read(iconPath);
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
        }
        // Each icon is scaled to a dims by dims square.
        return createHeadlessSmoothBufferedImage(toothIconX, dims, dims);
    }


    private BufferedImage toBufferedImage(Image img)
    {
        // An image that is already a BufferedImage is returned as the same instance, not a copy.
        if (img instanceof BufferedImage)
            return (BufferedImage) img;

        // Create a buffered image with transparency
        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB_PRE);

        // Draw the image on to the buffered image
        Graphics2D bGr = bimage.createGraphics();
        // paint the background
        // It needs to be refactored to paint according to image dims
        bGr.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.f));
        Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, 50, 50);
        bGr.fill(rect);

        bGr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.f));
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();

        // Return the buffered image
        return bimage;
    }

    /**
     * Encapsulates buffered image resize by pixel to pixel retrieval method
     * @param image
     * @param width
     * @param height
     * @return
     */
    public BufferedImage createResizedBufferedImage(BufferedImage image, int width, int height) {
        int type = BufferedImage.TYPE_INT_ARGB;
        BufferedImage bi = new BufferedImage(width, height, type);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour sampling. With a source 64 wide resized to 32, x = 5 reads
                // source column 10.
                bi.setRGB(x, y, image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height));
            }
        }
        return bi;
    }

    /**
     * Scales / resizes original buffered image to the new size
     * without using a Java Graphics object, so it also works headless
     *
     * @param source The original image which needs to be resized
     * @param width The new width of the image
     * @param height The new height of the image
     * @return A new buffered image with a new size and color map
     */
    public static BufferedImage createHeadlessSmoothBufferedImage(BufferedImage source, int width, int height) {
        int type = BufferedImage.TYPE_INT_ARGB;
        BufferedImage dest = new BufferedImage(width, height, type);

        double scalex = (double)width / source.getWidth();
        double scaley = (double)height / source.getHeight();

        for (int y = 0; y < height; y++) {
            // Source pixel is chosen by integer division, and the fraction left over is the blend
            // weight. Upscaling 20 to 50 wide with x = 3 gives xs = 1 and xd = 3 / 2.5 - 1 = 0.2.
            int ys = (y * source.getHeight()) / dest.getHeight();
            double yd = scale(y, scaley) - ys;

            for (int x = 0; x < width; x++) {
                int xs = (x * source.getWidth()) / dest.getWidth();
                double xd = scale(x, scalex) - xs;

                // Sample four neighboring pixels
                int a, b;
                a = source.getRGB(xs, ys);
                // Neighbours are clamped to the last column and row, so edge pixels blend with
                // themselves.
                int x1 = Math.min(source.getWidth() - 1, xs + 1);
                b = source.getRGB(x1, ys);
                int pixel1 = getRGBInterpolation(a, b, xd);

                int c, d;
                c = source.getRGB(xs, Math.min(source.getHeight() - 1, ys + 1));
                int x2 = Math.min(source.getWidth() - 1, xs + 1);
                int y2 = Math.min(source.getHeight() - 1, ys + 1);
                d = source.getRGB(x2, y2);
                int pixel2 = getRGBInterpolation(c, d, xd);

                int pixel = getRGBInterpolation(pixel1, pixel2, yd);
                dest.setRGB(x, y, pixel);
            }
        }
        return dest;
    }

    private static double scale(int point, double scale) {
        return point / scale;
    }

    private static int getRGBInterpolation(int value1, int value2, double distance) {
        // The unsigned shift keeps alpha in 0..255 even though the packed int is negative.
        int alpha1 = (value1 & 0xFF000000) >>> 24;
        int red1 = (value1 & 0x00FF0000) >> 16;
        int green1 = (value1 & 0x0000FF00) >> 8;
        int blue1 = (value1 & 0x000000FF);

        int alpha2 = (value2 & 0xFF000000) >>> 24;
        int red2 = (value2 & 0x00FF0000) >> 16;
        int green2 = (value2 & 0x0000FF00) >> 8;
        int blue2 = (value2 & 0x000000FF);

        // Linear blend per channel, truncated to int. Red 100 and 200 at distance 0.25 gives 125.
        // A distance of 0 returns value1's channels.
        int rgb = (int)(alpha1 * (1 - distance) + alpha2 * distance) << 24 |
                (int)(red1 * (1 - distance) + red2 * distance) << 16 |
                (int)(green1 * (1 - distance) + green2 * distance) <<  8 |
                (int)(blue1 * (1 - distance) + blue2 * distance);

        return rgb;
    }

    /**
     * Checks whether an image has an alpha color or not
     * @param image The image to check
     * @return true if the image has alpha, false otherwise
     */
    public boolean hasAlpha(Image image) {
        try {
            // Grabbing a single pixel at (0, 0) is enough to obtain the image's color model. If
            // interrupted, this returns false.
            PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
            pg.grabPixels();
            return pg.getColorModel().hasAlpha();
        } catch (InterruptedException e) {
        }
        return false;
    }

    /**
     * Resets the parent of the tooth object.
     * Teeth objects are sometimes exported and imported and live in another scope,
     * a new parent is needed to keep GUI synchronized
     * @param iparent
     */
    public void resetParent(IToothSelector iparent) {
        this.parent = iparent;
    }

    /**
     * Sets the value of tooth numbering system
     * @param toothNumberSystem
     */
    public void resetToothNumberingSystem(int toothNumberSystem) {
        m_toothNumberSystem = toothNumberSystem;
    }

    public int getToothNumberSystem() {
        return m_toothNumberSystem;
    }

    /**
     * Returns the tooth number in currently selected system
     * @return
     */
    public String getToothNumberInCurrentSystem() {
        String toothNumberInSystem = "" + toothNumber;
        try {
            // Only system 1 maps through TOOTH_FDI2ADA. Any other value returns the FDI number as
            // a decimal string, and on an exception the FDI string is kept.
            if (m_toothNumberSystem == 1) {
                toothNumberInSystem = CadCamOrderDefinitions.TOOTH_FDI2ADA.get(toothNumber);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.debug("Error fetching tooth number by system selection: " + e.getMessage());
        }
        return toothNumberInSystem;
    }

    /**
     * Returns the tooth number in the given system
     * @param toothNum The FDI tooth number
     * @param toothNumSystem
     * @return
     */
    public static String getToothNumberInCurrentSystem(int toothNum, int toothNumSystem) {
        String toothNumberInSystem = "" + toothNum;
        try {
            // Same mapping as the instance method, for callers without a Tooth object.
            if (toothNumSystem == 1) {
                toothNumberInSystem = CadCamOrderDefinitions.TOOTH_FDI2ADA.get(toothNum);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.debug("Error fetching tooth number by system selection: " + e.getMessage());
        }
        return toothNumberInSystem;
    }
}
