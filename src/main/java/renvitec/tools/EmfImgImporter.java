/*
 * Converts an EMF file into PNG bytes using the FreeHEP EMF reader, renderer and panel, and can
 * also make a second PNG thumbnail on a worker thread. loadImageFile opens the file and parses it
 * into a renderer. It builds a second renderer from the same header and tags, and starts
 * ThumbnailImageCreator on that copy before exporting the main panel. The worker writes its result
 * into the importer's byteThumbnailImage field, which the caller reads only after joining the
 * thread. Results come back as a list: the full image first, then the thumbnail if one was made.
 */
package renvitec.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFPanel;
import org.freehep.graphicsio.emf.EMFRenderer;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;

import ralradex.tools.RxLogWriter;

class EmfImgImporter {
    
    /**
     * Written by the thumbnail thread and read by loadImageFile after join; it is reset to null at
     * the start of every call, so a thumbnail from an earlier call is never returned.
     */
    private byte [] byteThumbnailImage = null;

    public EmfImgImporter () {
    }
    
    
    // Imports an EMF file without creating a thumbnail
    public byte[] loadImageFile(File uri) {
        // Index 0 is always present because the list is built even when conversion throws; in that
        // case the returned array is null.
        return loadImageFile (uri, false).get(0);
    }
    

    // This function is used if thumbnail is mandatory
    public LinkedList<byte []> loadImageFile(File uri, boolean getThumbnailImage){
        RxLogWriter.LOG.debug("Importing EMF image");
        
        byte [] byteImage = null;
        byteThumbnailImage = null;
        FileInputStream finput = null;
        
        try {
            /* Open a stream to source file */
            String srcFileName = uri.getAbsolutePath();
            finput = new FileInputStream(srcFileName);
            RxLogWriter.LOG.info("EMF image file stream imported.");
            /* Pass the file stream to EMFInputStream */
            EMFInputStream emfinput = new EMFInputStream(finput);
            RxLogWriter.LOG.info("File stream converted to EMF stream.");
            /* Pass the EMFInputStream to our EMFRenderer to get meaningful image output */
            EMFRenderer emfRenderer = new EMFRenderer(emfinput);
            // The main render gets smaller proportional line thickness and font size than the
            // thumbnail, which sets 0.05 and 0.06 on its own renderer.
            emfRenderer.setProportionalThicknessAndFontsize(0.0135f, 0.0162f);
            RxLogWriter.LOG.info("EMFRenderer initialized.");
            /* We need properties for image saving */
            Properties properties = new Properties();
            /* Pass the EMF renderer to EMFPanel which is used to export image */
            EMFPanel emfPanel = new EMFPanel();
            
            emfPanel.setRenderer(emfRenderer);
            emfPanel.setVisible(true);
            
            Thread thubmnailThread = null;
            
            // Create new EMFRenderer for thumbnail purpose
            
            EMFRenderer thumbnailEmfRenderer = new EMFRenderer(emfRenderer.getHeader(), emfRenderer.getTags());
            
            // The thumbnail gets a separate renderer built from the same parsed header and tags,
            // so its setProportionalThicknessAndFontsize call cannot change emfRenderer while both
            // exports run at once. The copy is built even when no thumbnail is asked for.
            if (getThumbnailImage) {
                // The byteThumbnailImage argument is null at this point; the worker delivers its
                // bytes by assigning the outer field, not through this parameter.
                thubmnailThread = new ThumbnailImageCreator (byteThumbnailImage, thumbnailEmfRenderer);
                thubmnailThread.start();
            }
                        
            String targetType = "PNG";
            /* Get ImageExportFileType */
            ImageExportFileType exportFileType = new ImageExportFileType(targetType);
            /* Debug */
            RxLogWriter.LOG.debug("Chosen export type: " + exportFileType.getDescription());
            /* Get  the OutputStream for our resulting byte image */
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            /*  Finalize: we can now export the saved emf contents to requested bitmap image */
            RxLogWriter.LOG.debug("Starting conversion/export to bytearray stream...");
            
            // Renders emfPanel into the in-memory stream as PNG with empty export properties; any
            // failure jumps to the catch block and leaves byteImage null.
            exportFileType.exportToFile(ostream, emfPanel, null, properties, "");
            byteImage = ostream.toByteArray();
            
            RxLogWriter.LOG.debug("Conversion DONE, byteimage length: " + byteImage.length);
            
            // join makes sure the thumbnail export has finished and makes the worker's write to
            // byteThumbnailImage visible to this thread before the field is read.
            if (thubmnailThread != null) {
                thubmnailThread.join();
            }
            
            if (byteThumbnailImage != null) {
                RxLogWriter.LOG.debug("Thumbnail byte image length: " + byteThumbnailImage.length);
            } else {
                RxLogWriter.LOG.debug("Thumbnail byte image was null");
            }
            
        } catch (Exception e) {
            RxLogWriter.LOG.info("ERROR occurred while importing EMF file.");
            // The exception is logged but not rethrown, so callers learn of failure only from a
            // null first list entry.
            Throwable cause = e.getCause();
            if (cause != null) {
                RxLogWriter.LOG.info("Cause of error: " + cause.toString());
            }
            RxLogWriter.LOG.catching(e);
        } finally {
            // finput stays null if the FileInputStream constructor failed, and then there is
            // nothing to close.
            if (finput != null) {
                try {
                    finput.close();
                } catch (IOException e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        }

        // Example: with getThumbnailImage false the list has one entry; with it true and the
        // worker succeeding it has two, full image then thumbnail; if the worker fails it has one
        // entry again.
        LinkedList<byte []> byteImageList = new LinkedList<byte[]>();
        byteImageList.add(byteImage);
        if (byteThumbnailImage != null) {
            byteImageList.add(byteThumbnailImage);
        }
        
        RxLogWriter.LOG.info("Preview image conversion finished...");
        
        return byteImageList;
    }
    
    /**
     * Renders a thumbnail PNG on its own thread and publishes it to the enclosing importer's
     * byteThumbnailImage; it reports failure only by leaving that field null.
     */
    public class ThumbnailImageCreator extends Thread {
        
        private byte[] byteThumbnail;
        private EMFPanel emfPanel;
        private EMFRenderer emfRenderer;
        
        public ThumbnailImageCreator (byte [] byteThumbnail, EMFPanel emfPanel) {
            this.byteThumbnail = byteThumbnail;
            this.emfPanel = emfPanel;
        }
        
        public ThumbnailImageCreator (byte [] byteThumbnail, EMFRenderer emfRenderer) {
            this.byteThumbnail = byteThumbnail;
            this.emfRenderer = emfRenderer;
        }
        
        @Override
        public void run() {
            
            RxLogWriter.LOG.debug("Importing EMF thumbnail image");
            
            try {
                
                Properties properties = new Properties();
                emfRenderer.setProportionalThicknessAndFontsize(0.05f, 0.06f);
                // A fresh panel is created here whatever panel was passed in, so the panel always
                // draws this thread's renderer.
                emfPanel = new EMFPanel();
                emfPanel.setRenderer(emfRenderer);
                emfPanel.setVisible(true);
                
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                String targetType = "PNG";
                ImageExportFileType exportFileType = new ImageExportFileType(targetType);
                RxLogWriter.LOG.debug("Chosen export type for thumbnail: " + exportFileType.getDescription());
                exportFileType.exportToFile(ostream, emfPanel, null, properties, "");
                // Stored in the enclosing importer's field
                byteThumbnailImage = ostream.toByteArray();
                RxLogWriter.LOG.info("Preview thumbnail for ceph tracing image generated.");
            } catch (Exception e) {
                RxLogWriter.LOG.info("ERROR occurred while generating thumbnail for EMF file.");
                Throwable cause = e.getCause();
                if (cause != null) {
                    RxLogWriter.LOG.info("Cause of error: " + cause.toString());
                }
                RxLogWriter.LOG.catching(e);
            }
            
        }
    }
}
