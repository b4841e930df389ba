/*
 * JNA view of the native function table that PMII_get_pmiiapi_v1 in PmiiControllerJna returns.
 * Each field is a Callback type, so JNA turns the stored native function pointer into a Java
 * object whose invoke calls into the library. PmiiControllerJna keeps one instance and routes
 * every API call through these fields.
 */
package com.taltalor.pmiiwrapper;

import com.sun.jna.Callback;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class PmiiApiV1 extends Structure {
    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out the struct in this order, not in declaration order, so hasFeature occupies
        // the first slot even though it is declared last; changing the list binds names to the
        // wrong native functions.
        return Arrays.asList("hasFeature", "initialize", "start_capture", "wait_for_event",
            "retrieve_data", "stop_capture", "exit", "get_parameters",
            "get_results_xml", "wait_for_capture_data", "start_capture_with_data", "capture_command");
    }

    /**
     * The options XML goes in as bytes or null; results_len carries the buffer capacity in and the
     * needed length out, which lets PmiiControllerJna detect an overflow and call get_results_xml.
     */
    public interface PmiiApiFunc extends Callback {
        int invoke(byte[] options_xml, byte[] results_xml, IntByReference results_len);
    }

    public interface PmiiApiFuncWithData extends Callback {
        int invoke(byte[] options_xml, byte[] results_xml, IntByReference results_len, PmiiBufferItem buffers, int buffer_items);
    }

    public interface WaitForCaptureDataFunc extends Callback {
        /**
         * allocated_items is an output count, unlike the plain int count passed to
         * PmiiApiFuncWithData.
         */
        int invoke(byte[] options_xml, byte[] results_xml, IntByReference results_len, PmiiBufferItem buffers, IntByReference allocated_items);
    }

    public interface GetParametersFunc extends Callback {
        /**
         * The returned struct maps memory owned by the library.
         */
        PmiiParametersV1 invoke(byte[] options_xml);
    }

    public interface HasFeatureFunc extends Callback {
        boolean invoke(String featureName);
    }

    public interface RetrieveDataFunc extends Callback {
        int invoke(byte[] options_xml, byte[] results_xml, IntByReference results_len, ByteBuffer data, long length);
    }

    public PmiiApiFunc initialize;

    public PmiiApiFunc start_capture;

    public PmiiApiFunc wait_for_event;

    public RetrieveDataFunc retrieve_data;

    public PmiiApiFunc stop_capture;

    public PmiiApiFunc exit;

    public GetParametersFunc get_parameters;

    public PmiiApiFunc get_results_xml;

    public WaitForCaptureDataFunc wait_for_capture_data;

    public PmiiApiFuncWithData start_capture_with_data;

    public PmiiApiFunc capture_command;

    public HasFeatureFunc hasFeature;
}
