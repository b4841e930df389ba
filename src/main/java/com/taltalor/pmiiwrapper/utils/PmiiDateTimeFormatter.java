package com.taltalor.pmiiwrapper.utils;

import java.time.LocalDateTime;
import java.util.Calendar;

/**
 * Parses the compact form yyyyMMddTHHmmss, which has no separators, zone or fraction.
 */
public class PmiiDateTimeFormatter {

    /** 
     * @return null, if input is null, length is not 15 characters or character "T" is not found at index 8
     */
    public static LocalDateTime getDateTimeFromIso(String dateTimeIso) {
        if (dateTimeIso != null) {
            int indexOfT = dateTimeIso.indexOf("T");
            // indexOf finds the first "T", so an earlier "T" fails this check. Non-digit fields
            // throw NumberFormatException, and out-of-range values throw DateTimeException,
            // instead of returning null.
            if (dateTimeIso.length() == 15 && indexOfT == 8) {
                int year = Integer.valueOf(dateTimeIso.substring(0, 4));
                int month = Integer.valueOf(dateTimeIso.substring(4, 6));
                int day = Integer.valueOf(dateTimeIso.substring(6, 8));
                int hour = Integer.valueOf(dateTimeIso.substring(9, 11));
                int minute = Integer.valueOf(dateTimeIso.substring(11, 13));
                int second = Integer.valueOf(dateTimeIso.substring(13, 15));
                return LocalDateTime.of(year, month, day, hour, minute, second);
            }
        }

        return null;
    }

    /** 
     * @return null, if input is null, length is not 15 characters or character "T" is not found at index 8
     */
    public static Calendar getCalendarFromIso(String dateTimeIso) {
        LocalDateTime dateTime = getDateTimeFromIso(dateTimeIso);

        if (dateTime == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one. Milliseconds keep the current clock
        // value, and the default time zone applies.
        calendar.set(dateTime.getYear(), dateTime.getMonth().getValue() - 1, dateTime.getDayOfMonth(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
        return calendar;
    }

    /** 
     * @return null, if input is null, length is not 15 characters or character "T" is not found at index 8
     */
    public static Integer getTimeHhMmSsFromIso(String dateTimeIso) {
        if (dateTimeIso != null) {
            int indexOfT = dateTimeIso.indexOf("T");
            if (dateTimeIso.length() == 15 && indexOfT == 8) {
                // Leading zeros are lost: a time of 09:30:05 yields 93005.
                return Integer.valueOf(dateTimeIso.substring(9, 15));
            }
        }

        return null;
    }

    /** 
     * @return null, if input is null, length is not 15 characters or character "T" is not found at index 8
     */
    public static Integer getDateYyyyMmDdFromIso(String dateTimeIso) {
        if (dateTimeIso != null) {
            int indexOfT = dateTimeIso.indexOf("T");
            if (dateTimeIso.length() == 15 && indexOfT == 8) {
                return Integer.valueOf(dateTimeIso.substring(0, 8));
            }
        }

        return null;
    }
}
