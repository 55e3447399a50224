/*
 * Converts between a seconds count and colon-separated text, one method in each direction.
 */
package com.garrorel.utils;

public class TimerUtils {

    /**
     * Example: 3725 gives hours 1, minutes 2, seconds 5, so "1:02:05". Under an hour, one-digit
     * minutes get a leading space: 65 gives " 1:05".
     */
    public static final String timeToStr(int time) {
        int hours = time / 3600;
        int minutes = (time - hours * 3600) / 60;
        int seconds = time % 60;

        String sHours = "";
        String sMinutes = "";
        String sSeconds = "";

        if (hours != 0) {
            sHours = hours + (minutes<10 ? ":0" : ":");
            sMinutes = Integer.toString(minutes);
        }
        else {
            sMinutes = minutes < 10 ? " " + minutes : Integer.toString(minutes);
        }

        sSeconds = seconds<10 ? ":0" + seconds : ":" + seconds;

        return sHours + sMinutes + sSeconds;
    }

    public static final int strToTime(String duration) {
        if (duration.trim().length() == 0)
            return 0;

        String[] values;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        try {
            values = duration.trim().split(":");
            // A single number is read as minutes, so "5" gives 300; "1:30" gives 90. Only the
            // first three parts are read.
            if (values.length == 1) {
                minutes = Integer.valueOf(values[0]);
            }
            else if (values.length == 2) {
                minutes = Integer.valueOf(values[0]);
                seconds = Integer.valueOf(values[1]);
            }
            else {
                hours = Integer.valueOf(values[0]);
                minutes = Integer.valueOf(values[1]);
                seconds = Integer.valueOf(values[2]);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return hours * 3600 + minutes * 60 + seconds;
    }
}
