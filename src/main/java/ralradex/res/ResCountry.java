package ralradex.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Countries a person's nationality or an address can be given, as ISO 3166 codes stored with
 * the data and as names shown in combo boxes. The two arrays are paired by index; the names are
 * read from the bundle named after this class, one key C_ followed by the code.
 */
public class ResCountry extends RxRes {

    /**
     * Static data only; the private constructor prevents instances.
     */
    private ResCountry() {
    }

    /** ISO 3166 country codes, in the order of COUNTRY_STRINGS */
    public static final String[] COUNTRY_CODES = {
        "AD", "AE", "AF", "AG", "AI", "AL", "AM", "AO", "AQ", "AR", "AS", "AT",
        "AU", "AW", "AX", "AZ", "BA", "BB", "BD", "BE", "BF", "BG", "BH", "BI",
        "BJ", "BL", "BM", "BN", "BO", "BQ", "BR", "BS", "BT", "BV", "BW", "BY",
        "BZ", "CA", "CC", "CD", "CF", "CG", "CH", "CI", "CK", "CL", "CM", "CN",
        "CO", "CR", "CU", "CV", "CW", "CX", "CY", "CZ", "DE", "DJ", "DK", "DM",
        "DO", "DZ", "EC", "EE", "EG", "EH", "ER", "ES", "ET", "FI", "FJ", "FK",
        "FM", "FO", "FR", "GA", "GB", "GD", "GE", "GF", "GG", "GH", "GI", "GL",
        "GM", "GN", "GP", "GQ", "GR", "GS", "GT", "GU", "GW", "GY", "HK", "HM",
        "HN", "HR", "HT", "HU", "ID", "IE", "IL", "IM", "IN", "IO", "IQ", "IR",
        "IS", "IT", "JE", "JM", "JO", "JP", "KE", "KG", "KH", "KI", "KM", "KN",
        "KP", "KR", "KW", "KY", "KZ", "LA", "LB", "LC", "LI", "LK", "LR", "LS",
        "LT", "LU", "LV", "LY", "MA", "MC", "MD", "ME", "MF", "MG", "MH", "MK",
        "ML", "MM", "MN", "MO", "MP", "MQ", "MR", "MS", "MT", "MU", "MV", "MW",
        "MX", "MY", "MZ", "NA", "NC", "NE", "NF", "NG", "NI", "NL", "NO", "NP",
        "NR", "NU", "NZ", "OM", "PA", "PE", "PF", "PG", "PH", "PK", "PL", "PM",
        "PN", "PR", "PS", "PT", "PW", "PY", "QA", "RE", "RO", "RS", "RU", "RW",
        "SA", "SB", "SC", "SD", "SE", "SG", "SH", "SI", "SJ", "SK", "SL", "SM",
        "SN", "SO", "SR", "SS", "ST", "SV", "SX", "SY", "SZ", "TC", "TD", "TF",
        "TG", "TH", "TJ", "TK", "TL", "TM", "TN", "TO", "TR", "TT", "TV", "TW",
        "TZ", "UA", "UG", "UM", "US", "UY", "UZ", "VA", "VC", "VE", "VG", "VI",
        "VN", "VU", "WF", "WS", "YE", "YT", "ZA", "ZM", "ZW" }; //$NON-NLS-1$

    /** Country names, in the order of COUNTRY_CODES */
    public static final String[] COUNTRY_STRINGS;

    static {
        // Names are read once, when the class is initialized; a later locale change does not
        // refresh them.
        final String MESSAGE_FILE = "ralradex.res.ResCountry";
        ResourceBundle res = getResBundle(MESSAGE_FILE);

        // Same length as the codes, so a code and its name share an index; for example,
        // COUNTRY_CODES[0] "AD" pairs with the name under key C_AD.
        COUNTRY_STRINGS = new String[COUNTRY_CODES.length];
        for (int i = 0; i < COUNTRY_CODES.length; i++) {
            // Every code needs a matching C_ key in the bundle, so adding a code means adding its
            // name there too.
            COUNTRY_STRINGS[i] = getResString(res, "C_" + COUNTRY_CODES[i]);
        }
    }
}
