/*
 * Exit options that carry only the inherited version attribute and no child elements.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_exit_options")
public class ExitOptions extends Options {
}
