/*
 * Holds a fixed set of client languages, each pairing a localized AdmText description with a short
 * code, built once in the constructor. The list can be sorted in place by description or by code,
 * and both accessors return that same stored list.
 */
package belsatec.types;

import java.util.ArrayList;
import java.util.Collections;

import belsatec.res.AdmText;

/**
 * List of languages supported by the Client.
 */
public class ClientLanguageList
{
    /**
     * Both methods return this list itself, not a copy, so a caller's changes or a sort are seen
     * by every later caller.
     */
    ArrayList<ClientLanguage> m_LanguageList = new ArrayList<ClientLanguage>();

    /**
     * Constructor
     */
    public ClientLanguageList()
    {
        // Insertion order follows this constructor, with English first. Codes are used exactly as
        // written here, for example "cn" for simplified and "zh" for traditional Chinese.
        m_LanguageList.add(new ClientLanguage(AdmText.L_ENGLISH, "en"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_SIMPL_CHINESE, "cn"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_TRAD_CHINESE, "zh"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_CZECH, "cs"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_DANISH, "da"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_DUTCH, "nl"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_ESTONIAN, "et"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_FINNISH, "fi"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_FRENCH, "fr"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_GERMAN, "de"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_HUNGARIAN, "hu"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_ITALIAN, "it"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_JAPAN, "jp"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_KOREAN, "ko"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_LITHUANIAN, "lt"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_NORWEGIAN, "no"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_POLISH, "pl"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_PORTUGUESE, "pt"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_ROMANIAN, "ro"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_RUSSIAN, "ru"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_SLOVAK, "sk"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_SPANISH, "es"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_SWEDISH, "sv"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_TURKISH, "tr"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_UKRAINIAN, "uk"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_VIETNAMESE, "vi"));
        m_LanguageList.add(new ClientLanguage(AdmText.L_THAI, "th"));
    }

    /**
     * Sorts the list according to the description or abbreviation
     * @param byDescription Tells the sorting to be done based on the description or abbreviation
     * @return List of languages
     */
    public ArrayList<ClientLanguage> sortLanguageList(boolean byDescription)
    {
        // Sorting reorders the stored list, so the new order also holds for getLanguageList.
        // Descriptions compare with String.compareTo, which is case-sensitive and uses UTF-16 code
        // values rather than locale collation. Sorting by code gives, for example, "cn", "cs",
        // "da".
        if (byDescription)
            // Comparation based on description
            Collections.sort(m_LanguageList);
        else
            // Comparation based on Abbreviation
            Collections.sort(m_LanguageList, new ClientLanguage.AbbrevationComparator());

        return m_LanguageList;
    }

    /**
     * Gets the list of languages
     * @return List of languages
     */
    public ArrayList<ClientLanguage> getLanguageList()
    {
        return m_LanguageList;
    }
}
