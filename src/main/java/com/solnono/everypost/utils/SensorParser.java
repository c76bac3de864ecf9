/*
 * Looks up localized sensor labels. Each method compares the exact text the API sends against a
 * fixed list of strings and returns the matching string resource from the given Context, or ""
 * when nothing matches.
 */
package com.solnono.everypost.utils;

import android.content.Context;

import com.solnono.everypost.R;

public class SensorParser {

    /**
     * Matches the whole name exactly through a String switch, so extra spaces or different wording
     * fall through to "". A null name throws NullPointerException, because a switch on a String
     * calls its hashCode.
     */
    public static String getTranslatedName(Context context, String name) {

        // This value is returned unchanged for any name outside the listed cases.
        String name_ = "";

        switch (name) {

            case "加速度":
                // getString resolves the resource against the Context's current configuration, so
                // the text follows the device language.
                name_ = context.getString(R.string.sensor_display_name_accel);
                break;
            case "気温":
                name_ = context.getString(R.string.sensor_display_name_temp);
                break;
            case "角速度":
                name_ = context.getString(R.string.sensor_display_name_gyro);
                break;
            case "照度":
                name_ = context.getString(R.string.sensor_display_name_illum);
                break;
            case "磁力":
                name_ = context.getString(R.string.sensor_display_name_magnet);
                break;
            case "方位":
                name_ = context.getString(R.string.sensor_display_name_direction);
                break;
            case "気圧":
                name_ = context.getString(R.string.sensor_display_name_pressure);
                break;
            case "湿度":
                name_ = context.getString(R.string.sensor_display_name_humid);
                break;
            case "歩数":
                name_ = context.getString(R.string.sensor_display_name_step);
                break;
            case "位置":
                name_ = context.getString(R.string.sensor_display_name_gps);
                break;
            case "近接":
                name_ = context.getString(R.string.sensor_display_name_prox);
                break;
            case "心拍":
                name_ = context.getString(R.string.sensor_display_name_heart);
                break;
            // The match is case- and character-sensitive, so the Latin part of this label must be
            // written exactly as the API sends it.
            case "Wi-Fiリスト":
                name_ = context.getString(R.string.sensor_display_name_wifi);
                break;
            case "広告ID":
                name_ = context.getString(R.string.sensor_display_name_advert_id);
                break;
            // Unknown names are neither logged nor reported; callers only see an empty string.
            default:
                break;

        }

        return name_;

    }

    /**
     * Works like getTranslatedName but keys on the full description sentence, punctuation
     * included. Any change to the server's wording stops the match and yields "".
     */
    public static String getTranslatedDescription(Context context, String description) {

        String descr = "";

        switch(description) {

            // Each case uses the resource with the same suffix as its counterpart in
            // getTranslatedName. Adding a sensor means adding a case to both methods.
            case "加速度センサーを利用した計測ができます。":
                descr = context.getString(R.string.sensor_descr_accel);
                break;
            case "気温センサーを計測します。":
                descr = context.getString(R.string.sensor_descr_temp);
                break;
            case "ジャイロセンサーを利用した計測ができます。":
                descr = context.getString(R.string.sensor_descr_gyro);
                break;
            case "明るさを計測します。":
                descr = context.getString(R.string.sensor_descr_illum);
                break;
            case "磁力を計測します。":
                descr = context.getString(R.string.sensor_descr_magnet);
                break;
            case "方位を計測します。":
                descr = context.getString(R.string.sensor_descr_direction);
                break;
            case "気圧を計測します。":
                descr = context.getString(R.string.sensor_descr_pressure);
                break;
            case "湿度を計測します。":
                descr = context.getString(R.string.sensor_descr_humid);
                break;
            case "歩数を計測します。":
                descr = context.getString(R.string.sensor_descr_step);
                break;
            case "GPSを利用した計測ができます。":
                descr = context.getString(R.string.sensor_descr_gps);
                break;
            case "近接センサーを利用した計測ができます。":
                descr = context.getString(R.string.sensor_descr_prox);
                break;
            case "心拍を計測します。":
                descr = context.getString(R.string.sensor_descr_heart);
                break;
            case "受信できたWi-FiリストとWi-Fiの強さを送ります。":
                descr = context.getString(R.string.sensor_descr_wifi);
                break;
            case "広告IDを取得して送ります。":
                descr = context.getString(R.string.sensor_descr_advert_id);
                break;
            default:
                break;

        }

        // Returns "" rather than the original text when nothing matches, so a caller that wants a
        // fallback must check for the empty string.
        return descr;

    }

}
