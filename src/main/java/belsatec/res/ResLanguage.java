package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * The languages a person (patient or user) can be given, as codes stored with the person and as
 * names shown in combo boxes. The two arrays are paired by index; the names are read from the
 * bundle named after this class, one key L_LANGUAGE_ followed by the code in upper case.
 */
public class ResLanguage extends RxRes {

    private ResLanguage() {
    }

    /** Language codes, in the order of LANGUAGE_STRINGS */
    public static final String[] LANGUAGE_CODES = { "en", "cn", "zh", "cs", "da", "nl", "et", "fi",
            "fr", "de", "hu", "it", "jp", "ko", "lt", "no", "pl", "pt", "ro", "ru", "sk", "es", "sv",
            "tr", "uk", "vi", "th" }; //$NON-NLS-1$

    /** Language names, in the order of LANGUAGE_CODES */
    public static final String[] LANGUAGE_STRINGS;

    static {
        final String MESSAGE_FILE = "belsatec.res.ResLanguage";
        ResourceBundle res = getResBundle(MESSAGE_FILE);

        // Sized from the codes, so both arrays keep the same length and order.
        LANGUAGE_STRINGS = new String[LANGUAGE_CODES.length];
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            // For example, "de" reads key L_LANGUAGE_DE; a new code needs a matching key in the
            // bundle.
            LANGUAGE_STRINGS[i] = getResString(res, "L_LANGUAGE_" + LANGUAGE_CODES[i].toUpperCase());
        }
    }
}
