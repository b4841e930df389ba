package com.taltalor.pmiiwrapper.xml.results;

/**
 * Base class for PMII Results message with some utilities
 */
class Results {
    /**
     * Cuts everything after the last '>', e.g. "<a/>\r\n" gives "<a/>". With no '>' the index is
     * 0, so the result is empty. Null input throws NullPointerException.
     */
    static String removeExtraCharactersFromEnd(String resultsXmlAsString) {
        int indexAfterLastClosingSign = resultsXmlAsString.lastIndexOf('>') + 1;
        resultsXmlAsString = resultsXmlAsString.substring(0, indexAfterLastClosingSign);

        return resultsXmlAsString;
    }
}
