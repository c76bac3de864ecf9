/*
 * Maps an English time-unit token (full, plural, shortened or one-letter form) to its localized
 * string resource. It returns "?" when no Context is given, and "" when the unit is null or not
 * recognized.
 */
package com.solnono.everypost.common.utils;

import android.content.Context;

import com.solnono.everypost.R;

public class TimeUnitUtils {
    public static String convertToForeignTimeUnit(Context mContext, String eng_time_unit){
        String used;

        // Without a Context no resource can be looked up, so a visible "?" placeholder is returned
        // instead.
        if(mContext==null){
            used="?";
        }else{
            // Starts empty so that a null unit, or one that matches no case, comes back as ""
            // rather than null.
            used="";
            if(eng_time_unit!=null){
                // A String switch matches with equals, so it is case-sensitive: "m" selects
                // minutes while "M" selects months, and "Hours" or "MIN" fall to default.
                switch (eng_time_unit){
                    case "second":
                        used=mContext.getString(R.string.time_unit_second);
                        break;
                    case "seconds":
                        used=mContext.getString(R.string.time_unit_seconds);
                        break;
                    case "sec":
                        used=mContext.getString(R.string.time_unit_seconds_shortened);
                        break;
                    case "s":
                        used=mContext.getString(R.string.time_unit_seconds_short);
                        break;
                    case "minute":
                        used=mContext.getString(R.string.time_unit_minute);
                        break;
                    case "minutes":
                        used=mContext.getString(R.string.time_unit_minutes);
                        break;
                    case "min":
                        used=mContext.getString(R.string.time_unit_minutes_shortened);
                        break;
                    case "m":
                        used=mContext.getString(R.string.time_unit_minutes_short);
                        break;
                    case "hour":
                        used=mContext.getString(R.string.time_unit_hour);
                        break;
                    case "hours":
                        used=mContext.getString(R.string.time_unit_hours);
                        break;
                    case "h":
                        used=mContext.getString(R.string.time_unit_hours_short);
                        break;
                    case "day":
                        used=mContext.getString(R.string.time_unit_day);
                        break;
                    case "days":
                        used=mContext.getString(R.string.time_unit_days);
                        break;
                    case "d":
                        used=mContext.getString(R.string.time_unit_days_short);
                        break;
                    case "month":
                        used=mContext.getString(R.string.time_unit_month);
                        break;
                    case "months":
                        used=mContext.getString(R.string.time_unit_months);
                        break;
                    case "M":
                        used=mContext.getString(R.string.time_unit_months_short);
                        break;
                    // Units with no case here, such as "week" or "year", leave the result as "".
                    default:
                        break;
                }
            }
        }

        return used;
    }
}
