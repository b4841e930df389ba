/*
 * Wait-for-event options that carry only the inherited version attribute.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_wait_for_event_options")
public class WaitForEventOptions extends Options {
}
