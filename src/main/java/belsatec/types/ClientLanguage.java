package belsatec.types;

import java.util.Comparator;

/**
 * Defines the names of the language.
 */
public class ClientLanguage implements Comparable<ClientLanguage>
{
    //description that is seen by the operator
    private String description;

    //two letter abbreviation for the language code
    private String abbreviation;

    /**
     * Constructor
     */
    public ClientLanguage(String description, String abbreviation)
    {
        this.description = description;
        this.abbreviation = abbreviation;
    }

    /**
     * Returns the description, as <code>toString</code>
     */
    @Override
    public String toString()
    {
        return getDescription();
    }

    /**
     * Gets the description of the object
     * @return Description of the object
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Gets the abbreviation of the object
     * @return Abbreviation of the object
     */
    public String getAbbreviation()
    {
        return abbreviation;
    }

    /**
     * Uses plain String order, which is case-sensitive and locale-free. A null argument fails the
     * instanceof test and throws ClassCastException, not NullPointerException.
     */
    @Override
    public int compareTo(ClientLanguage language)
    {
        if(!(language instanceof ClientLanguage))
        {
            throw new ClassCastException();
        }
        return description.compareTo(language.getDescription());
    }

    // Comparation based on Abbreviation
    static class AbbrevationComparator implements Comparator<ClientLanguage>
    {
        @Override
        public int compare(ClientLanguage lang1, ClientLanguage lang2)
        {
            // Null arguments throw ClassCastException here too. Null abbreviations throw
            // NullPointerException.
            if (!(lang1 instanceof ClientLanguage) || !(lang2 instanceof ClientLanguage))
            {
                throw new ClassCastException();
            }
            return lang1.getAbbreviation().compareTo(lang2.getAbbreviation());
        }
    }
}
