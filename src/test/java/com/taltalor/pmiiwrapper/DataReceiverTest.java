/*
 * Feeds DataReceiver a PmiiController built as a dynamic proxy that answers only
 * waitForCaptureData and throws on any other method. The proxy returns the prepared replies in
 * order. On each call it records the item count that DataReceiver offers in its IntByReference
 * argument, then sets that count to 0, as the device does when it returns no items. The tests then
 * check how many rounds DataReceiver waits and what count it offers in each round.
 */
package com.taltalor.pmiiwrapper;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

import com.sun.jna.ptr.IntByReference;

/**
 * DataReceiver against a controller that answers wait_for_capture_data with prepared replies,
 * writing the returned item count as the device does.
 */
public class DataReceiverTest {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<pmii_wait_for_capture_data_results version=\"1.7.0\">";
    private static final String COMPLETED = HEAD + "<finished><result_code>105</result_code>"
            + "<result_code_name>PMII_CAPTURE_COMPLETED</result_code_name><message>done</message></finished>"
            + "</pmii_wait_for_capture_data_results>";

    /**
     * round is a one-element array so the lambda can advance the reply index, and a call beyond
     * the last reply throws IndexOutOfBoundsException from the list.
     */
    private static PmiiController controller(List<PmiiResponse> replies, List<Integer> offered) {
        int[] round = new int[1];
        return (PmiiController) Proxy.newProxyInstance(PmiiController.class.getClassLoader(),
                new Class<?>[] { PmiiController.class }, (proxy, method, args) -> {
                    if (!method.getName().equals("waitForCaptureData")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    // The third argument is both read and written: the offered count is recorded
                    // first, then overwritten the way the device reports its returned count.
                    IntByReference count = (IntByReference) args[2];
                    offered.add(count.getValue());
                    count.setValue(0);
                    return replies.get(round[0]++);
                });
    }

    @Test
    public void aReplyWithoutManifestEndsTheCapture() throws Exception {
        List<Integer> offered = new ArrayList<>();
        DataReceiver receiver = new DataReceiver(controller(Arrays.asList(
                new PmiiResponse(PmiiResult.PMII_CAPTURE_COMPLETED, COMPLETED)), offered), img -> { });
        receiver.waitForReceived(Optional.empty());
        // A single reply with a finished result and no manifest means one round, in which the
        // count offered was 2.
        assertEquals(Arrays.asList(2), offered);
    }

    @Test
    public void aRoundWithoutItemsKeepsTheBuffersOfferedNext() throws Exception {
        List<Integer> offered = new ArrayList<>();
        String empty = HEAD + "<manifest><item_count>0</item_count></manifest></pmii_wait_for_capture_data_results>";
        DataReceiver receiver = new DataReceiver(controller(Arrays.asList(
                new PmiiResponse(PmiiResult.PMII_OK, empty),
                new PmiiResponse(PmiiResult.PMII_CAPTURE_COMPLETED, COMPLETED)), offered), img -> { });
        receiver.waitForReceived(Optional.empty());
        // The round with an empty manifest is followed by a second round that still offers 2, so a
        // round that returns zero items does not lower the next offer.
        assertEquals(Arrays.asList(2, 2), offered);
    }
}
