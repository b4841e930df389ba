/*
 * Calendar with helpers that count whole days from this date to another, dividing the millisecond
 * difference by one day and truncating toward zero.
 */
package sytavio.menueditor;

import java.util.Calendar;
import java.util.GregorianCalendar;

final class DeltaDays extends GregorianCalendar
{
    public static final long MILLISECS_PER_MINUTE = 60000L;
    public static final long MILLISECS_PER_HOUR = 3600000L;
    static final long MILLISECS_PER_DAY = 86400000L;

    public DeltaDays()
    {
    }


    public DeltaDays( int year, int month, int day )
    {
        super( year, month, day );
    }


    // Compares local times (time zone offset added) so calendar days are counted
    public long diffDayPeriods( Calendar end )
    {
        long endL = end.getTimeInMillis() + end.getTimeZone().getOffset( end.getTimeInMillis() );
        long startL = getTimeInMillis() + getTimeZone().getOffset( getTimeInMillis() );
        return (endL - startL) / 86400000L;
    }


    public long diff24HourPeriods( Calendar end )
    {
        // Uses raw UTC instants, so across a spring-forward change local midnight to midnight is
        // 23 hours and gives 0, where diffDayPeriods gives 1.
        long endL = end.getTimeInMillis();
        long startL = getTimeInMillis();
        return (endL - startL) / 86400000L;
    }
}
