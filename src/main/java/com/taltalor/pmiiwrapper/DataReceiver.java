/*
 * Pulls capture data from PmiiController in repeated wait rounds, collects frames into PmiiImage
 * objects keyed by dataset index, and passes each finished image to a consumer. Each round in
 * getData allocates buffer items sized by the previous round's nextFrames hint and reviews the
 * result code. It then parses the results XML, attaches datasets and written frames to pending
 * images, grows the buffers if asked, and emits completed images. waitForReceived loops until a
 * completed or unrecognised result code sets the completed flag, then emits whatever is still
 * pending. Nothing clears that flag, so a second waitForReceived call skips the loop and only
 * emits the images still pending.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.exceptions.PmiiTimeoutException;
import com.taltalor.pmiiwrapper.exceptions.XmlParseException;
import com.taltalor.pmiiwrapper.image.Dataset;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.results.UnsavedScanJob;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;
import com.taltalor.pmiiwrapper.xml.results.WrittenItem;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DataReceiver {
    private static final Logger logger = LoggerFactory.getLogger(DataReceiver.class);
    private final PmiiController pmiiController;
    /**
     * Set by reviewPmiiResult on a completed or unrecognised result code. Once true it ends every
     * wait loop on this instance.
     */
    private boolean completed;
    /**
     * Shared by reference with the wait call. The value read after it returns is logged as the
     * returned item count and compared with the manifest. Each round resets it to allocatedItems.
     */
    private final IntByReference allocatedItemsCount = new IntByReference(2);// Number of buffer items given to PMII
    /**
     * Item count for the next round. It starts at 2, taken from the reference's initial value, and
     * only grows through nextFrames.frameCount.
     */
    private int allocatedItems = allocatedItemsCount.getValue();
    /**
     * Byte capacity given to each buffer item. It stays 0 until a nextFrames hint arrives, and
     * while it is 0 createBuffers attaches no native memory.
     */
    private int allocatedFrameSize = 0;
    /**
     * Images still gathering frames, keyed by dataset index. An entry leaves only when its image
     * reports completion or when the loop ends.
     */
    private final Map<Integer, PmiiImage> pendingImages = new HashMap<>();
    private final Consumer<PmiiImage> imageConsumer;
    /**
     * Dataset indexes already handed to the consumer; setDataset ignores any later dataset whose
     * index is in this set.
     */
    private final Set<Integer> returnedImages = new HashSet<>();
    /**
     * Replaced wholesale, not appended, whenever a round's results carry an unsaved scan job list.
     */
    private ArrayList<UnsavedScanJob> unsavedScanJobs = new ArrayList<>();
    /**
     * Results of the latest round that got past review and parsing. A timed-out round leaves it
     * unchanged.
     */
    public WaitForCaptureDataResults receivedResults;

    public DataReceiver(PmiiController pmiiController, Consumer<PmiiImage> imageConsumer) {
        this.pmiiController = pmiiController;
        this.imageConsumer = imageConsumer;
    }

    private boolean isDataRemaining() {
        return !completed;
    }

    /**
     * Blocks until the capture ends, then emits images that never reported completion. A
     * PmiiCaptureException from any round leaves the loop, and those pending images are then not
     * emitted.
     */
    public void waitForReceived(Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions)
            throws PmiiCaptureException {
        while (isDataRemaining()) {
            getData(waitForCaptureDataOptions);
        }
        returnImages(pendingImages.values());
    }

    /**
     * Same loop, but the still-pending images are first added to the caller's list when it is
     * non-null. The list receives the same image objects that go to the consumer.
     */
    public void waitForReceived(Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions,
            ArrayList<PmiiImage> returnedImageBuffers) throws PmiiCaptureException {
        while (isDataRemaining()) {
            getData(waitForCaptureDataOptions);
        }
        if (returnedImageBuffers != null) {
            returnedImageBuffers.addAll(new ArrayList<>(pendingImages.values()));
        }
        returnImages(pendingImages.values());
    }

    /**
     * One wait round. A timeout returns before parsing, so no image, count or size changes, and
     * the loop waits again with freshly built buffers of the same shape.
     */
    private void getData(Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        PmiiBufferItem[] buffers = createBuffers();
        PmiiResponse pmiiResponse = waitForCaptureData(buffers, waitForCaptureDataOptions);
        try {
            reviewPmiiResult(pmiiResponse.resultCode);
        } catch (PmiiTimeoutException e) {
            logger.info("Response review failed: ", e);
            return;
        }
        // A buffer-capacity result also reaches this point, so items written before the call
        // returned are kept and the nextFrames hint can enlarge the buffers for the retry. A
        // completed result is parsed too, so even the final round must carry XML.
        WaitForCaptureDataResults results = getResults(pmiiResponse);
        addUnsavedScanJobs(results);
        checkThatItemCountsMatch(results);
        // Datasets and frames are attached before returnCompletedImages runs, so an image that
        // finishes in this round is emitted in the same round.
        storeDatasets(results);
        addBufferDatasToImages(results, buffers);
        checkIfCaptureIsFinished(results);
        // Growth is applied only after the frames are copied, because the next createBuffers call
        // replaces these buffers.
        increaseFrameCountAndSizeIfNecessary(results);
        returnCompletedImages();
        receivedResults = results;
    }

    private void addUnsavedScanJobs(WaitForCaptureDataResults results) {
        if (results.unsavedScanJobs != null) {
            unsavedScanJobs = results.unsavedScanJobs;
        }
    }

    /**
     * Builds a contiguous native array of allocatedItems structures with JNA Structure.toArray and
     * resets the shared count to that size. Example: after a hint of frameCount 4 and frameSize
     * 1024, the next round passes 4 items, each with 1024 bytes of native memory.
     */
    private PmiiBufferItem[] createBuffers() {
        PmiiBufferItem initialBufferItem = new PmiiBufferItem();
        allocatedItemsCount.setValue(allocatedItems);
        PmiiBufferItem[] buffers = (PmiiBufferItem[]) initialBufferItem.toArray(allocatedItems);
        for (PmiiBufferItem item : buffers) {
            item.capacity = allocatedFrameSize;
            // With capacity 0 the data pointer stays unset, so the first round offers items with
            // no storage.
            if (item.capacity != 0) {
                item.data = new Memory(item.capacity);
            }
        }
        return buffers;
    }

    /**
     * Completed entries are copied into a separate map first, because removing entries from
     * pendingImages while streaming over it would throw ConcurrentModificationException. Each
     * completed image must already have a dataset, since its index is read here.
     */
    private void returnCompletedImages() {
        Map<Integer, PmiiImage> completed = pendingImages.entrySet().stream().filter(e -> e.getValue().isCompleted())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        pendingImages.keySet().removeAll(completed.keySet());
        completed.values().forEach(s -> returnedImages.add(s.getDataset().index));
        returnImages(completed.values());
    }

    /**
     * Every emitted image goes through the DAP split first, including the leftovers emitted when
     * the loop ends.
     */
    private void returnImages(Collection<PmiiImage> collection) {
        fixDapForScoutAnd2dviewImages(collection);
        collection.forEach(imageConsumer);
    }

    // Divides the DAP of scout and 2D view images evenly between their frames
    private void fixDapForScoutAnd2dviewImages(Collection<PmiiImage> images) {
        // The division overwrites the dataset's metadata in place. Example: a DAP of 12 over 3
        // frames is stored as 4. The zero-frame check avoids dividing by zero.
        for (PmiiImage image : images) {
            if (image.getDataset() != null && image.getDataset().frameTraits != null) {
                ArrayList<String> categories = image.getDataset().frameTraits.categories;
                // Only images whose categories include "2d_view" or "scout" are split; all others
                // keep their DAP unchanged.
                if (categories != null && (categories.contains("2d_view") || categories.contains("scout"))) {
                    int imageCount = image.getAllFrames().size();
                    if (imageCount != 0) {
                        image.getDataset().metadata.dap = image.getDataset().metadata.dap / imageCount;
                    }
                }
            }
        }
    }

    /**
     * Passes the first structure as the start of the array together with the shared count
     * reference, so the call can read and change the count.
     */
    private PmiiResponse waitForCaptureData(PmiiBufferItem[] buffers,
            Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        return pmiiController.waitForCaptureData(waitForCaptureDataOptions, buffers[0], allocatedItemsCount);
    }

    /**
     * Sorts result codes into three outcomes. OK and buffer-capacity codes let processing
     * continue. Completed and unrecognised codes end the loop after this round. Timeout throws
     * PmiiTimeoutException, which getData swallows, while not-running, concurrent, unsupported and
     * failure codes throw PmiiCaptureException, which ends waitForReceived.
     */
    private void reviewPmiiResult(PmiiResult pmiiResult) throws PmiiCaptureException, PmiiTimeoutException{
        if (pmiiResult.equals(PmiiResult.PMII_OK)) {
            logger.info("Returned with  " + allocatedItemsCount.getValue() + " items.");

        } else if (pmiiResult.equals(PmiiResult.PMII_CAPTURE_BUFFER_CAPACITY)) {
            logger.info("The next frame to write requires larger buffer. "
                    + "PMII might have written some items before returning. App should grow the item's buffer and retry.");

        } else if (pmiiResult.equals(PmiiResult.PMII_TIMEOUT)) {
            logger.info("Timeout, retrying");
            throw new PmiiTimeoutException("Timeout");

        } else if (pmiiResult.equals(PmiiResult.PMII_CAPTURE_COMPLETED)) {
            logger.info("Capture is completed: nothing new becomes available until capture is restarted.");
            completed = true;

        } else if (pmiiResult.equals(PmiiResult.PMII_CAPTURE_NOT_RUNNING)) {
            logger.error("Must call start_capture() before first capture session and after a session has completed");
            throw new PmiiCaptureException("Capture not running");

        } else if (pmiiResult.equals(PmiiResult.PMII_CONCURRENT)
                || pmiiResult.equals(PmiiResult.PMII_UNSUPPORTED)
                || pmiiResult.equals(PmiiResult.PMII_FAILURE)) {
            logger.error("PMII error occurred: " + pmiiResult.value + ". Capture needs to be aborted.");
            throw new PmiiCaptureException("Capture aborted: " + pmiiResult.value);

        } else {
            // unknown result, finish capture
            logger.error("Unexpected return code: " + pmiiResult.value + ". Finishing capture.");
            // Unrecognised codes end the loop instead of throwing, and this round's XML is still
            // parsed.
            completed = true;
        }
    }

    /**
     * A null or empty string becomes an XmlParseException, so it is wrapped just like a parse
     * error and callers only ever see PmiiCaptureException.
     */
    private WaitForCaptureDataResults getResults(PmiiResponse response) throws PmiiCaptureException {
        String resultsXmlAsString = response.xmlData;
        logger.info("ResultsXml:\n" + resultsXmlAsString);
        try {
            if (resultsXmlAsString == null || resultsXmlAsString.isEmpty()) {
                throw new XmlParseException("ResultsXml is empty");
            } else {
                return WaitForCaptureDataResults.parse(resultsXmlAsString);
            }
        } catch (XmlParseException e) {
            throw new PmiiCaptureException("Failed to parse xml: ", e);
        }
    }

    private void storeDatasets(WaitForCaptureDataResults results) {
        if (results != null && results.datasets != null) {
            for (Dataset dataset : results.datasets) {
                setDataset(dataset);
            }
        }
    }

    /**
     * Creates an empty image on first use of an index, so frames can arrive before their dataset
     * record.
     */
    private PmiiImage getImageWithIndex(int index) {
        return pendingImages.computeIfAbsent(index, i -> new PmiiImage());
    }

    private void setDataset(Dataset dataset) {
        if (!returnedImages.contains(dataset.index)) {
            PmiiImage image = getImageWithIndex(dataset.index);
            image.setDataset(dataset);
        }
    }

    private void addBufferDatasToImages(WaitForCaptureDataResults results, PmiiBufferItem[] buffers) {
        if (results != null && results.manifest != null && results.manifest.writtenItems != null) {
            for (WrittenItem writtenItem : results.manifest.writtenItems) {
                addWrittenItemBufferDatasToImages(writtenItem, buffers);
            }
        }
    }

    /**
     * Copies frameCount consecutive items starting at itemIndex. Example: itemIndex 1 with
     * frameCount 2 copies items 1 and 2. Each item's length is used as the byte count, so every
     * index must fall within the allocated items and each item must have memory.
     */
    private void addWrittenItemBufferDatasToImages(WrittenItem writtenItem, PmiiBufferItem[] buffers) {
        PmiiImage image = getImageWithIndex(writtenItem.datasetIndex);
        int start = writtenItem.itemIndex;
        int end = start + writtenItem.frameCount;
        for (int i = start; i < end; i++) {
            // The bytes are copied out of native memory because these buffers are discarded when
            // the next round builds new ones.
            byte[] bufferData = buffers[i].data.getByteArray(0, buffers[i].length);
            image.addFrame(bufferData);
        }
    }

    /**
     * Only warns. A manifest itemCount that differs from the count in the shared reference does
     * not stop processing.
     */
    private void checkThatItemCountsMatch(WaitForCaptureDataResults results) {
        if (results.manifest != null && results.manifest.itemCount != allocatedItemsCount.getValue()) {
            logger.warn("Received item count mismatch.");
        }
    }

    private void checkIfCaptureIsFinished(WaitForCaptureDataResults results) {
        if (results.finished != null) {
            logger.info("finished: " + results.finished.message + ", return code: " + results.finished.resultCode
                    + "/" + results.finished.resultCodeName);
        }
    }

    /**
     * Sizes only ever grow, and hints smaller than the current values are ignored.
     */
    private void increaseFrameCountAndSizeIfNecessary(WaitForCaptureDataResults results) {
        if (results.nextFrames != null) {
            increaseFrameCountIfNecessary(results);
            increaseFrameSizeIfNecessary(results);
        }
    }

    private void increaseFrameCountIfNecessary(WaitForCaptureDataResults results) {
        // Example: with 2 items allocated, a hint of 5 frames makes the next round allocate 5,
        // while a hint of 1 leaves 2.
        if (allocatedItems < results.nextFrames.frameCount) {
            logger.info("Frame buffer item count increased: " + allocatedItems + " -> "
                    + results.nextFrames.frameCount);
            allocatedItems = results.nextFrames.frameCount;
        }
    }

    private void increaseFrameSizeIfNecessary(WaitForCaptureDataResults results) {
        // Example: from 0, a hint of 4096 gives 4096 bytes per item; a later hint of 2048 leaves
        // it at 4096.
        if (allocatedFrameSize < results.nextFrames.frameSize) {
            logger.info("Frame buffer size increased: " + allocatedFrameSize + " -> " + results.nextFrames.frameSize);
            allocatedFrameSize = results.nextFrames.frameSize;
        }
    }

    /**
     * Returns a new list, so callers cannot change the receiver's own list, though the
     * UnsavedScanJob objects inside are shared.
     */
    public ArrayList<UnsavedScanJob> getUnsavedScanJobs() {
        return new ArrayList<UnsavedScanJob>(unsavedScanJobs);
    }

}
