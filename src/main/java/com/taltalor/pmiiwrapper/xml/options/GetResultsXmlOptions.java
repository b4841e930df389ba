/*
 * Get-results options that marshal to a root element holding only the version attribute.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_get_results_xml_options")
public class GetResultsXmlOptions extends Options {
}
