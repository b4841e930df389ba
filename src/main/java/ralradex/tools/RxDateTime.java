/*
 * Holds int date and time values plus a long millis value in public fields of a serializable
 * holder.
 */
package ralradex.tools;

import java.io.Serializable;

public class RxDateTime implements Serializable {

    public int m_Date,m_Time;
    public long m_Millis;

    public RxDateTime(int date, int time, long millis) {
        m_Date = date;
        m_Time = time;
        m_Millis = millis;
    }
}
