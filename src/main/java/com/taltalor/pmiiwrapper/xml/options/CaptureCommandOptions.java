/*
 * Options root for a capture command, adding a cui_window_config element that holds an optional
 * window position and size.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_capture_command_options")
public class CaptureCommandOptions extends Options {
    @XmlElement(name = "cui_window_config")
    public CuiWindowConfig cuiWindowConfig;
}
