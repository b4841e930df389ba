/*
 * Immutable coded-value triple (value, meaning, designator) with a key, which can be written as
 * ";"-terminated text and parsed back.
 */
package valroro.types;

import java.util.StringTokenizer;

import ralradex.tools.RxLogWriter;

public class CodeEntry {

    public final String m_Key;
    public final String m_Value;
    public final String m_Meaning;
    public final String m_Designator;

    public static final String SEPARATOR=";";

    /**
     * Unlike the four-argument constructor, a null key is kept as null here and the designator is
     * always null.
     */
    public CodeEntry(String aKey, String aValue, String aMeaning){
        m_Key = aKey;
        m_Value = aValue;
        m_Meaning = aMeaning;
        m_Designator = null;
    }
    
    public CodeEntry(String aKey, String aValue, String aMeaning, String aDesignator){
        m_Key = aKey != null ? aKey : "-";
        m_Value = aValue;
        m_Meaning = aMeaning;
        m_Designator = aDesignator;
    }

    /**
     * The key is not written and nulls appear as "null". For example, "A", "B", null gives
     * "A;B;null;".
     */
    public String getAsString(){
        return m_Value + SEPARATOR + m_Meaning + SEPARATOR + m_Designator + SEPARATOR;
    }
    
    /**
     * The key always becomes "-". StringTokenizer skips empty tokens, so "A;;C;" yields value "A"
     * and meaning "C". The third read then throws, the exception is caught, and the designator
     * stays "".
     */
    public static CodeEntry fromString(String aCodeString){
        String key = "-";
        String value = "";
        String meaning = "";
        String designator = "";
        try{
            StringTokenizer st = new StringTokenizer(aCodeString,SEPARATOR);
            value = st.nextToken();
            meaning = st.nextToken();
            designator = st.nextToken();
        } catch (Throwable e){
            RxLogWriter.LOG.debug("CodeEntry: invalid input string: " + aCodeString);
        }
        return new CodeEntry(key,value,meaning,designator);
    }
}
