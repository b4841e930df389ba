/*
 * A named point in time held as a double. Simple XML annotations map the time and the name to the
 * TimePoint and Name attributes, and the class is Serializable.
 */
package sellemex.types;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="TimePOI")
public class TimePOI implements Serializable {

    @Attribute(name = "TimePoint")
    private double m_Time;

    @Attribute(name="Name")
    private String m_Name;

    public TimePOI(String name, double time) {
        m_Name = name;
        m_Time = time;
    }

    public TimePOI() {}
    
    public double getTime() {        
        return m_Time;
    }

    public String getName() {
        return m_Name;
    }

    public void setName(String name) {
        m_Name = name;
    }
}
