/*
 * Translates the int status codes returned by native PMII functions into enum constants. Every
 * constant passes an explicit code, grouped in ranges with gaps such as 17 to 20 left unassigned.
 * getFromValue performs the lookup, and callers compare its result against PMII_OK.
 */
package com.taltalor.pmiiwrapper;

/**
 * Return values of PMII driver API
 */
public enum PmiiResult {

    /**
     * General outcomes; only 0 counts as success in the compatibility check.
     */
    PMII_OK(0),
    PMII_FAILURE(1),
    PMII_UNSUPPORTED(2),
    PMII_UNAVAILABLE(3),

    PMII_TIMEOUT(4),
    PMII_CANCELLED(5),
    PMII_STOPPED(6),
    PMII_NOT_NONBLOCKING(7),
    PMII_CONCURRENT(8),
    PMII_NO_RESULTS(9),
    PMII_NO_AVAILABLE_DRIVERS(10),
    PMII_LOGFILE_OPEN_FAILED(11),
    PMII_LOGFILE_WRITE_FAILED(12),

    PMII_PARAMETER_NULL(13),
    PMII_PARAMETER_INVALID(14),
    PMII_NO_OPTIONS(15),
    PMII_EXIT_CALLED(16),

    PMII_STRING_EMPTY(21),
    PMII_STRING_CAPASITY(22),
    PMII_STRING_COPY_FAILED(23),

    PMII_ARRAY_OUT_OF_BOUNDS(41),
    PMII_ARRAY_INDEX_TOO_HIGH(42),
    PMII_ARRAY_INDEX_TOO_LOW(43),
    PMII_ARRAY_EMPTY(44),

    /**
     * XML option and result handling errors occupy 51 to 64.
     */
    PMII_XML_PARSE_FAILED(51),
    PMII_XML_PARSE_FAILED_ROOTELEMENT(52),
    PMII_XML_PARSE_FAILED_BUILDINFO(53),
    PMII_XML_PARSE_FAILED_XML_VERSION(54),
    PMII_XML_PARSE_FAILED_NO_VALUE(55),
    PMII_XML_PARSE_FAILED_INVALID_VALUE(56),
    PMII_XML_PARSE_FAILED_INCOMPATIBLE(57),
    PMII_XML_PARSE_ELEMENT_NOT_FOUND(58),
    PMII_XML_PARSE_ATTRIBUTE_VERSION_ERROR(59),
    PMII_XML_PARSE_ATTRIBUTE_ERROR(60),
    PMII_XML_PARSE_ARRAY_ELEMENT_ERROR(61),
    PMII_XML_PARSE_UNEXPECTED_VALUE(62),
    PMII_XML_WRITE_ROOT_FAILED(63),
    PMII_XML_WRITE_VERSION_FAILED(64),

    PMII_CONFIGXML_CANTOPEN(81),
    PMII_CONFIGXML_NOTDEFINED(82),
    PMII_CONFIGXML_PARSEFAILED(83),
    PMII_CONFIGARG_PARSEFAILED(84),

    /**
     * Capture lifecycle states occupy 101 to 106.
     */
    PMII_CAPTURE_NOT_RUNNING(101),
    PMII_CAPTURE_STOP_DEFERRED(102),
    PMII_CAPTURE_STOP_IGNORED(103),
    PMII_CAPTURE_STOP_ERROR(104),
    PMII_CAPTURE_COMPLETED(105),
    PMII_CAPTURE_BUFFER_CAPACITY(106),

    PMII_INITIALIZED_NOT(121),
    PMII_INITIALIZED_ALREADY(122),

    PMII_CAPTUREUI_FAILED_TO_EXEC(141),
    PMII_CAPTUREUI_CLOSED_BY_USER(142),
    PMII_CAPTUREUI_LOST(143),

    PMII_DRIVER_FAILED_TO_PARSE_OPTIONS(181),
    PMII_DRIVER_INVALID_DOMAINID(182),
    PMII_DRIVER_INVALID_NODEID(183),
    PMII_DRIVER_INVALID_PATH_TO_PMIIAPI(184),
    PMII_DRIVER_INVALID_CUIPMII(185),
    PMII_DRIVER_INVALID_DDSTCP_SERVER_PORT(186),

    /**
     * Errors from the library's own internals start at 1000.
     */
    PMII_EXCEPTION(1000),
    PMII_INTERNAL_ERROR(1001),
    PMII_INTERNAL_ERROR_NULL_PTR(1002),
    PMII_INTERNAL_CAPTURE_CLEANUP(1003),

    PMII_UNDEFINED(10001);

    /**
     * The raw native code this constant matches.
     */
    public final int value;

    //This constructor allows assigning hard coded values
    PmiiResult(int value) {
        this.value = value;
    }

    //This constructor allows enum index to be used as default value
    PmiiResult() {
        this.value = this.ordinal();
    }

    /**
     * Linear scan over values(): 106 yields PMII_CAPTURE_BUFFER_CAPACITY, while an unassigned code
     * such as 17 matches nothing.
     */
    public static PmiiResult getFromValue(int value) {
        for (PmiiResult responseValue : PmiiResult.values()) {
            if (responseValue.value == value) {
                return responseValue;
            }
        }
        // A null here fails a != PMII_OK check, so an unknown code is treated as a failure.
        return null;
    }
}
