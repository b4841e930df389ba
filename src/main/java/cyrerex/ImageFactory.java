/*
 * Loads Swing icons from URLs or class resources, and builds nine-slice resized images. loadIcon
 * wraps each URL in a FastImageIcon. That icon switches to an "_OnDark.png" sibling when one
 * opens, and reads and decodes its bytes only when the image, a size or a paint is first asked
 * for. The caching forms keep icons in a weak map keyed by URL text plus the dark flag.
 * strechImage copies fixed corners, scales or tiles the edges and centre into a new ARGB image,
 * and can recolour it with a two-colour blend. Its results are memoised in a static table keyed on
 * source image identity, size, colours and layout. Missing resources get a transparent square
 * placeholder sized from the digits in their name.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import cyrerex.icons.Icons;

import ralradex.tools.RxLogWriter;

public class ImageFactory {
    /**
     * Results of strechImage keyed by CacheKey, filled by putIntoCache and read by getFromCache.
     */
    private static Hashtable m_ImageCache;
    /**
     * A single shared 1x1 transparent image, returned for non-positive target sizes or when the
     * destination cannot be allocated.
     */
    private static Image m_NullImage;
    private static int m_CacheMissCount;
    /**
     * Keys are the URL text with "true" or "false" appended; because the map holds keys weakly, an
     * entry can be dropped once nothing else holds that key string.
     */
    private static WeakHashMap<String, ImageIcon> m_IconHash;

    static {
        m_ImageCache = new Hashtable(100);
        m_NullImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics g = m_NullImage.getGraphics();
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, 1, 1);
        m_CacheMissCount = 0;
        m_IconHash = new WeakHashMap();
        read_buf = new byte[8 * 1024];
    }

    /**
     * Reads in 256-byte chunks until end of stream and returns every byte read; an empty stream
     * gives an empty array, and the stream is left open for the caller to close.
     */
    public final static byte[] readStream(InputStream is) throws IOException {
        int readchunk = 256;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[readchunk];
        int nread;
        while ((nread = is.read(buf, 0, readchunk)) != -1) {
            bo.write(buf, 0, nread);
        }
        return bo.toByteArray();
    }

    /**
     * A null URL returns the blank placeholder here without logging, unlike the three-argument
     * form.
     */
    public static ImageIcon loadIcon(URL url) {
        if (url == null) {
            return getPlaceholderIcon(null);
        }
        return loadIcon(url, true, true);
    }

    public static ImageIcon loadIcon(URL url, boolean cache) {
        return loadIcon(url, cache, true);
    }

    /**
     * Holds only a URL until the picture is needed; the first call to getImage, paintIcon,
     * getIconWidth or getIconHeight runs floadImage. The base ImageIcon is built with no image, so
     * these overrides are the only source of the picture.
     */
    public static class FastImageIcon extends ImageIcon {

        URL furl;
        Image fimage;
        boolean ispng;

        PNGDecoder decoder;
        /**
         * -1 means not decoded yet; they stay -1 after a failed decode, so each size query tries
         * the load again.
         */
        int width = -1, height = -1;

        public FastImageIcon(URL url, boolean enableondark) {
            super();
            furl = url;
            // Only names ending in "png" (any case) are checked for a dark variant; anything else
            // is just counted in gifs.
            if (url.toString().toLowerCase().endsWith("png")) {
                ispng = true;
                boolean found = false;
                BufferedInputStream bi = null;
                URL url2 = null;
                String surl2 = null;
                if (enableondark) try {
                    // Example: ".../i_lower_32.png" becomes ".../i_lower_32_OnDark.png".
                    surl2 = url.toString().substring(0, url.toString().indexOf(".png")) + "_OnDark.png";
                    url2 = new URL(surl2);
                    // Opening the stream only checks that the variant exists; it is closed in
                    // finally, and furl switches to it only if the open succeeded.
                    bi = new BufferedInputStream(url2.openStream());
                    found = true;
                } catch (FileNotFoundException ex) {
                    // no dark variant of this icon, keep the original
                } catch (Exception ex) {
                    // Other failures are logged and the original URL is kept.
                    RxLogWriter.LOG.catching(ex);
                } finally {
                    if (bi != null) {
                        try {
                            bi.close();
                        } catch (IOException ex) {
                            RxLogWriter.LOG.catching(ex);
                        }
                    }
                }
                if (found) furl = url2;
                pngs++;
            } else
                gifs++;
        }

        public Image getImage() {
            if (fimage != null) return fimage;
            floadImage();
            return fimage;
        }

        /**
         * Synchronized on the icon, like floadImage, so a paint and a load on another thread don't
         * both start decoding.
         */
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            if (fimage == null) floadImage();
            g.drawImage(fimage, x, y, c);
        }

        /**
         * Reads the whole resource into memory, then decodes it with ImageIO, whose result is a
         * BufferedImage, hence the casts below. On IOException the error is logged and fimage
         * stays null, so the next call tries again.
         */
        private synchronized void floadImage() {
            try {
                long a = System.nanoTime();
                URLConnection uc = furl.openConnection();
                uc.setDefaultUseCaches(true);
                InputStream is = uc.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8 * 1024);
                byte[] s = readStream(bis);
                bis.close();
                is.close();

                fimage = ImageIO.read(new ByteArrayInputStream(s));
                // ImageIO.read returns null when no reader accepts the data; throwing here sends
                // that case down the same logging path.
                if (fimage == null) throw new IOException("Cannot decode image " + furl);
                width = ((BufferedImage) fimage).getWidth();
                height = ((BufferedImage) fimage).getHeight();
                decoded++;
                summer2 += System.nanoTime() - a;
            } catch (IOException ex) {
                RxLogWriter.LOG.error(ex);
            }
        }

        /**
         * The width is known only after decoding, so the first call decodes; it returns -1 if
         * decoding fails.
         */
        public int getIconWidth() {
            if (width >= 0) return width;
            if (fimage == null) floadImage();
            return width;
        }

        public int getIconHeight() {
            if (height >= 0) return height;
            if (fimage == null) floadImage();
            return height;
        }
    }

    /**
     * Timing totals in nanoseconds and call counts, updated by loadIcon and FastImageIcon.
     */
    private static long summer = 0, summer2 = 0;
    private static int calls = 0, cached = 0, decoded = 0, pngs = 0, gifs = 0, nocaches = 0, cacheputs = 0;
    public static volatile byte[] read_buf;

    /**
     * Synchronized on the class, so the lookup and insert for a key happen as one step; with cache
     * false, each call builds a new FastImageIcon. Building one may probe the dark URL while the
     * lock is held.
     */
    public synchronized static ImageIcon loadIcon(URL url, boolean cache, boolean enableondark) {
        if (url == null) {
            // log a stack trace that shows the caller
            try {
                throw new Exception();
            } catch (Exception ex) {
                RxLogWriter.LOG.catching(ex);
                // Without a name, the placeholder gets the default PLACEHOLDER_SIZE.
                return getPlaceholderIcon(null);
            }
        }
        long t1 = System.nanoTime();

        ImageIcon iicon;
        if (cache) {
            // Example key: "file:/x/a.png" with the dark flag becomes "file:/x/a.pngtrue", so the
            // same URL loaded with and without the dark lookup gets two separate entries.
            iicon = m_IconHash.get(url.toString()+enableondark);
            if (iicon == null) {
                iicon = new FastImageIcon(url, enableondark);
                m_IconHash.put(url.toString()+enableondark, iicon);
                cacheputs++;
            } else {
                cached++;
            }
        } else {
            nocaches++;
            iicon = new FastImageIcon(url, enableondark);
        }
        summer += System.nanoTime() - t1;
        calls++;
        return iicon;
    }

    public static ImageIcon loadIcon(Class<?> clss, String filename) {
        return loadIcon(clss, filename, true);
    }

    /**
     * The resource is resolved relative to clss. A missing one returns a placeholder sized from
     * filename, which is not cached.
     */
    public static ImageIcon loadIcon(Class<?> clss, String filename, boolean enableondark) {
        URL url = clss.getResource(filename);
        if (url == null) {
            return getPlaceholderIcon(filename);
        }
        return loadIcon(url, true, enableondark);
    }


    /**
     * A name not found beside Icons reaches the one-argument loadIcon with null, which returns the
     * default-size placeholder, not one sized from the name.
     */
    public static ImageIcon loadIcon(String filename) {
        return loadIcon(Icons.class.getResource(filename));
    }

    public static Image loadImage(String filename) {
        return loadImage(Icons.class, filename, true, true);
    }

    public static Image loadImage(Class clss, String filename) {
        return loadImage(clss, filename, true, true);
    }

    public static Image loadImage(Class clss, String filename, boolean cache, boolean enableondark) {
        URL url = clss.getResource(filename);
        if (url == null) {
            return getPlaceholderIcon(filename).getImage();
        }
        ImageIcon ii = loadIcon(url, cache, enableondark);
        if (ii == null) return null;
        // For a FastImageIcon this decodes right away and gives null if decoding fails.
        return ii.getImage();
    }

    /**
     * Non-positive sizes are skipped: in drawImage's corner-coordinate form a negative extent
     * mirrors the copy instead of drawing nothing.
     */
    private static void copyPixels(Graphics g, Image src, int sx, int sy, int dx, int dy, int w, int h) {
        if ((w <= 0) || (h <= 0)) {
            return;
        }
        g.drawImage(src, dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
    }

    /**
     * Stretches the sw×sh source rectangle onto the dw×dh destination rectangle, using the
     * bilinear hint set in strechImage.
     */
    private static void copyPixels(Graphics g, Image src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        if ((sh <= 0) || (sw <= 0) || (dw <= 0) || (dh <= 0)) {
            return;
        }
        g.drawImage(src, dx, dy, dx + dw, dy + dh, sx, sy, sx + sw, sy + sh, null);
    }


    /**
     * Image and colours are compared by identity (==), so two separately created but equal Color
     * objects give different keys; the layout is compared by content. hashCode uses only the image
     * and sizes, so keys that differ in colour or layout share a bucket and are told apart by
     * equals.
     */
    static class CacheKey {
        private Image m_Image;
        private int m_Width;
        private int m_Height;
        private Color m_ForeColor;
        private Color m_BackColor;
        /**
         * Set after construction by getFromCache and putIntoCache; "" until then.
         */
        private String m_Layout = "";

        public CacheKey(Image i, int w, int h, Color fc, Color bc) {
            if (i == null) {
                throw new IllegalArgumentException("Image parameter cannot be null");
            }
            m_Image = i;
            m_Width = w;
            m_Height = h;
            m_ForeColor = fc;
            m_BackColor = bc;
        }

        public boolean equals(Object o) {
            CacheKey t = (CacheKey) o;
            return ((m_Image == t.m_Image)
                    && (m_Width == t.m_Width)
                    && (m_Height == t.m_Height)
                    && (m_ForeColor == t.m_ForeColor)
                    && (m_BackColor == t.m_BackColor)
                    && m_Layout.equals(t.m_Layout)) ? (true) : (false);
        }

        public int hashCode() {
            return (m_Image.hashCode() + m_Width + m_Height);
        }
    }


    /**
     * Builds the same key that putIntoCache builds for the same arguments, so a lookup after a put
     * hits.
     */
    private static Image getFromCache(Image src, int w, int h, Color fc, Color bc, String layout) {
        CacheKey key = new CacheKey(src, w, h, fc, bc);
        key.m_Layout = layout;
        Image img = (Image) m_ImageCache.get(key);
        if (img == null) {
            m_CacheMissCount++;
        }
        return img;
    }


    private static void putIntoCache(Image image, Image src, int w, int h, Color fc, Color bc, String layout) {
        CacheKey key = new CacheKey(src, w, h, fc, bc);
        key.m_Layout = layout;
        m_ImageCache.put(key, image);
    }


    /**
     * Recolours in place and returns the same object. Each channel p becomes p*f/255 +
     * (255-p)*b/255 with rounding, so white takes the foreground, black the background, and greys
     * blend between them. Example with f=200 and b=10: p=128 gives 100+5=105, and p=0 gives
     * 0+10=10. Alpha is untouched.
     */
    private static BufferedImage colorIt(BufferedImage src, Color fc, Color bc) {
        int w = src.getWidth(null);
        int h = src.getHeight(null);
        int[] pxls = new int[w * h];
        src.getRGB(0, 0, w, h, pxls, 0, w);
        int t;
        int pr, pg, pb;
        int i;
        int n = w * h;

        int fr = fc.getRed();
        int fg = fc.getGreen();
        int fb = fc.getBlue();
        int br = bc.getRed();
        int bg = bc.getGreen();
        int bb = bc.getBlue();

        for (i = 0; i < n; i++) {
            t = pxls[i];
            pr = t >> 16 & 0xff;
            pg = t >> 8 & 0xff;
            pb = t & 0xff;

            pr = ((pr * fr + 127) / 255) + (((255 - pr) * br + 127) / 255);
            pg = ((pg * fg + 127) / 255) + (((255 - pg) * bg + 127) / 255);
            pb = ((pb * fb + 127) / 255) + (((255 - pb) * bb + 127) / 255);

            // Each channel is capped at 255 before packing, so a value can't spill into the
            // neighbouring byte.
            pr = pr > 255 ? 255 : pr;
            pg = pg > 255 ? 255 : pg;
            pb = pb > 255 ? 255 : pb;


            t = (t & 0xff000000) + (pr << 16) + (pg << 8) + pb;
            pxls[i] = t;
        }
        src.setRGB(0, 0, w, h, pxls, 0, w);
        return src;
    }


    public static Image strechImage(Image src, int w1, int w2, int h1, int h2, int w, int h, boolean scale, Color fc, Color bc) {
        return strechImage(src, w1, w2, h1, h2, w, h, scale, fc, bc, true);
    }

    /**
     * Nine-slice resize: w1/w2 are the left and right border widths and h1/h2 the top and bottom
     * heights in source pixels. Corners are copied at native size; edges and centre are stretched
     * when scale is true, otherwise tiled. Example: a 30×30 source with 10-pixel borders resized
     * to 100×40 fills an 80×20 centre from a 10×10 tile, either stretched once or repeated 8×2
     * times.
     */
    public static Image strechImage(Image src, int w1, int w2, int h1, int h2, int w, int h, boolean scale, Color fc, Color bc, boolean useCache) {
        if ((w <= 0) || (h <= 0)) {
            return m_NullImage;
        }
        // Example: "10,10,10,10,true"; this keeps the same source and size sliced differently from
        // hitting another entry.
        String layout = w1 + "," + w2 + "," + h1 + "," + h2 + "," + scale;
        if (useCache) {
            // A hit returns the very BufferedImage built earlier, so drawing into it changes every
            // later hit.
            Image cached = getFromCache(src, w, h, fc, bc, layout);
            if (cached != null) {
                return cached;
            }
        }
        int sw = src.getWidth(null);
        int sh = src.getHeight(null);
        int mw = sw - w1 - w2;
        int mh = sh - h1 - h2;

        // Rejects a target that needs a middle band when the source has none. Example: a source 20
        // wide with w1=w2=10 gives mw=0, so any w above 20 throws, while w up to 20 passes because
        // the middle width is ≤0. This also keeps the tiling loops from running with zero-size
        // tiles.
        if (((mw <= 0) && (w > (w1 + w2))) ||
                ((mh <= 0) && (h > (h1 + h2))))
            throw new IllegalArgumentException("Unscalable size(s) (2) w1=" + w1 + " w2=" + w2 + " h1=" + h1 + " h2=" + h2 + " sw=" + sw + " sh=" + sh + " w=" + w + " h=" + h + " mh=" + mh + " mw=" + mw);

        BufferedImage dst = null;
        try {
            dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        } catch (Exception ex) {
            RxLogWriter.LOG.debug("ImageFactory:stretchImage:"+ex);
            return m_NullImage;
        }
        Graphics g = dst.getGraphics();
        ((Graphics2D) g).setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, w, h);
        // corners
        copyPixels(g, src, 0, 0, 0, 0, w1, h1);
        // Bottom-left, then bottom-right and top-right, each at source size.
        copyPixels(g, src, 0, sh - h2, 0, h - h2, w1, h2);
        copyPixels(g, src, sw - w2, sh - h2, w - w2, h - h2, w2, h2);
        copyPixels(g, src, sw - w2, 0, w - w2, 0, w2, h1);
        // scalables
        if (scale) {
            // vertical edges
            copyPixels(g, src, 0, h1, w1, mh, 0, h1, w1, h - h1 - h2);
            copyPixels(g, src, sw - w2, h1, w2, mh, w - w2, h1, w2, h - h1 - h2);
        } else {
            // Repeats the source's middle band, mh tall, downward from y=h1; the last tile is cut
            // short. Example: hl=25 and mh=10 gives tiles of 10, 10 and 5.
            int ty = h1;
            int th;
            int hl = h - h1 - h2;
            while (hl > 0) {
                // A short last tile copies the top part of the source band rather than squeezing
                // it.
                th = (hl > mh) ? (mh) : (hl);
                copyPixels(g, src, 0, h1, 0, ty, w1, th);
                copyPixels(g, src, sw - w2, h1, w - w2, ty, w2, th);
                ty += th;
                hl -= th;
            }
        }

        if (scale) {
            // horizontal edges
            copyPixels(g, src, w1, 0, mw, h1, w1, 0, w - w1 - w2, h1);
            copyPixels(g, src, w1, sh - h2, mw, h2, w1, h - h2, w - w1 - w2, h2);
        } else {
            // Same tiling for the top and bottom edges, moving right from x=w1 in steps of mw.
            int tx = w1;
            int tw;
            int wl = w - w1 - w2;
            while (wl > 0) {
                tw = (wl > mw) ? (mw) : (wl);
                copyPixels(g, src, w1, 0, tx, 0, tw, h1);
                copyPixels(g, src, w1, sh - h2, tx, h - h2, tw, h2);
                tx += tw;
                wl -= tw;
            }
        }
        // main scalable
        if (scale) {
            // stretch all
            copyPixels(g, src, w1, h1, mw, mh, w1, h1, w - w1 - w2, h - h1 - h2);
        } else {
            // tile vertically and horizontally
            int ty = h1;
            int th;
            int hl = h - h1 - h2;
            // Fills row by row, and within each row column by column; every cell copies from the
            // top-left of the source centre, so edge cells are cropped, not scaled.
            while (hl > 0) {
                th = (hl > mh) ? (mh) : (hl);
                int tx = w1;
                int tw;
                int wl = w - w1 - w2;
                while (wl > 0) {
                    tw = (wl > mw) ? (mw) : (wl);
                    copyPixels(g, src, w1, h1, tx, ty, tw, th);
                    tx += tw;
                    wl -= tw;
                }
                ty += th;
                hl -= th;
            }
        }
        // Recolours only when both colours are given; with one null the pixels stay as they are,
        // though the cache key still records the colours passed.
        if ((fc != null) && (bc != null)) {
            colorIt(dst, fc, bc);
        }
        if (useCache) {
            putIntoCache(dst, src, w, h, fc, bc, layout);
        }
        return dst;
    }

    private static Toolkit toolkit = Toolkit.getDefaultToolkit();

    /** Edge length of a placeholder whose name tells no size */
    public static final int PLACEHOLDER_SIZE = 24;

    /**
     * Size of the picture a name stands for: the last number of 8 to 256 in it ("i_lower_32.png",
     * "i_zoom_in_once_16.gif", "addplus-24.png"), doubled for "@2x" names, else
     * PLACEHOLDER_SIZE.
     */
    public static int getPlaceholderSize(String filename) {
        int size = PLACEHOLDER_SIZE;
        if (filename != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![0-9])([0-9]{1,3})(?![0-9])").matcher(filename.replace("@2x", ""));
            while (m.find()) {
                int n = Integer.parseInt(m.group(1));
                if ((n >= 8) && (n <= 256)) {
                    size = n;
                }
            }
            if (filename.contains("@2x")) {
                size *= 2;
            }
        }
        return size;
    }

    /**
     * Blank (fully transparent) square icon used where a picture is absent, sized after its
     * name. Each call makes a new one, so a caller may draw on its image.
     */
    public static ImageIcon getPlaceholderIcon(String filename) {
        int size = getPlaceholderSize(filename);
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * The JavaFX form of getPlaceholderIcon: a blank image sized after the name.
     */
    public static javafx.scene.image.Image getPlaceholderFxImage(String filename) {
        int size = getPlaceholderSize(filename);
        return new javafx.scene.image.WritableImage(size, size);
    }
}
