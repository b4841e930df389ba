/*
 * Runs the same wait loop as DataReceiver for jaw motion captures. Each round offers PMII buffer
 * items and parses the results XML. It then keys PmiiJawMotionData objects by frameset index,
 * copies the lower and upper camera frames each frameset references, and passes completed entries
 * to a consumer. Item size starts at 32768 bytes and becomes twice any nextFrames hint that
 * reaches it. The completed flag ends the loop and is never cleared, and entries still pending at
 * the end are emitted then.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.exceptions.PmiiTimeoutException;
import com.taltalor.pmiiwrapper.exceptions.XmlParseException;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.results.JawMotionFrameset;
import com.taltalor.pmiiwrapper.xml.results.JawMotionTraits;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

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

class JawMotionDataReceiver {
    private static final Logger logger = LoggerFactory.getLogger(JawMotionDataReceiver.class);
    private final PmiiController pmiiController;
    private boolean completed;
    /**
     * Passed by reference to the wait call, so it can hold a value other than 2 after a round. It
     * is set back to 2 only in rounds whose results include nextFrames.
     */
    private final IntByReference allocatedItemsCount = new IntByReference(2);// Number of buffer items given to PMII
    /**
     * Starts above zero, so unlike in DataReceiver every item has native memory from the first
     * round on.
     */
    private int allocatedFrameSize = 32768;
    /**
     * Entries still collecting frames, keyed by frameset index.
     */
    private final Map<Integer, PmiiJawMotionData> pendingData = new HashMap<>();
    private final Consumer<PmiiJawMotionData> dataConsumer;
    /**
     * Frameset indexes already emitted; setFrameset skips framesets whose index is in this set.
     */
    private final Set<Integer> returnedData = new HashSet<>();


    public JawMotionDataReceiver(PmiiController pmiiController, Consumer<PmiiJawMotionData> dataConsumer) {
        this.pmiiController = pmiiController;
        this.dataConsumer = dataConsumer;
    }

    private boolean isDataRemaining() {
        return !completed;
    }

    /**
     * Ends only after a completed or unrecognised result code. Any PmiiCaptureException propagates
     * and skips the final emission of pending entries.
     */
    public void waitForReceivedJawMotionData(Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions)
            throws PmiiCaptureException {
        while (isDataRemaining()) {
            getDataForJawMotion(waitForCaptureDataOptions);
        }
        returnData(pendingData.values());
    }

    /**
     * Unlike DataReceiver, this round has no item count check, no unsaved scan jobs and no stored
     * results. A timeout still returns before parsing.
     */
    private void getDataForJawMotion(Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        PmiiBufferItem[] buffers = createBuffers();
        PmiiResponse pmiiResponse = waitForCaptureData(buffers, waitForCaptureDataOptions);
        try {
            reviewPmiiResult(pmiiResponse.resultCode);
        } catch (PmiiTimeoutException e) {
            logger.info("Response review failed: ", e);
            return;
        }
        WaitForCaptureDataResults results = getResults(pmiiResponse);
        // Framesets and traits are stored before frames are copied, and both happen before the
        // completion check, so an entry that finishes in this round is emitted in this round.
        storeDatasets(results);
        addPreviewImagesFromBuffers(results, buffers);
        checkIfCaptureIsFinished(results);
        increaseFrameCountAndSizeIfNecessary(results);
        returnCompletedImages();
    }

    private PmiiBufferItem[] createBuffers() {
        PmiiBufferItem initialBufferItem = new PmiiBufferItem();
        // The array length is read from the shared reference itself, so whatever value the last
        // wait call or reset left there sizes this round.
        PmiiBufferItem[] buffers = (PmiiBufferItem[]) initialBufferItem.toArray(allocatedItemsCount.getValue());
        for (PmiiBufferItem item : buffers) {
            item.capacity = allocatedFrameSize;
            if (item.capacity != 0) {
                item.data = new Memory(item.capacity);
            }
        }
        return buffers;
    }

    /**
     * Completed entries are copied out before removal so the map is not changed while it is being
     * streamed. Their frameset indexes are then recorded so setFrameset ignores later results for
     * them.
     */
    private void returnCompletedImages() {
        Map<Integer, PmiiJawMotionData> completed = pendingData.entrySet().stream().filter(e -> e.getValue().isCompleted())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        pendingData.keySet().removeAll(completed.keySet());
        completed.values().forEach(s -> returnedData.add(s.getFrameset().framesetIndex));
        returnData(completed.values());
    }

    /**
     * No DAP split here; entries go to the consumer unchanged.
     */
    private void returnData(Collection<PmiiJawMotionData> collection) {
        collection.forEach(dataConsumer);
    }

    private PmiiResponse waitForCaptureData(PmiiBufferItem[] buffers,
                                            Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        return pmiiController.waitForCaptureData(waitForCaptureDataOptions, buffers[0], allocatedItemsCount);
    }

    /**
     * Same code handling as DataReceiver: timeouts are swallowed by the caller, completed and
     * unrecognised codes end the loop, and the listed error codes throw PmiiCaptureException.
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
            completed = true;
        }
    }

    /**
     * A null or empty string is raised as an XmlParseException so that callers only see
     * PmiiCaptureException.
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

    /**
     * Every frameset in a round receives the same dataset-level traits object for that round.
     */
    private void storeDatasets(WaitForCaptureDataResults results) {
        if (results != null && results.jawMotionDataset != null && results.jawMotionDataset.jawMotionFrameSets != null) {
            for (JawMotionFrameset frameset : results.jawMotionDataset.jawMotionFrameSets) {
                setFrameset(frameset, results.jawMotionDataset.jawMotionTraits);
            }
        }
    }

    /**
     * Creates an empty entry on first use of an index.
     */
    private PmiiJawMotionData getFramesetWithIndex(int index) {
        return pendingData.computeIfAbsent(index, i -> new PmiiJawMotionData());
    }

    private void setFrameset(JawMotionFrameset frameset, JawMotionTraits frameTraits) {
        if (returnedData != null && !returnedData.contains(frameset.framesetIndex)) {

            PmiiJawMotionData jawMotionData = getFramesetWithIndex(frameset.framesetIndex);
            jawMotionData.setFrameset(frameset);
            jawMotionData.setFrameTraits(frameTraits);
        }
    }

    /**
     * Walks the same frameset list as storeDatasets, and each frameset points at buffer items by
     * index.
     */
    private void addPreviewImagesFromBuffers(WaitForCaptureDataResults results, PmiiBufferItem[] buffers) {
        if (results != null && results.jawMotionDataset != null && results.jawMotionDataset.jawMotionFrameSets != null) {
            for (JawMotionFrameset frameset : results.jawMotionDataset.jawMotionFrameSets) {
                copyBuffersToDataItems(frameset, buffers);
            }
        }
    }

    /**
     * Each frameset names one lower and one upper camera item. An item is copied only when its
     * index is below the array length and it has memory and a positive length, and addFrame
     * receives the item index with the bytes. Example: with two items, a lower index of 0 and an
     * upper index of 1 copy both, while an index of 2 is skipped. Any exception is logged and the
     * remaining copy for that frameset is dropped without ending the round.
     */
    private void copyBuffersToDataItems(JawMotionFrameset frameset, PmiiBufferItem[] buffers) {

        PmiiJawMotionData motionDataSet = getFramesetWithIndex(frameset.framesetIndex);
        try {
            //copy lower camera frame
            if(frameset.frameLower.itemIndex < buffers.length
                    && buffers[frameset.frameLower.itemIndex].data != null
                    && buffers[frameset.frameLower.itemIndex].length > 0) {
                byte[] bufferData = buffers[frameset.frameLower.itemIndex].data.getByteArray(0,
                        buffers[frameset.frameLower.itemIndex].length);
                motionDataSet.addFrame(frameset.frameLower.itemIndex, bufferData);
            }
            //copy upper camera frame
            if(frameset.frameUpper.itemIndex < buffers.length
                    && buffers[frameset.frameUpper.itemIndex].data != null
                    && buffers[frameset.frameUpper.itemIndex].length > 0) {
                byte[] bufferData = buffers[frameset.frameUpper.itemIndex].data.getByteArray(0,
                        buffers[frameset.frameUpper.itemIndex].length);
                motionDataSet.addFrame(frameset.frameUpper.itemIndex, bufferData);
            }
        }catch (Exception e){
            logger.error("Failed to copy frame buffers to the jaw motion frameset. Exception: " + e.getMessage());
        }
    }

    private void checkIfCaptureIsFinished(WaitForCaptureDataResults results) {
        if (results.finished != null) {
            logger.info("finished: " + results.finished.message + ", return code: " + results.finished.resultCode
                    + "/" + results.finished.resultCodeName);
        }
    }

    private void increaseFrameCountAndSizeIfNecessary(WaitForCaptureDataResults results) {

        if (results.nextFrames != null) {
            increaseFrameCountIfNecessary(results);
            increaseFrameSizeIfNecessary(results);
        }
    }

    /**
     * Ignores the hinted frameCount and writes 2 into the shared reference, replacing any value
     * the last wait call left there.
     */
    private void increaseFrameCountIfNecessary(WaitForCaptureDataResults results) {
        //Always 2
        this.allocatedItemsCount.setValue(2);

    }

    /**
     * Uses <= so a hint equal to the current size still grows the buffers. Example: at 32768, a
     * hint of 32768 gives 65536, while a hint of 20000 leaves 32768.
     */
    private void increaseFrameSizeIfNecessary(WaitForCaptureDataResults results) {
        if (allocatedFrameSize <= results.nextFrames.frameSize) {
            logger.info(
                    "Frame buffer size increased: " + allocatedFrameSize + " -> " + results.nextFrames.frameSize * 2);
            // allocate twice the announced frame size
            allocatedFrameSize = results.nextFrames.frameSize * 2;
        }
    }

}
