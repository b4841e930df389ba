/*
 * Routes finished snapshot and clip files either into a local save directory named by a system
 * property, or on to a second listener. Properties are read again on every event, so a property
 * set or cleared at runtime applies to the next file. When a save directory is set, the file is
 * moved there and the second listener is not told about that success. When it is missing or empty,
 * the event goes to the second listener if there is one. Failure events always go to the second
 * listener when present, whatever the properties say.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MediaFileSaver implements SnapshotTaker.Listener, VideoClipListener {

    private static final Logger logger = LogManager.getLogger(MediaFileSaver.class);

    /**
     * Both properties are read through SystemProperty.getString with an empty default, and an
     * empty value counts the same as an unset one.
     */
    private static final String CLIPSAVE_PROPERTY = "solanna.clipsave";
    private static final String PHOTOSAVE_PROPERTY = "solanna.photosave";
    
    /**
     * Fills in only the properties that are still missing or empty, so a value already set, for
     * example on the command line, wins over these defaults.
     */
    public static void setDefaultSaveProperties(String clipsave, String photosave) {
        
        if (getClipSave() == null) {
            System.setProperty(CLIPSAVE_PROPERTY, clipsave);
        }
        
        if (getPhotoSave() == null) {
            System.setProperty(PHOTOSAVE_PROPERTY, photosave);
        }
        
    }

    /**
     * Turns the empty default into null so callers have a single "not configured" case to test.
     */
    protected static String getClipSave() {
        String clipsave = SystemProperty.getString(CLIPSAVE_PROPERTY, "");
        if (clipsave.isEmpty()) {
            return null;
        }
        
        return clipsave;
    }
    
    protected static String getPhotoSave() {
        String photosave = SystemProperty.getString(PHOTOSAVE_PROPERTY, "");
        if (photosave.isEmpty()) {
            return null;
        }
        
        return photosave;
    }
    
    /**
     * Either second listener may be null; every callback checks before forwarding.
     */
    private final SnapshotTaker.Listener m_secondPhotoListener;
    private final VideoClipListener m_secondClipListener;
    
    public MediaFileSaver(SnapshotTaker.Listener secondPhotoListener, VideoClipListener secondClipListener) {
        m_secondPhotoListener = secondPhotoListener;
        m_secondClipListener = secondClipListener;
    }

    /**
     * Move snapshot or clip file to local directory (e.g. "/tmp"), if desired.
     * 
     * @param filename the snapshot or clip file to move
     */
    private void copyFileToLocalDir(String targetDir, String filename) {
        
        // Move file to local directory
        Path sourceFilePath = Paths.get(filename);
        // targetDir is used as a directory and is created with any missing parents first.
        Path targetPath = Paths.get(targetDir);
        makeDirsForPath(targetPath);
        // The moved file keeps its own name, e.g. "PmSolanna-cam0-20000101-000000.jpg" ends up as
        // targetDir plus that same name.
        Path targetFilePath = targetPath.resolve(sourceFilePath.getFileName());
        logger.debug("Move file: " + sourceFilePath.toString() + " => " + targetFilePath.toString());
        try {
            // With no copy options Files.move fails if the target already exists; that IOException
            // is only logged and the source file stays where it was.
            Files.move(sourceFilePath, targetFilePath);
        } catch (IOException e) {
            logger.warn("Failed to move file " + filename + " to local dir " + targetDir + ": " + e.toString());
        }
    }
    
    /**
     * mkdirs returns false both when the directory already exists and when creation fails; the
     * result is ignored here, so a real failure only shows up later in the move.
     */
    private boolean makeDirsForPath(Path filePath) {
        File f = filePath.toFile();
        return f.mkdirs();
    }

    @Override
    public void videoClipTaken(String streamUrl, String filename, String patient) {
        
        String clipsave = getClipSave();
        if (clipsave == null) {
            if (m_secondClipListener != null) {
                m_secondClipListener.videoClipTaken(streamUrl, filename, patient);
            }
        } else {
            copyFileToLocalDir(clipsave, filename);
        }
        
    }
    
    /**
     * Failures are forwarded without looking at the clip property, since no file needs moving.
     */
    @Override
    public void videoClipFailed(String streamUrl, String filename, String patient, int errorCode, String message) {
        if (m_secondClipListener != null) {
            m_secondClipListener.videoClipFailed(streamUrl, filename, patient, errorCode, message);
        }
    }
    
    @Override
    public void snapshotTaken(SnapshotTaker parent, String snapshotUrl, String filename) {
        
        String photosave = getPhotoSave();
        if (photosave == null) {
            if (m_secondPhotoListener != null) {
                m_secondPhotoListener.snapshotTaken(parent, snapshotUrl, filename);
            }
        } else {
            copyFileToLocalDir(photosave, filename);
        }
    
    }

    @Override
    public void snapshotFailed(SnapshotTaker parent, String snapshotUrl, String filename, int errorCode, String message) {
        if (m_secondPhotoListener != null) {
            m_secondPhotoListener.snapshotFailed(parent, snapshotUrl, filename, errorCode, message);
        }
    }

}
