/*
 * Operations a PMII backend exposes, implemented here by PmiiControllerJna. Most calls take an
 * optional options object that is serialized to XML and return a PmiiResponse holding the result
 * code and the results XML. Call updatePmiiParametersBeforeFirstPmiiCall first: until then the JNA
 * implementation sizes its results buffer at zero bytes.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.ObjectToXmlException;
import com.taltalor.pmiiwrapper.xml.options.CaptureCommandOptions;
import com.taltalor.pmiiwrapper.xml.options.ExitOptions;
import com.taltalor.pmiiwrapper.xml.options.GetParametersOptions;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.RetrieveDataOptions;
import com.taltalor.pmiiwrapper.xml.options.StartCaptureOptions;
import com.taltalor.pmiiwrapper.xml.options.StopCaptureOptions;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.options.WaitForEventOptions;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.util.Optional;

interface PmiiController {

    boolean hasFeature(String feature);

    PmiiResponse initialize(Optional<InitializeOptions> optionsObject) throws ObjectToXmlException;

    PmiiResponse stopCapture(Optional<StopCaptureOptions> optionsObject) throws ObjectToXmlException;

    PmiiResponse exit(Optional<ExitOptions> optionsObject) throws ObjectToXmlException;

    /**
     * Options are mandatory here; the JNA implementation throws NullPointerException when they are
     * null.
     */
    PmiiResponse startCapture(StartCaptureOptions startCaptureOptions) throws ObjectToXmlException;

    PmiiResponse waitForEvent(Optional<WaitForEventOptions> optionsObject) throws ObjectToXmlException;

    /**
     * The JNA implementation throws NullPointerException when the options are absent and
     * byteBuffer is null at the same time.
     */
    PmiiResponse retrieveData(
            Optional<RetrieveDataOptions> optionsObject,
            ByteBuffer byteBuffer,
            long byteBufferLength) throws ObjectToXmlException;

    /**
     * Returns the native parameters struct directly rather than a PmiiResponse.
     */
    PmiiParametersV1 getParameters(Optional<GetParametersOptions> optionsObject) throws ObjectToXmlException;

    /**
     * allocatedItemsCount is filled in by the native call; the buffers and the count must be
     * non-null.
     */
    PmiiResponse waitForCaptureData(
            Optional<WaitForCaptureDataOptions> captureDataOptions,
            PmiiBufferItem buffers,
            IntByReference allocatedItemsCount) throws ObjectToXmlException;

    /**
     * Reads minResultSize from get_parameters and stores it as the initial results buffer length
     * for later calls.
     */
    void updatePmiiParametersBeforeFirstPmiiCall();

    PmiiResponse startCaptureWithData(
            StartCaptureOptions captureOptions,
            PmiiBufferItem buffers,
            int bufferItemsCount) throws ObjectToXmlException;

    PmiiResponse captureCommand(Optional<CaptureCommandOptions> optionsObject) throws ObjectToXmlException;

    /**
     * Returns {major, minor, patch}, with major fixed at 1 and minor and patch as reported by
     * PMII_get_pmiiapi_v1.
     */
    int[] getInterfaceVersion();
}
