package valroro.types;

/**
 * Class that contains the encoding of a dentition system.
 * 
 *
 */
public class DentitionCode {

    public String m_CodeValue;
    public String m_CodeMeaning;
    /**
     * The fields are public and mutable. No range is enforced on the tooth index.
     */
    public int m_ToothIndex;

    public DentitionCode(String aCodeValue, String aCodeMeaning, int aToothIndex){
        this.m_CodeValue=aCodeValue;
        this.m_CodeMeaning=aCodeMeaning;
        this.m_ToothIndex=aToothIndex;
    }
}
