/*
 * Holds an int key with a String value, both in mutable public fields.
 */
package belsatec.types;

/**
 * simple KeyValue pair class
 */
public class KeyValuePairIS {

    public int m_Key;
    public String m_Value;

    public KeyValuePairIS(int key, String value) {
        this.m_Key = key;
        this.m_Value = value;
    }
}
