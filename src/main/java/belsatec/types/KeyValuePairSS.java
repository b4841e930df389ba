/*
 * Holds a String key with a String value in mutable public fields.
 */
package belsatec.types;

public class KeyValuePairSS {

    public String m_Key;
    public String m_Value;

    public KeyValuePairSS(String key, String value) {
        this.m_Key = key;
        this.m_Value = value;
    }
}
