/*
 * Takes snapshots either from an in-memory image provider or by downloading each snapshot URL of a
 * stream source over HTTP, and reports each result to listeners. On the provider path the image
 * goes first to the image callback, is then written as a PNG temp file, and that file is reported
 * with a null URL. On the URL path each URL gets its own HttpRetriever, and its completion reports
 * success or failure by HTTP code and counts down a shared latch so takeFromAndWait can block for
 * up to ten seconds. File names are built from the temp directory, a tag and the current time to
 * the second.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.RenderedImageProvider;
import com.taltalor.romexis.solanna.camera.StreamSource;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnapshotTaker {

    private static final Logger logger = LogManager.getLogger(SnapshotTaker.class);

    public interface Listener  {
        default void snapshotTaken(SnapshotTaker parent, RenderedImage image) {}
        void snapshotTaken(SnapshotTaker parent, String snapshotUrl, String filename);
        void snapshotFailed(SnapshotTaker parent, String snapshotUrl, String filename, int code, String message);
    }
    
    /**
     * Starts at zero so await returns at once unless takeFromAndWait has armed it; it is replaced
     * on each wait and counted down from the retrieval callbacks.
     */
    private CountDownLatch m_urlTakingLatch = new CountDownLatch(0);
    
    public void takeFrom(RenderedImageProvider provider, Listener ...listeners) {
        
        // A null image ends the call with no file written and no file callback.
        RenderedImage image = takeWithoutSavingFrom(provider, listeners);
        
        if (image == null) {
            return;
        }
        
        String filename = defaultFilename("stream", "png");
        storeImage(image, filename);
        for (Listener l : listeners) {
            // storeImage only logs a write failure, so listeners get the filename even if no file
            // was written; the null URL marks an image that came from a provider.
            l.snapshotTaken(this, null, filename);
        }
        
        
    }
    
    public RenderedImage takeWithoutSavingFrom(RenderedImageProvider provider, Listener ...listeners) {
        RenderedImage image = provider.provide();
        
        if (image == null) {
            logger.debug("Unable to take stream snapshot--no image");
            return null;
        }
        
        for (Listener l : listeners) {
            l.snapshotTaken(this, image);
        }
        
        return image;
    }
    
    public void takeFrom(StreamSource source, Listener... listeners) {
        
        if (source == null) {
            return;
        }
        
        List<String> snapshotUrls = source.getSnapshotUrls();
        // A null or empty list returns quietly without calling any listener.
        if (snapshotUrls == null || snapshotUrls.size() == 0) {
            logger.debug("Unable to take snapshot--no snapshot urls found");
            return;
        }
        
        // The list index becomes the camera tag, e.g. the second URL is saved as "cam1".
        for (int i=0;i<snapshotUrls.size();++i) {
            takeFrom(snapshotUrls.get(i), i, listeners);
        }
    }

    public void takeFromAndWait(StreamSource source, Listener... listeners) {
        // The count is the number of URLs; a URL whose retrieve throws never counts down, so the
        // wait then runs the full ten seconds.
        m_urlTakingLatch = new CountDownLatch(source.getSnapshotUrls().size());
        takeFrom(source, listeners);
        try {
            // await returns false on timeout; that is only logged and the method returns in either
            // case.
            boolean ok = m_urlTakingLatch.await(10, TimeUnit.SECONDS);
            if (!ok) {
                logger.debug("Timed out waiting for snapshot image(s)");
            }
        } catch (InterruptedException e) {
            // Stop waiting
        }
    }
    
    protected void takeFrom(String snapshotUrl, int cameraIndex, Listener... listeners) {
        
        HttpRetriever ret = new HttpRetriever();
        ret.setForceLocalFilename(true);
        ret.setDeleteAfterwards(true);
        ret.setListener(new HttpRetriever.Listener() {
            
            @Override
            public void retrieveComplete(int responseCode, String message, String filename) {
                for (Listener l : listeners) {
                    // Only code 200 counts as success; any other code, e.g. 404, is passed to
                    // snapshotFailed with the retriever's message.
                    if (responseCode == 200) {
                        l.snapshotTaken(SnapshotTaker.this, snapshotUrl, filename);
                    } else {
                        l.snapshotFailed(SnapshotTaker.this, snapshotUrl, filename, responseCode, message);
                    }
                }
                // Counted down once per completed URL, after all listeners have been told.
                m_urlTakingLatch.countDown();
            }
        });
        
        try {
            // Save to auto-generated filename
            String camTag = cameraIndex < 0 ? "cam" : "cam" + cameraIndex;
            // E.g. a URL ending "snap.jpg?t=1" is saved as
            // "PmSolanna-cam0-<YYYYMMDD>-<HHMMSS>.jpg" in the temp dir, while a URL with no usable
            // extension falls back to "jpg".
            ret.retrieve(snapshotUrl, defaultFilename(camTag, pickFileExtension(snapshotUrl, "jpg")));
        } catch (IOException e) {
            logger.catching(e);
        }
    }

    public void takeFrom(String snapshotUrl, Listener... listeners) {
        takeFrom(snapshotUrl, -1, listeners);
    }

    protected void storeImage(RenderedImage image, String filename) {
        try {
            // Always encoded as PNG, whatever extension the filename has.
            ImageIO.write(image, "png", new File(filename));
        } catch (IOException e) {
            logger.catching(e);
        }
    }

    /**
     * Builds "<tempdir>PmSolanna-<part>-YYYYMMDD-HHMMSS.<ext>"; two calls with the same part in
     * the same second give the same name, and a null or empty extension leaves no dot.
     */
    public static String defaultFilename(String modifiablePart, String extension) {
        Calendar c = Calendar.getInstance();
        
        String dotExtension = "";
        if (extension != null && !extension.isEmpty()) {
            dotExtension = String.format(".%s", extension);
        }
        
        // Calendar.MONTH counts from zero, hence the +1.
        String fname = String.format("%sPmSolanna-%s-%04d%02d%02d-%02d%02d%02d%s",
                getTempDir(),
                modifiablePart,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                dotExtension);
        return fname;
    }

    /**
     * Ensures exactly one trailing separator; a "/" ending is also accepted so a tmpdir written
     * with forward slashes does not get a second separator.
     */
    public static String getTempDir() {
        String path = System.getProperty("java.io.tmpdir");
        String separator = System.getProperty("file.separator");
        
        if (!path.endsWith(separator) && !path.endsWith("/") ) {
            path += separator;
        }
        
        return path;
    }

    /**
     * Returns the text after the last dot of the URL's last path segment, or defaultExtension when
     * there is none, e.g. ".../a/snap.png?x=1" gives "png" and ".../image" gives the default.
     */
    protected static String pickFileExtension(String url, String defaultExtension) {
        if (url == null) {
            return defaultExtension;
        }
        
        int questionMarkIndex = url.indexOf('?');
        if (questionMarkIndex >= 0) {
            // The query is cut off first so dots inside it are ignored.
            url = url.substring(0, questionMarkIndex);
        }
        
        if (url.isEmpty() || url.endsWith(".")) {
            // Empty URL, or URL ends with a dot
            return defaultExtension;
        }
        
        int dotIndex = url.lastIndexOf('.');
        if (dotIndex < 0) {
            // No "." at all in URL
            return defaultExtension;
        }
        
        int slashIndex = url.lastIndexOf('/');
        // E.g. "a.b/image": the last dot lies before the last slash, so it belongs to an earlier
        // segment and the default is used.
        if (slashIndex > dotIndex) {
            // The last dot is not in the last path segment
            return defaultExtension;
        }
                
        // Return the text following the last dot
        return url.substring(dotIndex + 1);
    }

    
}
