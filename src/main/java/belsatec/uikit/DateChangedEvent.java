package belsatec.uikit;

import java.util.Calendar;

/**
 * Event that is fired when DatePicker value is changed.
 */
public class DateChangedEvent {
    /**
     * The Calendars are stored as given, without copying, so later changes to them show through
     * this event.
     */
    private Object m_Source;
    private Calendar m_NewDate;
    private Calendar m_PrevDate;

    public DateChangedEvent(Object source, Calendar newDate, Calendar prevDate) {
        m_Source = source;
        m_NewDate = newDate;
        m_PrevDate = prevDate;
    }

    /**
     * Gets the source gui component generating this event
     * @return DatePicker object that generated this event.
     */
    public Object getSource() {
        return m_Source;
    }

    /**
     * Gets the date in this date picker.
     * @return Calendar with current date in the picker.
     */
    public Calendar getDate() {
        return m_NewDate;
    }

    /**
     * Gets the previous value of the date picker 
     * before the date change.
     * @return previous date value.
     */
    public Calendar getPreviousDate() {
        return m_PrevDate;
    }
}
