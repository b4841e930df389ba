/*
 * Initialization options marshalled to pmii_initialize_options, carrying API version, init mode,
 * domain, parent window title and handle, application info and two device sections. The viso and
 * proscanner2 sections both extend DeviceOptions, so each can hold a captureui block that sets
 * start visibility, window mode and theme. Wrapper-typed fields left null are omitted from the
 * output.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_initialize_options")
public class InitializeOptions extends Options {
    /**
     * Starts with the same value as the inherited version attribute, so both are written unless a
     * caller changes one.
     */
    @XmlElement(name="supported_api_version")
    public String supportedApiVersion = "1.7.0";
    
    @XmlElement(name ="init_mode")
    public String initMode;

    @XmlElement(name ="domain")
    public Integer domain;

    @XmlElement(name ="parent_window_title")
    public String parentWindowTitle;

    @XmlElement(name ="parent_window_handle")
    public Long parentWindowHandle;

    @XmlElement(name ="application_info")
    public String applicationInfo;

    @XmlElement(name ="viso")
    public VisoOptions visoOptions;

    @XmlElement(name ="proscanner2")
    public Proscanner2Options proscanner2Options;

    /**
     * Static constants are candidate values for windowMode, and static fields are not marshalled.
     */
    public static final class CaptureUi {
        public static final String FLOATING_WINDOW_MODE = "floating";
        public static final String ROMEXIS_5 = "romexis5";
        public static final String ROMEXIS_6 = "romexis6";

        @XmlElement(name="start_hidden")
        public Boolean startHidden;
        @XmlElement(name="window_mode")
        public String windowMode;
        @XmlElement(name="theme")
        public String theme;
    }

    public static class DeviceOptions {
        @XmlElement(name ="captureui")
        public CaptureUi captureUiConfig;
    }

    public static final class VisoOptions extends DeviceOptions {
    }

    public static final class Proscanner2Options extends DeviceOptions {
        @XmlElement(name="enabled")
        public Boolean enabled;

        @XmlElement(name="dds_partition_bridge")
        public String bridgePartition;
    }
}
