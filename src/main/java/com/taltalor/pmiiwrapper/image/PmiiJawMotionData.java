package com.taltalor.pmiiwrapper.image;

import com.taltalor.pmiiwrapper.xml.results.JawMotionFrameset;
import com.taltalor.pmiiwrapper.xml.results.JawMotionTraits;

import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * PmiiJawMotionData is a finished image that has now all buffer items gathered into one RAW 
 * buffer. Buffers are ordered by their CaptureRequestItem index.
 */
public class PmiiJawMotionData {

    /**
     * Null until the XML arrives; isCompleted returns false while it is null.
     */
    private JawMotionFrameset frameset;
    
    /**
     * Raw frame image datas of PmiiFrameType, assigned by upper/lower/bite. Map keys in 
     * frameDatas correspond to item_index values in the frames.
     */
    private TreeMap<Integer, byte[]> frameDatas = new TreeMap<>();

    /**
     * Frame traits containing the line data and marker coordinates
     */
    private JawMotionTraits frameTraits;
    
    /**
     * Helper function to check if the image is ready.
     * 
     * @return true if all has been gathered, false otherwise
     */
    public boolean isCompleted() {
        
        // XML has not yet arrived
        if (this.frameset == null) {
            return false;
        }
        
        if (this.frameDatas == null) {
            return false;
        }
        
        // Both the upper and the lower frame must be described and received
        if (this.frameset.frameLower == null || this.frameset.frameUpper == null) {
            return false;
        } 
        
        // Completion needs only the upper and lower item indexes; other keys in the map are not
        // checked.
        if (this.frameDatas.containsKey(this.frameset.frameUpper.itemIndex) &&
            this.frameDatas.containsKey(this.frameset.frameLower.itemIndex)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Stored apart from the frameset and not considered by isCompleted.
     */
    public void setFrameTraits(JawMotionTraits frameTraits) {
        this.frameTraits = frameTraits;
    }

    /**
     *
     * @return the frame traits.
     */
    public JawMotionTraits getFrameTraits() {
        return this.frameTraits;
    }

    /**
     *
     * @return the frameset of the image.
     */
    public JawMotionFrameset getFrameset() {
        return this.frameset;
    }
    
    public void setFrameset(JawMotionFrameset frameset) {
        this.frameset = frameset;
    }
    
    /**
     * Get the frame data with the key number. Throws NoSuchElementException if no item is 
     * found in the frame. If you don't know if the item exists, use isCompleted() to check.
     * 
     * @param indexOfFrame the frame number, item index value in Frame object.
     * @return the raw frame image data.
     */
    public byte[] getFrame(int indexOfFrame) {
        
        // Throws instead of returning null, so a missing buffer is reported with the keys that did
        // arrive.
        if (this.frameDatas.containsKey(indexOfFrame)) {
            return this.frameDatas.get(indexOfFrame);
        }
        
        String errorMsg =
                "No buffer item with index " + indexOfFrame + " found.";
        
        // Lists the received keys, for example [1, 2], only when at least one buffer exists.
        if (this.frameDatas.size() > 0) {
            errorMsg += "Available frames: " + this.frameDatas.keySet().toString();
        }
        
        throw new NoSuchElementException(errorMsg);
    }
    
    public void addFrame(int index, byte[] frame) {
        // A repeated index replaces the earlier buffer. The TreeMap keeps entries sorted by item
        // index.
        this.frameDatas.put(index, frame);
    }
    
    /**
     * @return gets all the raw image data as a map sorted by item index.
     */
    public TreeMap<Integer, byte[]> getAllFrames() {
        // Returns the internal map itself, so a caller's changes affect isCompleted and getFrame.
        return this.frameDatas;
    }
}
