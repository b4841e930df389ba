package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.ObjectToXmlException;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.utils.OperatingSystemProperties;
import com.taltalor.pmiiwrapper.xml.options.CaptureCommandOptions;
import com.taltalor.pmiiwrapper.xml.options.ExitOptions;
import com.taltalor.pmiiwrapper.xml.options.GetParametersOptions;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.RetrieveDataOptions;
import com.taltalor.pmiiwrapper.xml.options.StartCaptureOptions;
import com.taltalor.pmiiwrapper.xml.options.StopCaptureOptions;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.options.WaitForEventOptions;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps PMII API functions and calls the native implementations.
 */
class PmiiControllerJna implements PmiiController {

    private static final Logger logger = LoggerFactory.getLogger(PmiiControllerJna.class);

    private PmiiApiV1 pmiiApiV1;

    /**
     * Capacity of the first results buffer. It stays 0 until
     * updatePmiiParametersBeforeFirstPmiiCall runs, so until then every response needs the
     * get_results_xml round trip.
     */
    private int minResultsXmlSize;

    /**
     * Required major version. The minor version is a lower bound and the patch is not checked.
     */
    public static final int PMII_API_V1_VERSION_MAJOR = 1;

    public static final int PMII_API_V1_VERSION_MINOR = 5;

    public static final int PMII_API_V1_VERSION_PATCH = 0;

    /**
     * Major version, minor version, patch version
     */
    private int[] interfaceVersion;

    /**
     * Common shape of the native calls once their extra arguments are bound in a lambda, so
     * invokePmii handles buffer sizing in one place.
     */
    @FunctionalInterface
    interface PmiiInvoker {
        int invoke(byte[] options_xml, byte[] results_xml, IntByReference results_len);
    }

    /**
     * Put DLL name in platform dependent library filename
     * <br>
     * Windows add suffix, MacOS and Linux add prefix
     */
    static {
        // Native.register binds this class's native methods to the named library. If the library
        // cannot be loaded, class initialization fails before any constructor runs.
        String libname = "Pmii";
        if (OperatingSystemProperties.is64bitProcess()) {
            libname = "Pmii64";
        }
        Native.register(libname);
    }

    //------------------------------------------------------------------------

    // DLL loading and interface version

    /**
     * Get actual PMII library version and check compatibility
     *
     * @return PMII_OK on success
     */
    public static native int PMII_get_library_compatibility_version(IntByReference verMajor, IntByReference verMinor, IntByReference verPatch);

    /**
     * Returns pointer to PmiiAPIV1 function interface map.
     * Can be called as many times as needed during the lifetime of the API library
     *
     * @return PmiiApiV1* on success
     */
    public static native PmiiApiV1 PMII_get_pmiiapi_v1(IntByReference apiVerMajor, IntByReference apiVerMinor);

    /**
     * The version check runs first, so an incompatible library is rejected before its function
     * table is used.
     */
    public PmiiControllerJna() throws PmiiApiLoadingException {
        checkPmiiLibraryCompatibility();

        // get the function table from the library
        IntByReference verMinor = new IntByReference();
        IntByReference verPatch = new IntByReference();
        this.pmiiApiV1 = PMII_get_pmiiapi_v1(verMinor, verPatch);
        // A null table leaves every call without a target, so construction fails here instead of
        // on first use.
        if (pmiiApiV1 == null) {
            // failed to load API v1
            throw new PmiiApiLoadingException("Failed to load pmiiApiV1");
        }

        interfaceVersion = new int[3];
        interfaceVersion[0] = PMII_API_V1_VERSION_MAJOR;
        interfaceVersion[1] = verMinor.getValue();
        interfaceVersion[2] = verPatch.getValue();
    }

    public int[] getInterfaceVersion() {
        return interfaceVersion;
    }

    /**
     * Check compatibility.
     *
     * @throws PmiiApiLoadingException when loading or version check failed
     */
    private void checkPmiiLibraryCompatibility() throws PmiiApiLoadingException {
        // Seeded with the expected version. After the call they hold the library's own version,
        // which is logged and compared below.
        IntByReference verMajor = new IntByReference(PMII_API_V1_VERSION_MAJOR);
        IntByReference verMinor = new IntByReference(PMII_API_V1_VERSION_MINOR);
        IntByReference verPatch = new IntByReference(PMII_API_V1_VERSION_PATCH);
        PmiiResult compatibilityResult = PmiiResult.getFromValue(PMII_get_library_compatibility_version(verMajor, verMinor, verPatch));
        // Unknown codes map to null, which also counts as failure here.
        if (compatibilityResult != PmiiResult.PMII_OK) {
            throw new PmiiApiLoadingException("Failed to check PMII compatibility");
        }
        String pmiiApiVersion = verMajor.getValue() + "." + verMinor.getValue() + "." + verPatch.getValue();
        logger.info("PMII API version " + pmiiApiVersion);
        // Example: 1.5.0 and 1.7.2 pass, while 1.4.9 and 2.0.0 are rejected.
        if (verMajor.getValue() != PMII_API_V1_VERSION_MAJOR) {
            String expectedVersion = PMII_API_V1_VERSION_MAJOR + ".X.X";
            throw new PmiiApiLoadingException("PMII API not compatible. Expected " + expectedVersion +
                ", was " + pmiiApiVersion);
        }
        if (verMinor.getValue() < PMII_API_V1_VERSION_MINOR) {
            String expectedVersion = PMII_API_V1_VERSION_MAJOR + "." + PMII_API_V1_VERSION_MINOR + ".X";
            throw new PmiiApiLoadingException("PMII API not compatible. Expected at least " + expectedVersion +
                ", was " + pmiiApiVersion);
        }
    }

    /**
     * Null options stay null, so the native side gets a null pointer instead of an empty string.
     */
    private PmiiResponse invokePmii(String optionsXml, int maxResponseLength, PmiiInvoker invoker) {
        byte[] optionsXmlBytes = null;
        if (optionsXml != null) {
            optionsXmlBytes = convertStringToUtf8Bytes(optionsXml, true);
        }

        return invokePmii(optionsXmlBytes, maxResponseLength, invoker);
    }

    private PmiiResponse invokePmii(byte[] optionsXml, int maxResponseLength, PmiiInvoker invoker) {
        // Fails fast with a clear message instead of a crash inside the invoker or
        // get_results_xml.
        Objects.requireNonNull(pmiiApiV1, "pmiiApiV1 is null");

        // resultsLen goes in as the buffer capacity and comes back as the length the library
        // produced or needs.
        byte[] resultsXml = new byte[maxResponseLength];
        IntByReference resultsLen = new IntByReference(maxResponseLength);

        PmiiResult resultCode = PmiiResult.getFromValue(
            invoker.invoke(optionsXml, resultsXml, resultsLen));

        // A returned length above capacity means the result did not fit. Example: capacity 1024
        // and a reported 3000 give a second buffer of 3000 bytes, filled by get_results_xml.
        if (resultsLen.getValue() > resultsXml.length) {
            /*
             * allocate more memory and call get_results_xml
             */
            optionsXml = resultsXml;
            resultsXml = new byte[resultsLen.getValue()];
            PmiiResult getResultsResultCode = PmiiResult.getFromValue(
                pmiiApiV1.get_results_xml.invoke(
                    optionsXml,
                    resultsXml,
                    resultsLen));

            // On failure the result code of the first call is dropped and the XML is empty.
            if (getResultsResultCode != PmiiResult.PMII_OK) {
                logger.error("Failed at get_results_xml: {}", getResultsResultCode);
                return new PmiiResponse(getResultsResultCode, "");
            }
        }

        // Only resultsLen bytes are decoded, so unused buffer bytes never reach the string.
        String xmlData = new String(resultsXml, 0,
            resultsLen.getValue(), StandardCharsets.UTF_8);

        return new PmiiResponse(resultCode, xmlData);
    }

    /**
     * uses minResultXmlSize as maxResponseLength
     */
    private PmiiResponse invokePmii(String optionsXml, PmiiInvoker invoker) {
        return invokePmii(optionsXml, minResultsXmlSize, invoker);
    }

    /**
     * Helper method for calling PmiiAPIFuncs.
     *
     * @return The call return value
     */
    private PmiiResponse invokePmiiApiFunc(String optionsXml, PmiiApiV1.PmiiApiFunc function) {
        // The method reference adapts the three-argument PmiiApiFunc to PmiiInvoker.
        return invokePmii(optionsXml, function::invoke);
    }

    /**
     * Query a PMII api to check if it supports the given feature.
     *
     * @param featureName the name of the feature
     * @return true if feature exists, false otherwise
     */
    public boolean hasFeature(String featureName) {
        // JNA passes the Java string to the library as a native C string.
        return pmiiApiV1.hasFeature.invoke(featureName);
    }

    /**
     * Initialize the backend with given options
     *
     * @param optionsObject optional configuration
     * @return PmiiResponse
     * @throws ObjectToXmlException on options input parsing failure
     */
    public PmiiResponse initialize(Optional<InitializeOptions> optionsObject) throws ObjectToXmlException {
        // An empty Optional sends null options. getXml may throw ObjectToXmlException before any
        // native call is made.
        String optionsXml = optionsObject.isPresent() ? optionsObject.get().getXml() : null;
        return invokePmiiApiFunc(optionsXml, this.pmiiApiV1.initialize);
    }

    /**
     * Stops capture if currently running
     *
     * @param optionsObject optional configuration
     * @return PmiiResponse
     * @throws ObjectToXmlException on options input parsing failure
     */
    public PmiiResponse stopCapture(Optional<StopCaptureOptions> optionsObject) throws ObjectToXmlException {
        String optionsXml = optionsObject.isPresent() ? optionsObject.get().getXml() : null;
        return invokePmiiApiFunc(optionsXml, this.pmiiApiV1.stop_capture);
    }

    /**
     * Exit the PMII API library
     *
     * @param optionsObject optional configuration
     * @return PmiiResponse
     * @throws ObjectToXmlException on options input parsing failure
     */
    public PmiiResponse exit(Optional<ExitOptions> optionsObject) throws ObjectToXmlException {
        String optionsXml = optionsObject.isPresent() ? optionsObject.get().getXml() : null;
        return invokePmiiApiFunc(optionsXml, this.pmiiApiV1.exit);
    }

    /**
     * Start detector capture
     *
     * @param optionsObject capture configuration, must not be null
     * @return PmiiResponse
     * @throws ObjectToXmlException on options input parsing failure
     */
    public PmiiResponse startCapture(StartCaptureOptions optionsObject) throws ObjectToXmlException {
        // Null options are rejected here rather than passed to the library.
        Objects.requireNonNull(optionsObject, "options cannot be null");
        return invokePmiiApiFunc(optionsObject.getXml(), this.pmiiApiV1.start_capture);
    }

    /**
     * Start detector capture with data collection
     *
     * @param optionsObject    capture configuration, must not be null
     * @param buffersDirector  Pointer to array of PmiiBufferItems where data fragments are stored
     * @param bufferItemsCount Number of PmiiBufferItems the director can contain
     * @return PmiiResponse
     * @throws ObjectToXmlException on options input parsing failure
     */
    public PmiiResponse startCaptureWithData(
            StartCaptureOptions optionsObject,
            PmiiBufferItem buffersDirector,
            int bufferItemsCount
    ) throws ObjectToXmlException {
        Objects.requireNonNull(optionsObject, "options cannot be null");
        Objects.requireNonNull(buffersDirector, "buffers cannot be null");

        // The lambda binds the buffer array and its count, so the shared invokePmii sizing applies
        // to this call too.
        PmiiInvoker invoker =
            (options_xml, results_xml, results_len) ->
                this.pmiiApiV1.start_capture_with_data.invoke(
                    options_xml, results_xml, results_len,
                    buffersDirector, bufferItemsCount);
        String optionsXml = (optionsObject != null) ? optionsObject.getXml() : null;
        return invokePmii(optionsXml, invoker);
    }

    /**
     * Send various commands to the capture application
     *
     * @param optionsObject optional configuration
     * @return PmiiResponse
     * @throws ObjectToXmlException on options input parsing failure
     */
    public PmiiResponse captureCommand(Optional<CaptureCommandOptions> optionsObject) throws ObjectToXmlException {
        String optionsXml = optionsObject.isPresent() ? optionsObject.get().getXml() : null;
        return invokePmiiApiFunc(optionsXml, this.pmiiApiV1.capture_command);
    }

    /**
     * Wait on event to occur
     *
     * @param optionsObject optional configuration
     * @return PmiiResponse
     * @throws ObjectToXmlException on options input parsing failure
     */
    public PmiiResponse waitForEvent(Optional<WaitForEventOptions> optionsObject) throws ObjectToXmlException {
        String optionsXml = optionsObject.isPresent() ? optionsObject.get().getXml() : null;
        return invokePmiiApiFunc(optionsXml, this.pmiiApiV1.wait_for_event);
    }

    /**
     * Retrieve data from completed capture
     *
     * @param optionsObject     optional configuration
     * @param byteBuffer        Pointer to byte buffer where data should be stored
     * @param byteBufferLength  Number of bytes the given buffer can contain
     * @throws ObjectToXmlException on options input parsing failure
     * @throws NullPointerException if optionsObject is not present and byteBuffer is null
     */
    public PmiiResponse retrieveData(
            Optional<RetrieveDataOptions> optionsObject,
            ByteBuffer byteBuffer,
            long byteBufferLength) throws ObjectToXmlException {

        // At least one of options or buffer is required. If both are missing, the call is rejected
        // before reaching the library.
        if (!optionsObject.isPresent() && byteBuffer == null) {
            throw new NullPointerException("Options and buffer cannot both be null");
        }

        // Buffer and length are captured by the lambda. The library writes data into byteBuffer,
        // while the results XML follows the usual sizing path.
        PmiiInvoker invoker =
            (options_xml, results_xml, results_len) ->
                this.pmiiApiV1.retrieve_data.invoke(
                    options_xml, results_xml, results_len,
                    byteBuffer, byteBufferLength);
        String optionsXml = optionsObject.isPresent() ? optionsObject.get().getXml() : null;
        return invokePmii(optionsXml, invoker);
    }

    /**
     * Query capture parameters. The return value is of a class with a data
     * layout that matches that of the shared library (to avoid unnecessary
     * copying) so the contents are only valid within the current scope.
     *
     * @param optionsObject optional configuration
     * @return PmiiParametersV1
     */
    public PmiiParametersV1 getParameters(Optional<GetParametersOptions> optionsObject) throws ObjectToXmlException {
        String optionsXml = optionsObject.isPresent() ? optionsObject.get().getXml() : null;
        // Unlike the other calls, this one bypasses invokePmii: there is no results XML, only the
        // returned structure.
        byte[] optionsXmlBytes = null;
        if (optionsXml != null) {
            optionsXmlBytes = convertStringToUtf8Bytes(optionsXml, true);
        }
        return pmiiApiV1.get_parameters.invoke(optionsXmlBytes);
    }

    /**
     * Wait for data fragment and transcribe it into given PmiiBufferItem
     *
     * @param optionsObject         optional configuration
     * @param buffersDirector       Pointer to PmiiBufferItem where data should be stored
     * @param allocatedItemsCount   Returns how many PmiiBufferItems are allocated
     * @return PmiiResponse
     * @throws ObjectToXmlException on options input parsing failure
     */
    public PmiiResponse waitForCaptureData(
            Optional<WaitForCaptureDataOptions> optionsObject,
            PmiiBufferItem buffersDirector,
            IntByReference allocatedItemsCount
    ) throws ObjectToXmlException {

        // allocatedItemsCount is an out value written by the library, so both references must
        // exist.
        Objects.requireNonNull(buffersDirector, "buffers cannot be null");
        Objects.requireNonNull(allocatedItemsCount, "allocatedItemsCount cannot be null");

        PmiiInvoker invoker =
            (options_xml, results_xml, results_len) ->
                this.pmiiApiV1.wait_for_capture_data.invoke(
                    options_xml, results_xml, results_len,
                    buffersDirector, allocatedItemsCount);
        String optionsXml = optionsObject.isPresent() ? optionsObject.get().getXml() : null;
        return invokePmii(optionsXml, invoker);
    }

    /**
     * Updates PMII parameters before the first call.
     *
     * @throws NullPointerException if PMII parameters are null
     */
    public void updatePmiiParametersBeforeFirstPmiiCall() {
        // Called with no options. A null return makes the next line throw NullPointerException, as
        // documented above.
        PmiiParametersV1 pmiiParameters = pmiiApiV1.get_parameters.invoke(null);
        // This value becomes the first results buffer size for every later invokePmii call.
        this.minResultsXmlSize = pmiiParameters.minResultSize;
    }

    /**
     * Convert String to UTF-8 byte array.
     *
     * @param text                the string to be written to the byte array
     * @param addNullTermination true for adding 0-byte at the end of array -> C
     *                           usable string, false otherwise
     * @return UTF-8 byte array
     */
    private byte[] convertStringToUtf8Bytes(String text, boolean addNullTermination) {

        byte[] byteBuffer = null;
        try {
            // Java always supports UTF-8, so the catch below does not run in practice. A null
            // return would pass null options to the library.
            byteBuffer = text.getBytes("UTF-8");
            if (addNullTermination) {
                // Example: "ab" becomes {0x61, 0x62, 0}, three bytes, so C code can find the end
                // of the string.
                byte[] tempBuffer = new byte[byteBuffer.length + 1];
                System.arraycopy(byteBuffer, 0, tempBuffer, 0,
                    byteBuffer.length);
                tempBuffer[byteBuffer.length] = 0;
                byteBuffer = tempBuffer;
            }

        } catch (UnsupportedEncodingException e) {
            logger.error("Failed to parse string as UTF-8. " + e.toString());
        }
        return byteBuffer;
    }
}
