package com.solnono.everypost.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

/**
 * Builds chart data from per-day post counts. Results are kept in static fields, so each call
 * replaces the previous chart and the getters return whatever the last parse produced.
 */
public class PostCountParser {

    static int[] values;
    static int maxPostADay;
    static String[] xText;
    static String[] yText;

    public static void parse(LinkedHashMap<String, Integer> postMap) {

        int postMapSize = postMap.size();

        // Keys arrive as "yyyy MM/dd" in UTC. Labels are shown as "MM/dd" in UTC too, so each
        // label shows its key's day in any device zone.
        SimpleDateFormat sdf_orig = new SimpleDateFormat("yyyy MM/dd");
        sdf_orig.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf_label = new SimpleDateFormat("MM/dd");
        sdf_label.setTimeZone(TimeZone.getTimeZone("UTC"));


        Date[] sortedDates = new Date[postMapSize];

        // Parse the UTC date keys and add into sortedDates
        for (int i = 0; i < postMapSize; i++) {

            try {
                // Keys are taken in the map's insertion order. A key that fails to parse leaves
                // its slot null.
                sortedDates[i] = sdf_orig.parse((String) postMap.keySet().toArray()[i]);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // Sort the dates in ascending order
        for (int i = 0; i < postMapSize; i++) {

            for (int j = 0; j < postMapSize; j++) {

                // Bubble sort with n passes. The j+1 check stops the last comparison from stepping
                // past the end.
                if (j+1 < postMapSize && sortedDates[j].after(sortedDates[j+1])) {

                    Date tmp = sortedDates[j];
                    sortedDates[j] = sortedDates[j+1];
                    sortedDates[j+1] = tmp;

                }

            }

        }

        String[] dates = new String[postMapSize];
        values = new int[postMapSize];

        // Store sorted dates to be displayed as their UTC days
        for(int i = 0; i < postMapSize; i++) {

            Date tmp = sortedDates[i];
            dates[i] = sdf_label.format(tmp);
            // The count is looked up by formatting the date back into a key. This finds it only if
            // the stored key uses the same zero-padded form, e.g. month 01 rather than 1.
            values[i] = postMap.get(sdf_orig.format(tmp));

        }

        // End sorting and time conversion

        maxPostADay = 0;

        // Find the max posts in a day
        for(int i = 0; i < postMapSize; i++) {
            if(values[i] > maxPostADay)
                maxPostADay = values[i];
        }

        // Create the yText labels
        yText = new String[6];
        yText[0] = "0";

        // Round up the max value to nearest number which is a multiple of 5
        if(maxPostADay == 0)
            maxPostADay = 5;

        // A maximum of 0 becomes 5 so the axis is never flat, and other values round up to a
        // multiple of 5. For example, a maximum of 12 becomes 15, giving labels 0, 3, 6, 9, 12,
        // 15.
        while(maxPostADay % 5 > 0) {
            maxPostADay++;
        }

        // Step between the y axis labels
        double div5y = maxPostADay / 5.0;

        // Set the labels for the y axis
        for(int i = 1; i < 6; i++)
            yText[i] = String.valueOf((int)Math.ceil(i * div5y));

        // Up to 10 values every x label is shown
        // Otherwise only every n-th label is kept and the rest are blanked
        xText = dates.clone();

        // Index 0 is always kept. With 13 dates, div5x is 3 and indices 0, 3, 6, 9, 12 keep their
        // labels. With 25 dates, div10 is 3 and every third label is kept. Ten or fewer dates keep
        // all labels.
        if(xText.length > 10 && xText.length < 20) {

            // Keep about 5 labels

            int div5x = (int) Math.ceil(xText.length / 5f);

            int i, x = 1;
            for (i = 1; i < xText.length; i++)
                if (i == x * div5x)
                    x++;
                else
                    xText[i] = "";


        } else if (xText.length >= 20) {

            // Keep about 10 labels

            int div10 = (int) Math.ceil(xText.length / 10f);

            int i, x = 1;
            for (i = 1; i < xText.length; i++)
                if (i == x * div10)
                    x++;
                else
                    xText[i] = "";

        }

    }

    /**
     * These getters return the stored arrays themselves, not copies.
     */
    public static int[] getValues() {
        return values;
    }

    public static int getMaxPostADay() {
        return maxPostADay;
    }

    public static String[] getxText() {
        return xText;
    }

    public static String[] getyText() { return yText; }
}
