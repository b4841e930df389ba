package obrera.tools;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dates are ints of the form yyyymmdd; for example, 20201203 is 2020*10000 + 12*100 + 3.
 */
public class TimeTools
{

// The index of the value in the array
public static final int IDX_DYEAR = 0;

public static final int IDX_DMONTH = 1;

public static final int IDX_DDAY = 2;

public static final int HOUR_SCALE = 10000000;

public static final int MINUTE_SCALE = 100000;

public static final int SECOND_SCALE = 1000;

private static final int YEAR_SCALE = 10_000;

private static final int MONTH_SCALE = 100;

private TimeTools()
{}

/**
 * Returns the date difference src-des in days; the absolute value unless negative results are allowed.
 * 
 * @param src
 *            date in the format returned by getDateInt()
 * @param des
 *            date in the format returned by getDateInt()
 * @param allowNegative
 *            whether a negative difference may be returned
 * @return date difference in days
 */
public static int getDateDiff(int src, int des, boolean allowNegative)
{
// The number of the day, from src date
int src_years = src / TimeTools.YEAR_SCALE;
// For 20201203 this gives years 2020, months 12 and dates 3.
int src_months = (src - (src_years * TimeTools.YEAR_SCALE)) / TimeTools.MONTH_SCALE;
int src_dates = src - (src_years * TimeTools.YEAR_SCALE) - (src_months * TimeTools.MONTH_SCALE);

// The number of the day, from des date
int des_years = des / TimeTools.YEAR_SCALE;
int des_months = (des - (des_years * TimeTools.YEAR_SCALE)) / TimeTools.MONTH_SCALE;
int des_dates = des - (des_years * TimeTools.YEAR_SCALE) - (des_months * TimeTools.MONTH_SCALE);

// Get the ms difference of the two days, by using Calendar instance
Calendar source = Calendar.getInstance();
Calendar target = Calendar.getInstance();

// clear() drops the time of day, so both calendars sit at midnight and the difference is in whole
// days.
source.clear();
target.clear();

// Calendar months are zero-based, hence the -1.
source.set(src_years, src_months - 1, src_dates);
target.set(des_years, des_months - 1, des_dates);

long s = source.getTimeInMillis();
long d = target.getTimeInMillis();

// With allowNegative the result is src minus des, negative when src is earlier. Otherwise it is
// the absolute difference.
if (allowNegative || s > d)
{
s = s - d;
}
else
{
s = d - s;
}
final long MILISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
long days = s / MILISECONDS_PER_DAY;
return (int) days;
}

/**
 * Returns the current date
 * 
 * @return int yyyymmdd
 */
public static int getDateInt()
{
return getDateInt(Calendar.getInstance());
}

/**
 * Returns the date of given calendar
 * 
 * @param rightNow
 *            the Calendar to be parsed to int
 * @return int yyyymmdd
 */
public static int getDateInt(Calendar rightNow)
{
// Calendar.MONTH is zero-based, so 1 is added.
return (rightNow.get(Calendar.YEAR) * TimeTools.YEAR_SCALE) + ((rightNow.get(Calendar.MONTH) + 1) * TimeTools.MONTH_SCALE) + rightNow.get(Calendar.DATE);
}

/**
 * Returns the date of given year, month and date
 * 
 * @param year
 *            the year as int
 * @param month
 *            the month as int
 * @param date
 *            the date as int
 * @return int yyyymmdd
 */
public static int getDateInt(int year, int month, int date)
{
// Here month is 1-based, unlike in Calendar.
return (year * TimeTools.YEAR_SCALE) + (month * TimeTools.MONTH_SCALE) + date;
}

/**
 * Output follows the default locale's short date style.
 */
private static DateFormat m_DateInstance = DateFormat.getDateInstance(DateFormat.SHORT);

public static String formatDate(int date)
{
int year = date / YEAR_SCALE;
date = date - year * YEAR_SCALE;
int month = date / MONTH_SCALE;
int day = date - month * MONTH_SCALE;
// GregorianCalendar expects a zero-based month.
month = month - 1;
GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0, 0);
Date d = gc.getTime();

return m_DateInstance.format(d);
}
}
