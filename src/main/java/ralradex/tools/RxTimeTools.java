/*
 * Converts between three packed numeric forms of date and time and the java.util Calendar, Date
 * and DateFormat types: a date int YYYYMMDD, a time int HHMMSSmmm, and a long with the date in the
 * upper 32 bits and the time in the lower. Most arithmetic unpacks these by division, builds a
 * Calendar in the default time zone through longToCalendar or getCalendar, lets the Calendar carry
 * overflow, and repacks with getDateInt, getTimeInt and dateTimeToLong. Localized output goes
 * through the shared static DateFormat instances, and formatTime, formatTimeWithSecs and
 * hoursFromLong also use one shared static Calendar. The methods without a Calendar argument read
 * the current clock.
 */
package ralradex.tools;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class RxTimeTools
{
	private RxTimeTools()
	{};

	/**
	 * Packs a YYYYMMDD date and an HHMMSSmmm time into one long. The date is shifted into the
	 * upper 32 bits and the time is added below it, so 20240315 and 143015250 give (20240315 <<
	 * 32) + 143015250. dateArrFromLong and timeArrFromLong take the two parts apart again.
	 */
	public static long dateTimeToLong( int date, int time )
	{
		return (((long)date)<<32) + time;
	}

	/**
	 * Positions of year, month and day in the arrays from dateToIntArr, dateArrFromLong and
	 * dateArrFromInt.
	 */
	public static final int  IDX_DYEAR = 0;
	public static final int  IDX_DMONTH = 1;
	public static final int  IDX_DDAY = 2;

	/**
	 * Digit weights of the HHMMSSmmm time int: 14:30:15.250 is 14*HOUR_SCALE + 30*MINUTE_SCALE +
	 * 15*SECOND_SCALE + 250 = 143015250.
	 */
	public static final int  HOUR_SCALE = 10000000;
	public static final int  MINUTE_SCALE = 100000;
	public static final int  SECOND_SCALE = 1000;

	/**
	 * Digit weights of the YYYYMMDD date int and of the HHMM time returned by getTimeHHMM.
	 */
	public static final int  YEAR_SCALE = 10000;
	public static final int  MONTH_SCALE = 100;
	public static final int  TIME_HHMM_SCALE = 100;

	/**
	 * 24 * 60 * 60 * 1000, used to turn millisecond spans into whole days and to wrap times into a
	 * single day.
	 */
	private static final int  MILLISECONDS_IN_DAY = 86400000;

	/**
	 * Builds "YYYYMMDD_HHMMSS" from the current clock, for example "20240315_143015". The year is
	 * not padded; the other fields are padded to two digits.
	 */
	public static String getTimeStamp()
	{
		Calendar rightNow = Calendar.getInstance();
		int nAmPm = rightNow.get( GregorianCalendar.AM_PM );
		int nHour = 0;
		// HOUR runs 0 to 11, so 12 is added in the afternoon to get a 0 to 23 hour.
		if ( nAmPm == Calendar.PM )
			nHour = 12;
		String strYear = Integer.toString( rightNow.get( GregorianCalendar.YEAR ) );
		String strMonth = Integer.toString( rightNow.get( GregorianCalendar.MONTH ) + 1 );
		String strDay = Integer.toString( rightNow.get( GregorianCalendar.DAY_OF_MONTH ) );
		String strHour = Integer.toString( rightNow.get( GregorianCalendar.HOUR ) + nHour );
		String strMinute = Integer.toString( rightNow.get( GregorianCalendar.MINUTE ) );
		String strSecond = Integer.toString( rightNow.get( GregorianCalendar.SECOND ) );
		final int nMinLen = 2; 
		strMonth = StrTools.addLeadingZeros( strMonth, nMinLen );
		strDay = StrTools.addLeadingZeros( strDay, nMinLen );
		strHour = StrTools.addLeadingZeros( strHour, nMinLen );
		strMinute = StrTools.addLeadingZeros( strMinute, nMinLen );
		strSecond = StrTools.addLeadingZeros( strSecond, nMinLen );
		return new String( strYear + strMonth + strDay + "_" + strHour + strMinute + strSecond );
	}

	public static String getDateString()
	{
		Calendar rightNow = Calendar.getInstance();
		return getDateString( rightNow );
	}

	/**
	 * Formats the calendar's date as YYYYMMDD; MONTH is zero-based, so 1 is added before padding.
	 */
	public static String getDateString( Calendar rightNow )
	{
		String strYear = Integer.toString( rightNow.get( GregorianCalendar.YEAR ) );
		String strMonth = Integer.toString( rightNow.get( GregorianCalendar.MONTH ) + 1 );
		String strDay = Integer.toString( rightNow.get( GregorianCalendar.DAY_OF_MONTH ) );
		final int nMinLen = 2; 
		strMonth = StrTools.addLeadingZeros( strMonth, nMinLen );
		strDay = StrTools.addLeadingZeros( strDay, nMinLen );
		return new String( strYear + strMonth + strDay );
	}

	public static String getTimeString()
	{
		Calendar rightNow = Calendar.getInstance();
		return getTimeString( rightNow );
	}

	/**
	 * Formats the calendar's time as HHMMSS on a 24-hour clock, with each field padded to two
	 * digits.
	 */
	public static String getTimeString( Calendar rightNow )
	{
		int nAmPm = rightNow.get( GregorianCalendar.AM_PM );
		int nHour = 0;
		if ( nAmPm == Calendar.PM )
			nHour = 12;
		String strHour = Integer.toString( rightNow.get( GregorianCalendar.HOUR ) + nHour );
		String strMinute = Integer.toString( rightNow.get( GregorianCalendar.MINUTE ) );
		String strSecond = Integer.toString( rightNow.get( GregorianCalendar.SECOND ) );
		final int nMinLen = 2; 
		strHour = StrTools.addLeadingZeros( strHour, nMinLen );
		strMinute = StrTools.addLeadingZeros( strMinute, nMinLen );
		strSecond = StrTools.addLeadingZeros( strSecond, nMinLen );
		return new String( strHour + strMinute + strSecond );
	}

	/**
	 * Date and time are read from two separate clock lookups, joined by two spaces.
	 */
	public static String getDateTimeString()
	{
		return getDateString() + "  " + getTimeString();
	}
	
	/**
	 * Formats the current instant in UTC to the minute, such as "2024-03-15T14:30Z".
	 */
	public static String getISO8601DateTime()
	{
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	/**
	 * Turns a YYYYMMDD int into "YYYY-MM-DD"; 20020214 gives "2002-02-14".
	 */
	public static String formatISO8601Date( int nDate )
	{
		String dob = "";
		// Values below 18000000 (before year 1800) give an empty string.
		if ( nDate < 18000000 ) return dob;
		int nYear  = nDate/10000;  nDate  -= nYear*10000;
		int nMonth = nDate/100;    nDate  -= nMonth*100;
		int nDay   = nDate; 

		String strYear = "";
		String strMonth = "";
		String strDay = "";
		try {
		    strYear  = Integer.toString( nYear );
		    strMonth = Integer.toString( nMonth );
		    strDay   = Integer.toString( nDay );
		}
		catch( Exception ex )
		{
			RxLogWriter.LOG.debug("formatISO8601Date: Illegal conversion" + nYear + " " + nMonth + " " + nDay);
			return dob;
		}
		
		final int nMinLen = 2;
		strMonth = StrTools.addLeadingZeros( strMonth, nMinLen );
		strDay = StrTools.addLeadingZeros( strDay, nMinLen );
		return strYear + "-" + strMonth + "-" + strDay;
	}

	public static int getDateDiff( int src, int des ) // src - des
	{
		return getDateDiff( src, des, false );
	}

	/**
	 * Returns the number of whole days between two YYYYMMDD dates. When allowNegative is false the
	 * result is the absolute gap; when it is true the result is src minus des and may be negative.
	 */
	public static int getDateDiff( int src, int des, boolean allowNegative ) // src - des
	{
		int src_years = src/10000; int i = src_years*10000; int j = src - i;
		int src_months = j/100; i = src_months*100;
		int src_dates = j - i;

		int des_years = des/10000; i = des_years*10000; j = des - i;
		int des_months = j/100; i = des_months*100;
		int des_dates = j - i;
		
		Calendar source = Calendar.getInstance(); Calendar target = Calendar.getInstance();

		// clear() zeroes the time of day, so both instants are midnight and only the dates differ;
		// month is passed zero-based.
		source.clear(); target.clear();
		source.set(src_years, src_months-1, src_dates);
		target.set(des_years, des_months-1, des_dates);
		long s = source.getTimeInMillis(); long d = target.getTimeInMillis();
		if ((allowNegative == false) && (s <= d))
		{
			s = d-s;
		}
		else
		{
			s = s-d;
		}
		// Integer division truncates. For example, src 20240301 and des 20240228 are two days
		// apart because 2024 has a 29 February.
		long days = s/MILLISECONDS_IN_DAY;
		return (int)days;
	}
	
	public static long addToDateTime(long dateTimeSrc, int hoursToAdd, int minutesToAdd, int secondsToAdd)
	{
	   return addToDateTime(dateTimeSrc, 0, hoursToAdd, minutesToAdd, secondsToAdd);
	}

	/**
	 * Adds the offsets to a packed date-time and repacks it. The Calendar carries each overflow
	 * into the next field, so 20231231 with 235959000 plus one second gives 20240101 with time 0.
	 * Negative offsets step backwards the same way.
	 */
	public static long addToDateTime(long dateTimeSrc, int daysToAdd, int hoursToAdd, int minutesToAdd, int secondsToAdd)
	{
		Calendar source = longToCalendar(dateTimeSrc);
		
		source.add(Calendar.DAY_OF_YEAR, daysToAdd);
		source.add(Calendar.HOUR_OF_DAY, hoursToAdd);
		source.add(Calendar.MINUTE, minutesToAdd);
		source.add(Calendar.SECOND, secondsToAdd);
	
		int time = getTimeInt(source);
		int src_years = source.get(Calendar.YEAR);
		int src_months = source.get(Calendar.MONTH)+1;
		int src_dates = source.get(Calendar.DAY_OF_MONTH);
		int date = src_years*10000 + src_months*100 + src_dates;
		return dateTimeToLong( date, time );
	}
	
	/**
	 * Places the date in the upper half with a zero time, which gives midnight of that day, then
	 * adds one day. 20240228 gives 20240229, and 20241231 gives 20250101.
	 */
	public static int getNextDate( int dateSrc )
	{
		long dateAsLong = (((long)dateSrc)<<32);
		Calendar source = longToCalendar(dateAsLong);

		source.add(Calendar.DAY_OF_YEAR, 1);
		int date = getDateInt(source);
		return date;
	}

	/**
	 * Signed difference src minus des in seconds, keeping milliseconds as the fraction; both longs
	 * are read in the default time zone.
	 */
	public static double getSecDiff( long srcdt, long desdt ) // src - des  -> seconds
	{
		Calendar source = longToCalendar(srcdt);
		Calendar target = longToCalendar(desdt);

		long s = source.getTimeInMillis(); long d = target.getTimeInMillis();
		s = s-d;
		double secs = s/1000.0; // s is in milliseconds!
		return secs;
	}
	
	/**
	 * Compares only hours, minutes and seconds of two HHMMSSmmm times. Milliseconds are dropped
	 * and the result is end minus start with no day wrap, so it is negative when end is earlier.
	 * Start 101500000 and end 103000500 give 900.
	 */
	public static long diffInSeconds(int startTime, int endTime)
	{
	    int startHour = startTime / HOUR_SCALE;
        startTime -= startHour * HOUR_SCALE;
        int startMinute = startTime / MINUTE_SCALE;
        startTime -= startMinute * MINUTE_SCALE;
        int startSecond = startTime / SECOND_SCALE;
        
        int endHour = endTime / HOUR_SCALE;
        endTime -= endHour * HOUR_SCALE;
        int endMinute = endTime / MINUTE_SCALE;
        endTime -= endMinute * MINUTE_SCALE;
        int endSecond = endTime / SECOND_SCALE;
        
        long seconds = endSecond - startSecond;
        seconds += (endMinute - startMinute) * 60;
        seconds += (endHour - startHour) * 60 * 60;
        return seconds;
    }
	
	/**
	 * Adds an offset to an HHMMSSmmm time and returns {newTime, dayCarry}. The time and the offset
	 * are summed in milliseconds, wrapped into one day, and converted back.
	 */
	public static int[] addToTime(int time, int hoursToAdd, int minutesToAdd, int secondsToAdd, int millisecondsToAdd)
	{

	   long timeInMilliseconds = 0;
	   int days = 0;

        int hours = time / HOUR_SCALE;
        time -= hours * HOUR_SCALE;
        int minutes = time / MINUTE_SCALE;
        time -= minutes * MINUTE_SCALE;
        int seconds = time / SECOND_SCALE;
        time -= seconds * SECOND_SCALE;
        int milliseconds = time;
	    
        timeInMilliseconds += hours * 3600000;
        timeInMilliseconds += minutes * 60000;
        timeInMilliseconds += seconds * 1000;
        timeInMilliseconds += milliseconds;
        
        timeInMilliseconds += hoursToAdd * 3600000;
        timeInMilliseconds += minutesToAdd * 60000;
        timeInMilliseconds += secondsToAdd * 1000;
        timeInMilliseconds += millisecondsToAdd;

        // wrap the total into a single day, counting the days passed
        while(timeInMilliseconds < 0 || timeInMilliseconds >= MILLISECONDS_IN_DAY)
        {
            if(timeInMilliseconds < 0)
            {
                days--;
                timeInMilliseconds += MILLISECONDS_IN_DAY;
            }
            else if(timeInMilliseconds >= MILLISECONDS_IN_DAY)
            {
                days++;
                timeInMilliseconds -= MILLISECONDS_IN_DAY;
            }

        }


        hours = (int) (timeInMilliseconds / 3600000L);
        timeInMilliseconds -= hours * 3600000;
        minutes = (int) (timeInMilliseconds / 60000L);
        timeInMilliseconds -= minutes * 60000;
        seconds = (int) (timeInMilliseconds / 1000L);
        timeInMilliseconds -= seconds * 1000;
        
        // Reassembles the HHMMSSmmm digits. timeInMilliseconds holds only the leftover millisecond
        // count at this point.
        time = 0;
        time += timeInMilliseconds;
        time += minutes * MINUTE_SCALE;
        time += seconds * SECOND_SCALE;
        time += hours * HOUR_SCALE;
	    
	    return new int[]{ time, days };
	}	

	/**
	 * Same signed difference as getSecDiff, formatted by formatSecondsToString.
	 */
	public static String getDiffFormatted( long srcdt, long desdt ) // src - des
	{
		Calendar source = longToCalendar(srcdt);
		Calendar target = longToCalendar(desdt);

		long s = source.getTimeInMillis(); long d = target.getTimeInMillis();
		s = s-d;
		double secs = s/1000.0; // s is in milliseconds!
		return formatSecondsToString(secs);
	}

	/**
	 * Returns src minus des in whole seconds. Long division truncates toward zero, so -1500 ms
	 * gives -1. With absolute set, only the magnitude is returned.
	 */
	public static long getDiffInSeconds( long srcdt, long desdt, boolean absolute ) // src - des -> Seconds
	{
		Calendar source = longToCalendar(srcdt);
		Calendar target = longToCalendar(desdt);
		long s = source.getTimeInMillis(); long d = target.getTimeInMillis();
		s = s-d;
		long secs = s/(long)1000.0; // s is in milliseconds!
		if(absolute)
		{
			return Math.abs(secs);
		}
		
		return secs;
	}

	/**
	 * Formats a second count as "HH:MM:SS" in three ranges: up to 60 seconds, up to 3600 seconds,
	 * and above. Whole seconds are floored. For example, 3725 gives hours 1, then 125 seconds
	 * left, minutes 2, seconds 5, so "01:02:05". Hours of 100 or more print with more digits.
	 */
	public static String formatSecondsToString(double secs)
	{
		String time = "";
		final int SECONDS_MAX = 60;
		final int MINUTES_MAX = 3600;
		if(Math.abs(secs)<=SECONDS_MAX)
		{
			time = "00:00:";
			if(secs<10)
				time+="0";
			time += String.valueOf( (int) Math.floor(secs));
		}
		else 
		{
			if(Math.abs(secs)<=MINUTES_MAX)
			{
				int minutes = (int) Math.floor(secs/60.0);
				secs -= 60*minutes;
				time = "00:";
				if(minutes<10)
					time+="0";
				time += String.valueOf(minutes);
				time += ":";
				if(secs<10)
					time+="0";					
				time += String.valueOf( (int) Math.floor(secs));
			}
			else
			{
				int hours = (int) Math.floor(secs/3600.0);	
				secs -= 3600*hours;
				int minutes = (int) Math.floor(secs/60.0);
				secs -= 60*minutes;
				if(hours<10)
					time+="0";
				time += String.valueOf(hours);
				time += ":";
				if(minutes<10)
					time+="0";					
				time += String.valueOf(minutes);
				time += ":";
				if(secs<10)
					time+="0";					
				time += String.valueOf( (int) Math.floor(secs));
			}	
		}
		return time;
	}

	/**
	 * Shifts a packed date-time by a possibly fractional second count, so 1.5 adds 1500 ms. The
	 * compound += narrows the double sum back to long, truncating any fraction of a millisecond.
	 * The result is repacked from the default-zone Calendar.
	 */
	public static long addSecsToLong( long srcdt, double secstoadd )
	{
		Calendar source = longToCalendar(srcdt);
		long mt = source.getTimeInMillis();
		mt += secstoadd*1000.0;
		source.setTimeInMillis(mt);
		int time = getTimeInt(source);
		int src_years = source.get(GregorianCalendar.YEAR);
		int src_months = source.get(GregorianCalendar.MONTH)+1;
		int src_dates = source.get(GregorianCalendar.DATE);
		int date = src_years*10000 + src_months*100 + src_dates;
		return dateTimeToLong( date, time );
	}

	/**
	 * Unpacks a date-time long into a default-zone Calendar. clear() removes the current instant's
	 * fields, so only the unpacked values count. dateArrFromLong already returns a zero-based
	 * month. The Calendar is lenient by default, so out-of-range fields roll into the next field
	 * rather than throwing.
	 */
	public static Calendar longToCalendar( long srcdt )
	{
		int[] dates = dateArrFromLong(srcdt);
		int src_years = dates[IDX_DYEAR];
		int src_months = dates[IDX_DMONTH];
		int src_dates = dates[IDX_DDAY];
		int[] times = timeArrFromLong(srcdt);
		int src_hours = times[0];
		int src_minutes = times[1];
		int src_seconds = times[2];
		int src_mseconds = times[3];
		Calendar source = Calendar.getInstance();
		source.clear();

		source.set(src_years, src_months, src_dates, src_hours, src_minutes, src_seconds);
		source.set(Calendar.MILLISECOND, src_mseconds);
		return source;
	}

	public static int getDateInt()
	{
		Calendar rightNow = Calendar.getInstance();
		return getDateInt( rightNow );
	}

	/**
	 * Packs the calendar's date as YYYYMMDD, turning the zero-based MONTH into 1 to 12.
	 */
	public static int getDateInt( Calendar rightNow )
	{
		return rightNow.get( GregorianCalendar.YEAR ) * YEAR_SCALE + (rightNow.get( GregorianCalendar.MONTH ) + 1) * MONTH_SCALE + rightNow.get( GregorianCalendar.DAY_OF_MONTH );
	}

	/**
	 * Returns the date that many 24-hour spans before now, so 1 gives yesterday and 0 gives today.
	 * The long literals keep the multiplication in long arithmetic.
	 */
	public static int getDateInt(int dayslessthantoday)
	{
		Calendar source = Calendar.getInstance();
		long ms = source.getTimeInMillis();
		ms -= dayslessthantoday * 24L*60L*60L*1000L;
		source.setTimeInMillis(ms);
		return getDateInt( source );
	}

	public static int getTimeInt()
	{
		Calendar rightNow = Calendar.getInstance();
		return getTimeInt(rightNow);
	}
	
	/**
	 * Date, time and epoch milliseconds all come from one Calendar snapshot, so the three values
	 * describe the same instant even across midnight.
	 */
	public static RxDateTime getRxDateTime()
	{
		Calendar rightNow = Calendar.getInstance();
		RxDateTime t = new RxDateTime(getDateInt(rightNow), getTimeInt(rightNow), 
					rightNow.getTimeInMillis());
		return t;
	}
	
	/**
	 * Reads date and time from one snapshot for the same reason, then packs them.
	 */
	public static long getDateTime()
	{
		Calendar rightNow = Calendar.getInstance();
		return dateTimeToLong(getDateInt(rightNow), getTimeInt(rightNow));
	}

	/**
	 * Drops the three millisecond digits: 143015250 becomes 143015 (HHMMSS).
	 */
	public static int getTimeWithoutMilliseconds( int time )
	{
	    return time / 1000;
	}

	public static double secondsToMilliseconds( double sec )
	{
	    return sec * 1000;
	}

	/**
	 * Appends three zero millisecond digits: 143015 becomes 143015000.
	 */
	public static int addMilliseconds( int time )
	{
	    return time * 1000;
	}

	public static int getCurrentYear()
	{
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR); //Calendar.YEAR == 1
	}
	
	// takes int date argument YYYYMMDD
	public static int getAge(int dateOfBirth)
	{

	    // The subtraction works because a birthday not yet reached this year makes the MMDD part
	    // borrow. Today 20240614 and birth 20000615 differ by 239999, which gives 23.
	    int today = getDateInt();
	    int age = (today - dateOfBirth) / 10000;
	    return age;
	}

    /**
     * Counts whole calendar months from the YYYYMMDD birth date to today, ignoring the day of the
     * month.
     */
    public static int getAgeInMonths(int birth)
    {
        // age in months
        int today = getDateInt();
        int years = (today/10000 - birth/10000);
        int months = (today%10000/100 - birth%10000/100);
        // A negative month difference borrows a year. Today 20240314 and birth 20231120 give years
        // 1 and months -8, which becomes 0 years and 4 months, so 4.
        if (months < 0)
        {
            years -= 1;
            months += 12;
        }

        return years*12+months;
    }

	/**
	 * Packs the calendar's time as HHMMSSmmm; HOUR plus 12 in the afternoon gives the 0 to 23
	 * hour.
	 */
	public static int getTimeInt( Calendar rightNow )
	{
		int nAmPm = rightNow.get( GregorianCalendar.AM_PM );
		int nHour = rightNow.get( GregorianCalendar.HOUR )+ ((nAmPm == Calendar.PM ) ? 12 : 0);
		return nHour * HOUR_SCALE + rightNow.get( GregorianCalendar.MINUTE ) * MINUTE_SCALE + 
			   rightNow.get( GregorianCalendar.SECOND ) * SECOND_SCALE +
			   rightNow.get( GregorianCalendar.MILLISECOND );
	}

	/**
	 * Current time as an HHMM int, so 14:05 gives 1405.
	 */
	public static int getTimeHHMM()
	{
		Calendar rightNow = Calendar.getInstance();
		int nAmPm = rightNow.get( GregorianCalendar.AM_PM );
		int nHour = rightNow.get( GregorianCalendar.HOUR ) + ((nAmPm == Calendar.PM ) ? 12 : 0);
		int nMinute = rightNow.get( GregorianCalendar.MINUTE );		
		return nHour * TIME_HHMM_SCALE + nMinute;
	}	
	
	/**
	 * Formats the calendar's time as "HHMMSS" on a 24-hour clock.
	 */
	public static String getTimeHHMMSS(Calendar cal)
	{
		int nAmPm = cal.get( GregorianCalendar.AM_PM );
		int nHour = cal.get( GregorianCalendar.HOUR) + ((nAmPm == Calendar.PM ) ? 12 : 0);
		int nMinute = cal.get( GregorianCalendar.MINUTE );
		int nSecond = cal.get( GregorianCalendar.SECOND );
		String strHour = Integer.toString(nHour);
		String strMinute = Integer.toString(nMinute);
		String strSecond = Integer.toString(nSecond);
		final int nMinLen = 2; 
		strHour = StrTools.addLeadingZeros( strHour, nMinLen );
		strMinute = StrTools.addLeadingZeros( strMinute, nMinLen );
		strSecond = StrTools.addLeadingZeros( strSecond, nMinLen );
		
		return strHour + strMinute + strSecond;
	}

	/**
	 *  Converts integer time in HHMMSSmmm format. First 6 digits
	 *  are returned from ( time / 1000 ).
	 *  
	 * @param time
	 * @return time string in HHMMSS format like "024523".
	 */
	public static String getTimeHHMMSS(int time)
	{
	    int itime = time;
	    // A value not above 999999 is taken to be HHMMSS already. Larger values lose their
	    // milliseconds, so 24523000 becomes 24523 and then "024523".
	    if (itime > 999999)
	        itime = getTimeWithoutMilliseconds(time);
	    String stime = Integer.toString(itime);
	    final int minLen = 6;
	    stime = StrTools.addLeadingZeros( stime, minLen);
	    return stime;
	}
	
	
	/**
	 * Builds a GregorianCalendar at midnight of a YYYYMMDD date in the default zone; the month is
	 * decremented because the constructor takes it zero-based.
	 */
	public static Calendar getCalendar( int date )
	{
		int nYear  = date/YEAR_SCALE;  date -= nYear*YEAR_SCALE;
		int nMonth = date/MONTH_SCALE; date -= nMonth*MONTH_SCALE;
		int nDay   = date;             nMonth--;
		return new GregorianCalendar( nYear, nMonth, nDay, 0, 0, 0 );
	}

	/**
	 * Shared formatters in the default locale: a short date, a short time, and a medium time that
	 * includes seconds. parseDate and all localized formatting here use them.
	 */
	private static DateFormat m_DateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
	private static DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);
	private static DateFormat m_TimeWithSecsInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	/**
	 * Shared Calendar created when the class loads. formatTime and formatTimeWithSecs set only its
	 * time fields, so its date fields keep the load date.
	 */
	private static Calendar   m_Calendar = Calendar.getInstance();

	/**
	 * Formats a YYYYMMDD date with the locale's short date pattern.
	 */
	public static String formatDate( int date )
	{
		int nYear  = date/YEAR_SCALE;  date -= nYear*YEAR_SCALE;
		int nMonth = date/MONTH_SCALE; date -= nMonth*MONTH_SCALE;
		int nDay   = date;             nMonth--;
		GregorianCalendar gc = new GregorianCalendar( nYear, nMonth, nDay, 0, 0, 0 );
		Date d = gc.getTime();
		return m_DateInstance.format( d );
	}

	/**
	 * Formats the date in the short pattern and cuts the year out, using the FieldPosition that
	 * the formatter fills for YEAR_FIELD.
	 */
	public static String formatDateWithoutYear(int date)
	{
		int nYear  = date/YEAR_SCALE;  date -= nYear*YEAR_SCALE;
		int nMonth = date/MONTH_SCALE; date -= nMonth*MONTH_SCALE;
		int nDay   = date;             nMonth--;
		GregorianCalendar gc = new GregorianCalendar( nYear, nMonth, nDay, 0, 0, 0 );
		Date d = gc.getTime();
		
		StringBuffer des = new StringBuffer();
		FieldPosition fp = new FieldPosition(DateFormat.YEAR_FIELD);
		m_DateInstance.format(d, des, fp);
		
		int bi = fp.getBeginIndex();
		int ei = fp.getEndIndex();
		
		String ret;
		// If the year comes first, the year and the one character after it are removed. Otherwise
		// the year and the one character before it are removed, so "2/14/02" with the year at 5..7
		// gives "2/14".
		if(bi == 0)
		{
			ret = des.substring(ei+1, des.length());
		}
		else
		{
			ret = des.substring(0, bi-1);
		}
		return ret;
	}

	/**
	 * Splits an HHMMSSmmm time and formats it in the locale's short time pattern through the
	 * shared calendar.
	 */
	public static String formatTime(int time)
	{
		int hour = time/10000000;
		time -= hour*10000000;
		int ampm = 0;
		// Hours 13 to 23 become 1 to 11 PM; hours 0 to 12 are set with AM_PM 0. For example,
		// 143015250 becomes 2:30:15.250 PM.
		if (hour > 12)
		{
		      hour = hour - 12;
		      ampm = 1;
		}
		int minute = time/100000;
		time -= minute*100000;
		int second = time/1000;
		time -= second*1000;
		int millisec = time;
		m_Calendar.set(GregorianCalendar.HOUR,hour);
		m_Calendar.set(GregorianCalendar.AM_PM,ampm);
		m_Calendar.set(GregorianCalendar.MINUTE,minute);
		m_Calendar.set(GregorianCalendar.SECOND,second);
		m_Calendar.set(GregorianCalendar.MILLISECOND,millisec);
		Date d = m_Calendar.getTime();
		return m_TimeInstance.format( d );
	}

	/**
	 * Converts a YYYYMMDD date and an HHMMSSmmm time into epoch milliseconds in the default zone.
	 * The same 12-hour split as in formatTime is applied to a midnight calendar from getCalendar.
	 */
	public static long getTimeInMillis(int date, int time)
	{
		int hour = time/10000000;
		time -= hour*10000000;
		int ampm = 0;
		if (hour > 12)
		{
		      hour = hour - 12;
		      ampm = 1;
		}
		int minute = time/100000;
		time -= minute*100000;
		int second = time/1000;
		time -= second*1000;
		int millisec = time;
		Calendar cal = getCalendar(date);
		cal.set(GregorianCalendar.HOUR,hour);
		cal.set(GregorianCalendar.AM_PM,ampm);
		cal.set(GregorianCalendar.MINUTE,minute);
		cal.set(GregorianCalendar.SECOND,second);
		cal.set(GregorianCalendar.MILLISECOND,millisec);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Reads date and time as wall-clock values in origTimeZone and returns them as {shortDate,
	 * shortTime} in the default zone. For example, 23:30 in UTC shown in a zone one hour ahead
	 * comes out as the next day at 00:30.
	 */
	public static String[] formatDateAndTimeToLocalTimezone(int date, int time, String origTimeZone)
	{
		String[] dateAndTime = new String[] {"", ""};
		int nYear  = date/YEAR_SCALE;  date -= nYear*YEAR_SCALE;
		int nMonth = date/MONTH_SCALE; date -= nMonth*MONTH_SCALE;
		int nDay   = date;             nMonth--;
		int hour = time/10000000;
		time -= hour*10000000;
		int ampm = 0;
		if (hour > 12)
		{
		      hour = hour - 12;
		      ampm = 1;
		}
		int minute = time/100000;
		time -= minute*100000;
		int second = time/1000;
		time -= second*1000;
		int millisec = time;
		// TimeZone.getTimeZone falls back to GMT for an unknown id. The calendar starts at the
		// current instant, and the fields set below overwrite its date and time.
		Calendar calendarOrig = Calendar.getInstance(TimeZone.getTimeZone(origTimeZone));
		calendarOrig.set(Calendar.YEAR, nYear);
		calendarOrig.set(Calendar.MONTH, nMonth);
		calendarOrig.set(Calendar.DATE, nDay);
		calendarOrig.set(GregorianCalendar.HOUR,hour);
		calendarOrig.set(GregorianCalendar.AM_PM,ampm);
		calendarOrig.set(GregorianCalendar.MINUTE,minute);
		calendarOrig.set(GregorianCalendar.SECOND,second);
		calendarOrig.set(GregorianCalendar.MILLISECOND,millisec);
		long origTimeInMillis = calendarOrig.getTimeInMillis();
		Calendar calendarLocal = Calendar.getInstance();
		// The same instant, now seen in the default zone; the date strings come from this
		// calendar, not from the input fields.
		calendarLocal.setTimeInMillis(origTimeInMillis);

		// A clone with the time cleared to midnight, so only the local date is formatted into
		// element 0.
		Calendar cDate = (Calendar)calendarLocal.clone();
		cDate.set(GregorianCalendar.HOUR, 0);
		cDate.set(GregorianCalendar.AM_PM, 0);
		cDate.set(GregorianCalendar.MINUTE, 0);
		cDate.set(GregorianCalendar.SECOND, 0);
		cDate.set(GregorianCalendar.MILLISECOND, 0);
		Date dDate = cDate.getTime();
		String formattedDate = m_DateInstance.format(dDate);
		dateAndTime[0] = formattedDate;

		Calendar cTime = (Calendar)calendarLocal.clone();
		Date dTime = cTime.getTime();
		String formattedTime = m_TimeInstance.format(dTime);
		dateAndTime[1] = formattedTime;
		
		return dateAndTime;
	}

	/**
	 * Parses text in the locale's short date pattern; text that does not match throws
	 * ParseException.
	 */
	public static Date parseDate( String date ) throws ParseException
	{
		Date parsedDate = m_DateInstance.parse( date );
		return parsedDate;
	}
	
	
	public static String formatDICOMTimeWithSecs( int time )
	{
		// Splits HHMMSSmmm into the HHMMSS digits and the millisecond count. The whole part is
		// padded to six digits and the fraction to three.
		int nWholePart = time/1000;
		int nFractPart = time - nWholePart*1000;
		String strWhole = Integer.toString( nWholePart );
		while( strWhole.length() < 6 )
			strWhole = "0" + strWhole;
		// For example, 90005007 gives whole part 90005, padded to "090005", and fraction 7, padded
		// to "007", so "090005.007".
		String DICOMtime = strWhole + "." +  String.format( "%03d", nFractPart );
		return DICOMtime;
	}

	/**
	 * Same split and shared-calendar path as formatTime, but the medium pattern also prints
	 * seconds.
	 */
	public static String formatTimeWithSecs( int time )
	{
		int hour = time/10000000;
		time -= hour*10000000;
		int ampm = 0;
		if (hour > 12)
		{
		      hour = hour - 12;
		      ampm = 1;
		}
		int minute = time/100000;
		time -= minute*100000;
		int second = time/1000;
		time -= second*1000;
		int millisec = time;
		m_Calendar.set(GregorianCalendar.HOUR,hour);
		m_Calendar.set(GregorianCalendar.AM_PM,ampm);
		m_Calendar.set(GregorianCalendar.MINUTE,minute);
		m_Calendar.set(GregorianCalendar.SECOND,second);
		m_Calendar.set(GregorianCalendar.MILLISECOND,millisec);
		Date d = m_Calendar.getTime();
		return m_TimeWithSecsInstance.format( d );
	}
	
	/**
	 * Left-pads the int to six digits without removing milliseconds, so 91500 becomes "091500".
	 */
	public static String timeToString(int time)
	{
	    return String.format("%06d",time);
	}

	/**
	 * Reads the first eight characters as YYYY, MM and DD; any later characters are ignored.
	 * Unlike dateArrFromInt, the month stays 1 to 12. Non-digits make parseInt throw
	 * NumberFormatException.
	 */
	public static int[] dateToIntArr(String strDate) throws NumberFormatException
	{
	    int len = strDate.length();
	    if (strDate.length() < 8)
	        throw new NumberFormatException("Invalid date string, length=" + len);
	    
	    int[] iarr = new int[3];
	    iarr[IDX_DYEAR]  = Integer.parseInt(strDate.substring(0, 4));
	    iarr[IDX_DMONTH] = Integer.parseInt(strDate.substring(4, 6));
	    iarr[IDX_DDAY]   = Integer.parseInt(strDate.substring(6, 8));
	    
	    return iarr;
	}	
	
	/**
	 * Current time as "HH:MM:SS:mmm", with milliseconds padded to three digits, for example
	 * "09:05:03:007".
	 */
	public static String getDebugTimeString()
	{
		Calendar rightNow = Calendar.getInstance();
		int nAmPm = rightNow.get( GregorianCalendar.AM_PM );
		int nHour = 0;
		if ( nAmPm == Calendar.PM )
			nHour = 12; 
		String strHour = Integer.toString( rightNow.get( GregorianCalendar.HOUR ) + nHour );
		if ( strHour.length() == 1)
			strHour = "0" + strHour;
		String strMinute = Integer.toString( rightNow.get( GregorianCalendar.MINUTE ) );
		if ( strMinute.length() == 1)
			strMinute = "0" + strMinute;
		String strSecond = Integer.toString( rightNow.get( GregorianCalendar.SECOND ) );
		if ( strSecond.length() == 1)
			strSecond = "0" + strSecond;
		String strMS = Integer.toString( rightNow.get( GregorianCalendar.MILLISECOND ) );
		if ( strMS.length() == 1)
			strMS = "00" + strMS;
		if ( strMS.length() == 2)
			strMS = "0" + strMS;
		
		
		return new String( strHour + ":" + strMinute + ":" + strSecond + ":" + strMS );
	}
	
		
	/**
	 * Convert string into local date
	 * @param strDate date in format YYYYMMDD
	 * @return date string according to locale
	 */
	public static String formatDate(String strDate)
	{
	  // Returns "0" for null or a string shorter than eight characters. The second argument of
	  // subStringToInt is a length, not an end index.
	  if ( (strDate == null) || strDate.length()<8 ) return "0";
	  int nYear  = subStringToInt(strDate, 0, 4);
	  int nMonth = subStringToInt(strDate, 4, 2) - 1;
	  int nDay   = subStringToInt(strDate, 6, 2);
	  GregorianCalendar gc = new GregorianCalendar( nYear, nMonth, nDay, 0, 0, 0 );
	  Date date = gc.getTime();
	  return m_DateInstance.format( date );		
	}
	
	/**
	 * Parses nLen characters starting at nBeg and returns 0 when they are not an int. A range
	 * outside the string still throws, because the substring is taken before the try.
	 */
	public static int subStringToInt(String str, int nBeg, int nLen)
	{
	  String ss = str.substring(nBeg, nBeg + nLen);
	  int nVal = 0;
	  try {
	    nVal = Integer.parseInt( ss );
	  } catch (Exception e)
	  {}
	  return nVal;
	}	
	
	/**
	 * Takes the hour from the low 32 bits of a packed date-time. It is turned into a 12-hour value
	 * only when the shared calendar reports an HOUR_OF_DAY maximum below 23; otherwise it stays 0
	 * to 23.
	 */
	public static int hoursFromLong( long datetime )
	{
		int time = (int)(datetime & 0xFFFFFFFFL);
		int hour = time/10000000;
		time -= hour*10000000;
		if (m_Calendar.getActualMaximum(Calendar.HOUR_OF_DAY) < 23) // local 24h fix
			if (hour > 12)
				hour = hour - 12;
		return hour;
	}
	
	/**
	 * Minute from the low 32 bits: 143015250 gives 30.
	 */
	public static int minutesFromLong( long datetime )
	{
		int time = (int)(datetime & 0xFFFFFFFFL);
		int hour = time/10000000;
		time -= hour*10000000;
		int minute = time/100000;
		return minute;
	}

	/**
	 * Splits the low 32 bits into {hour, minute, second, millisecond}.
	 */
	public static int[] timeArrFromLong( long datetime )
	{
		int time = (int)(datetime & 0xFFFFFFFFL);
		int hour = time/10000000;
		time -= hour*10000000;
		int minute = time/100000;
		time -= minute*100000;
		int second = time/1000;
		time -= second*1000;
		int msecond = time;
		int[] times = new int[4];
		times[0] = hour;
		times[1] = minute;
		times[2] = second;
		times[3] = msecond;
		return times;
	}

	/**
	 * Splits the upper 32 bits into year, zero-based month and day, ready for Calendar.set.
	 */
	public static int[] dateArrFromLong( long datetime )
	{
		int src = (int)(datetime >> 32);
		int src_years = src/10000; int i = src_years*10000; int j = src - i;
		int src_months = j/100; i = src_months*100;
		int src_dates = j - i;

	    int[] times = new int[3];
		times[IDX_DYEAR] = src_years;
		times[IDX_DMONTH] = src_months-1; // java.util.Calendar months are zero based 
		times[IDX_DDAY] = src_dates;
		return times;
	}
	
	/**
	 * Sets only year, month and day; the time-of-day fields of the current instant stay in the
	 * returned calendar.
	 */
	public static Calendar convertLocalDate(LocalDate ld)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(ld.getYear(), ld.getMonthValue()-1, ld.getDayOfMonth());
		return cal;
	}
	
	/**
	 * Same split as dateArrFromLong for a plain YYYYMMDD int; zero or negative input gives {0, 0,
	 * 1}.
	 */
	public static int[] dateArrFromInt( int src )
	{
	    if (src <= 0)
	        return new int[]{ 0, 0, 1 };
	    
		int src_years = src/10000; int i = src_years*10000; int j = src - i;
		int src_months = j/100; i = src_months*100;
		int src_dates = j - i;
	    int[] times = new int[3];
		times[IDX_DYEAR] = src_years;
		times[IDX_DMONTH] = src_months-1; // java.util.Calendar months are zero based 
		times[IDX_DDAY] = src_dates;
		return times;
	}
	
	/**
	 * Splits an HHMMSSmmm int into {hour, minute, second, millisecond}; zero or negative input
	 * gives all zeros.
	 */
	public static int[] timeArrFromInt( int time )
	{
	    if (time <= 0)
            return new int[]{ 0, 0, 0, 0 };
        
		int hour = time/10000000;
		time -= hour*10000000;
		int minute = time/100000;
		time -= minute*100000;
		int second = time/1000;
		time -= second*1000;
		int msecond = time;
		int[] times = new int[4];
		times[0] = hour;
		times[1] = minute;
		times[2] = second;
		times[3] = msecond;
		return times;
	}

	/**
	 * Convert date-time long to string. Time in local timezone.
	 * @param datetime Date and time as long, time is assumed to be local
	 * @param separator
	 * @return localized date-time string, time in local timezone
	 */
	public static String formatDateTime(long datetime, String separator)
	{
		// Going through a Calendar makes out-of-range packed fields roll over before the date and
		// time are formatted separately.
		Calendar source = longToCalendar( datetime );
		int date = getDateInt( source );
		int time = getTimeInt( source );
		return formatDate( date ) + separator + formatTime( time );
	}

	/**
	 * Fields missing from a short string stay zero, so "1430" becomes 143000000. Up to three
	 * characters after the seconds are parsed as the millisecond count; after a dot they are the
	 * fraction of a second, so "143015.5" gives 143015500.
	 */
	public static int dicomTimeToInt(String time)
	{
	    int hours = 0;
	    int minutes = 0;
	    int seconds = 0;
	    int millis = 0;
	    if (time.length() >= 2)
	    	hours = Integer.parseInt(time.substring(0, 2));
	    
	    if (time.length() >= 4)
	    	minutes = Integer.parseInt(time.substring(2, 4));

	    if (time.length() >= 6)
	    	seconds = Integer.parseInt(time.substring(4, 6));

	    if (time.length() >= 7)
	    {
	    	// With a dot after the seconds, the fraction starts after it. Without a dot, the
	    	// digits start right after the seconds.
	    	int mstart = time.charAt(6) == '.' ? 7 : 6;
	    	// At most three characters are read, so "143015.123456" uses "123". A string ending at
	    	// the dot, such as "143015.", leaves millis at 0.
	    	int mlastindex = time.length() >= mstart + 3 ? mstart + 3 : time.length();
	    	if (mstart < mlastindex)
	    		millis = Integer.parseInt(mstart == 7 ? (time.substring(mstart, mlastindex) + "00").substring(0, 3) : time.substring(mstart, mlastindex));
	    }
	    
	    return hours * 10000000+ minutes * 100000 + seconds *1000 + millis ;
	}

	public static String getDICOMDateTime(long datetime)
	{
		return getDICOMDateTime(datetime, 0);
	}
	
	/**
	 * Shifts the date-time by addSeconds through the Calendar, so the change can cross days, then
	 * builds "YYYYMMDDHHMMSS".
	 */
	public static String getDICOMDateTime(long datetime, int addSeconds)
	{
	    Calendar dt = longToCalendar( datetime );
	    dt.add(Calendar.SECOND, addSeconds);
	    String dateStr = getDateString(dt);
	    String timeStr = getTimeHHMMSS(dt);
	    String datetimestr = dateStr + timeStr;
	    int length = datetimestr.length();
	    // Keeps at most 14 characters, the length of an eight-digit date plus six time digits.
	    datetimestr = datetimestr.substring(0, Math.min(length, 14));
	    return datetimestr;
			
	}


	/**
	 * Converts epoch milliseconds to the packed date-time long using the default time zone.
	 */
	public static long convertToRxDateTime( long epochMs )
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(epochMs);
		int time = getTimeInt(cal);
		int date = getDateInt(cal);
		long result = RxTimeTools.dateTimeToLong( date, time );
		return result;
	}

	/**
	 * Logs a sample date string, the current date and time ints, and their localized and HHMM
	 * forms.
	 */
	public static void main(String[] args)
	{
		String str = RxTimeTools.formatDate("20020214");
		RxLogWriter.LOG.debug(str);
		int date = RxTimeTools.getDateInt();
		RxLogWriter.LOG.debug(Integer.valueOf(date));
		RxLogWriter.LOG.debug(RxTimeTools.formatDate(date));
		int time = RxTimeTools.getTimeInt();
		RxLogWriter.LOG.debug(Integer.valueOf(time));
		RxLogWriter.LOG.debug(RxTimeTools.formatTime(time));
	    
	    RxLogWriter.LOG.debug(Integer.valueOf(RxTimeTools.getTimeHHMM()));
	}

}
