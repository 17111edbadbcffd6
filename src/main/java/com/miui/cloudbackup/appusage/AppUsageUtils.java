package com.miui.cloudbackup.appusage;

import java.util.Calendar;
import java.util.Random;

/**
 * Alarm times for the nightly work (backup and app-usage upload): a random moment between 0:00 and
 * 6:00, so that devices do not all call the server at once.
 */
public class AppUsageUtils {
    private static final int WINDOW_START_HOUR = 0;
    private static final long WINDOW_LENGTH = 6 * 60 * 60 * 1000L;
    private static final Random sRandom = new Random();

    /**
     * A time in the window of the next day.
     */
    public static long getUploadTime() {
        return getUploadTimeForSeveralDaysLater(System.currentTimeMillis(), 1);
    }

    /**
     * A time in the window of the day that lies the given number of days after fromMillis.
     */
    public static long getUploadTimeForSeveralDaysLater(long fromMillis, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fromMillis);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, WINDOW_START_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() + (long) (sRandom.nextDouble() * WINDOW_LENGTH);
    }
}
