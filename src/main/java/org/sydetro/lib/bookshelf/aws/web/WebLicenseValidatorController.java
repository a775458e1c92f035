/*
 * Checks the device's license locally and through a web call. validateDevice records the first
 * access date in a shared-data store and shows the invalid-license message once more than 15 days
 * have passed. It also shows the message once the current time passes a fixed calendar date.
 * daysBetween counts days by stepping a calendar copy forward. validateDeviceAsync asks the
 * license/isValid endpoint on a low-priority thread and shows the same message unless the answer
 * is a success with valid set to true.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.sydetro.lib.LBHelper;
import org.sydetro.lib.sharedData.SharedDataInterface;
import org.sydetro.lib.util.aws.JSONUtils;

public class WebLicenseValidatorController extends WebServiceController
{
    private static final String TAG = "WebService.License";

    private static final int    g_num_days_license  = 15;
    private static final String G_FIRST_ACCESS_KEY  = "DEVICE_FIRST_ACCESS";

    private static SharedDataInterface g_licenseFileInterface   = new SharedDataInterface();
    private static final String K_PATH_VALIDATE_LICENSE     = "license/isValid";

    static {
        // Runs once at class load, so the store is ready before any read or write.
        g_licenseFileInterface.init(null, ".lv");
    }


    private static long daysBetween (Calendar startDate, Calendar endDate)
    {
        // 16 is one more than g_num_days_license, so a current date earlier than the stored first
        // access counts as expired.
        long daysBetween = (long)16;
        if( !endDate.before(startDate) )
        {
            Calendar date = (Calendar)startDate.clone();
            daysBetween = 0;
            // Counting steps until the copy is no longer before endDate rounds any partial day up:
            // from day 1 at 10:00 to day 2 at 09:00 gives 1, and to day 2 at 11:00 gives 2.
            while (date.before(endDate)) {
                date.add(Calendar.DAY_OF_MONTH, 1);
                daysBetween++;
            }
        }
        return daysBetween;
    }


    public static void validateDevice(String p_deviceId)
    {
        // check dates

        String v_firstAccessStr = g_licenseFileInterface.getStringForKey(G_FIRST_ACCESS_KEY, null);
        // A missing or empty value means first use: today's date is stored and the day-limit check
        // is skipped this time.
        if( v_firstAccessStr == null || v_firstAccessStr.isEmpty() )
        {
            // no first access date. store current date as the first one.
            Calendar v_currentDate = GregorianCalendar.getInstance();

            DateFormat v_dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            v_dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
            String    v_firstAccessDate   = v_dateFormat.format(v_currentDate.getTime());
            g_licenseFileInterface.setStringForKey(G_FIRST_ACCESS_KEY, v_firstAccessDate);

        }
        else
        {
            // check for current date
            SimpleDateFormat v_dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try
            {
                Date   v_firstAccessDate   = v_dateFormat.parse(v_firstAccessStr);
                Calendar v_firstAccess = GregorianCalendar.getInstance();
                v_firstAccess.setTime(v_firstAccessDate);

                Calendar v_currentDate = GregorianCalendar.getInstance();


                // For example, a first access stored on day 1 and a check at noon on day 16 gives
                // 16, which is above 15, so the message is shown and the end-date check is never
                // reached.
                if ( daysBetween(v_firstAccess, v_currentDate) > g_num_days_license )
                {
                    LBHelper.showInvalidLicense();

                    return;
                }
            }
            catch (ParseException e)
            {
                // An unparsable stored date is only printed; the day limit is skipped, but the
                // end-date check below still runs.
                e.printStackTrace();
            }
        }

        Calendar v_currentDate = GregorianCalendar.getInstance();

        Calendar v_endDate = (Calendar)v_currentDate.clone();
        // Year, month and day are set on a copy of now, so the time of day still comes from the
        // current time.
        v_endDate.set(2014, 8, 30);

        if( v_currentDate.after(v_endDate) )
        {
            LBHelper.showInvalidLicense();
        }
    }

    private static void validateDeviceAsync(final String p_deviceId)
    {
        // Runs the network call off the calling thread, with both the Android process priority and
        // the Java thread priority lowered.
        Thread v_task = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                try
                {
                    Map<String, String> v_parameters = new HashMap<>();
                    v_parameters.put("deviceId", p_deviceId);

                    String v_response = get(K_PATH_VALIDATE_LICENSE, v_parameters, null);
                    JSONObject v_json = new JSONObject(v_response);

                    if (JSONUtils.getSuccess(v_json)) {
                        String v_content = JSONUtils.extractContentFromResponse(v_json);
                        JSONObject v_licenseJSON = new JSONObject(v_content);
                        // "valid" is read as a string and parsed, so any value other than a
                        // case-insensitive "true" counts as invalid; a missing key throws into the
                        // catch below.
                        boolean v_isValid = Boolean.parseBoolean(v_licenseJSON.getString("valid"));

                        if( !v_isValid )
                        {
                            // Show message
                            LBHelper.showInvalidLicense();
                        }
                    } else {
                        LBHelper.showInvalidLicense();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to execute validate version service.", e);
                    // Network, parsing and missing-field errors are all treated as an invalid
                    // license.
                    LBHelper.showInvalidLicense();
                }
            }
        });
        v_task.setPriority(Thread.MIN_PRIORITY);
        v_task.start();
    }



}
