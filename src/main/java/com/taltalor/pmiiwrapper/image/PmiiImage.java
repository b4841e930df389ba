package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;
import java.util.List;

/**
 * PmiiImage is a finished image that has all the Volume frames and other metadata in a RAW 
 * image buffer(s). It is either JPEG2K or TIFF encoded.
 */
public class PmiiImage {

    /**
     * Null until the XML for this image has been received. isCompleted, getVolumeFrames and
     * getProfaceData treat null as not yet received.
     */
    private Dataset dataset;
    
    /**
     * Raw frame and 3D volume image datas
     */
    private final ArrayList<byte[]> frameDatas = new ArrayList<>();
    
    /**
     * Utility function to check if all data of the dataset has been gathered completely.
     * @return true if all has been gathered, false otherwise
     */
    public boolean isCompleted() {
        
        // XML has not yet arrived
        if (this.dataset == null) {
            return false;
        }
        
        // The dataset-level counts must agree before any buffers are counted.
        if (this.dataset.estimateItemCount != this.dataset.currentItemCount) {
            return false;
        }
        
        // Only kind "volume" takes this branch. Frame, blob and undefined kinds are counted
        // against the dataset estimate.
        if (this.dataset.getImageKind().equals(ImageKind.VOLUME)) {
            
            // Every volume must report all its items. The buffer count must then equal the sum of
            // the volume estimates; for example, volumes of 3 and 5 frames need 8 buffers.
            if (this.dataset.volumes == null ||
                this.dataset.volumes.stream()
                    .anyMatch(m -> m.estimateItemCount != m.currentItemCount)) {
                return false;
            }
            
            // Amount of received volume frames match the estimates
            return frameDatas.size() == this.dataset.volumes.stream()
                    .mapToInt(m -> m.estimateItemCount).sum();
        } else { // Frame images
            
            // Amount of received frames match the estimate
            return frameDatas.size() == this.dataset.estimateItemCount;
        }
    }
    
    public Dataset getDataset() {
        return this.dataset;
    }
    
    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }
    
    /**
     * Get all 2D frame images of a volume.
     * 
     * @param indexOfVolume The index of the volume.
     * @return List of the frames of the volume. Empty if it is not found from the dataset.
     */
    public List<byte[]> getVolumeFrames(int indexOfVolume) {
        
        // Frames of all volumes share one list, in volume index order. The start of a volume is
        // the total frame count of the volumes with lower indexes.
        int startFrame = 0;
        // An unknown index leaves this at 0 and gives an empty list. The result is a view backed
        // by the internal list, and subList throws if the range goes past the received buffers.
        int framesInThisVolume = 0;
        
        // Accumulate the indexes of the frames
        if (this.dataset != null && this.dataset.volumes != null) {
            // Example: volumes 0 and 1 with 3 and 5 current items give volume 1 the range 3 to 8.
            for (Volume metadata : this.dataset.volumes) {
                if (metadata.volumeIndex < indexOfVolume) {
                    // Adds current counts, not estimated ones.
                    startFrame += metadata.currentItemCount;
                } else if (metadata.volumeIndex == indexOfVolume) {
                    framesInThisVolume = metadata.currentItemCount;
                }
            }
        }
        
        // startFrame is now the starting point of the volume
        return frameDatas.subList(startFrame, startFrame + framesInThisVolume);
    }
    
    /**
     * Utility function to get the frame image. This returns the ArrayList index value.
     * For the frame index property value inside the frame, see Frame object.
     * 
     * @param indexOfFrame The ArrayList index of the frame.
     * @return The raw image data of the specified frame index.
     */
    public byte[] getFrame(int indexOfFrame) {
        
        // Only the upper bound is checked here, so the message can give the frame count. A
        // negative index fails in ArrayList.get.
        if (indexOfFrame >= frameDatas.size()) {
            throw new IndexOutOfBoundsException("Index " + indexOfFrame
                    + " too high. Frame count: " + frameDatas.size());
        }
        
        return frameDatas.get(indexOfFrame);
    }
    
    public void addFrame(byte[] frame) {
        // Buffers are stored in arrival order. Positions used by getFrame, getVolumeFrames and
        // getProfaceData depend on that order.
        frameDatas.add(frame);
    }
    
    /**
     * @return Returns all the frame images in the image.
     */
    public ArrayList<byte[]> getAllFrames() {
        // Returns the internal list itself, so a caller's changes alter this image and its
        // completion check.
        return this.frameDatas;
    }
    
    /**
     * Get the PInnoface data of the specified type.
     * 
     * @param profaceDataKind The type of the PInnoface data.
     * @return PInnoface data, or empty array if no items of the type were found.
     */
    public byte[] getProfaceData(ProfaceDataKind profaceDataKind) {
        
        // If any part of the blob metadata is missing, the result is an empty array, not an
        // exception.
        if (this.dataset != null && this.dataset.blobs != null &&
                this.dataset.blobTraits != null && this.dataset.blobTraits.categories != null) {
            
            // Check that PInnoface is included
            if (this.dataset.blobTraits.categories.contains(BlobTraits.PROFACE)) {
                
                for (Blob blob : this.dataset.blobs) {
                    
                    // Check that the blob object is of the correct type of PInnoface data
                    if (blob.profaceTraits != null &&
                            blob.profaceTraits.getProfaceDataKind().equals(profaceDataKind)) {
                        
                        // The blob index is used as a position in the buffer list, and getFrame
                        // throws if that buffer has not arrived. The first matching blob wins.
                        return getFrame(blob.blobIndex);
                    }
                }
            }
        }
        
        // Requested type of data was not found
        return new byte[0];
    }
}
