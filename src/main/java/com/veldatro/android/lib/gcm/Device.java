/*
 * Collects the device and app attributes that the push server registration needs, and decides
 * whether that registration must be redone. All state lives in static fields. updateInstance runs
 * the private constructor, which fills the fields from Build, the default locale and time zone,
 * the package info and the NousGCM.KEY preferences, then checks registration status. Callers then
 * send the fields through getNameValuePairs and record the server's answer with setIsRegistered,
 * which also snapshots the values that later checks compare against.
 */
package com.veldatro.android.lib.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Device {

    public static final String LOGTAG = "nous.gcm.device";
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final long MILLISECS_PER_HOUR = 60 * 60 * 1000;
    private static final long MILLISECS_PER_MINUTE = 60 * 1000;

    /**
     * Mirrors the REGISTERED preference; the constructor and setIsRegistered refresh it, and
     * checkRegistrationStatus may clear it.
     */
    public static boolean isRegistered;
    public static String bundleVersion;
    public static String localization;
    /**
     * Latest GCM registration id, or "notSetYet" until GCMIntentService.onRegistered stores one;
     * NousGCM.registerDevice compares against that string to decide whether to ask Google for a
     * token.
     */
    public static String deviceToken;
    public static String bundleIdentifier;
    public static String timezone;
    public static String model;
    public static String os;
    public static String osType = "Android";
    /**
     * The first registration id ever stored; later tokens do not overwrite it.
     */
    public static String udid;

    /**
     * Only the constructor's side effects on the static fields matter; the created object is
     * discarded.
     */
    public static void updateInstance(Context applicationContext, String packageName) {
        new Device(applicationContext, packageName);
    }

    private Device(Context applicationContext, String packageName) {
        bundleIdentifier = packageName;
        isRegistered = applicationContext.getSharedPreferences(NousGCM.KEY, 0)
                .getBoolean("REGISTERED", false);

        model = Build.MANUFACTURER + " " + Build.MODEL;
        os = (Build.VERSION.RELEASE);
        // Whole hours of the zone's standard offset, truncated toward zero and ignoring daylight
        // saving: +05:30 gives 19800000 / 3600000 = "5", and -03:30 gives "-3".
        timezone = "" + (TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60); // timezone (UTC/GMT-BASED)
        localization = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        setDeviceToken(applicationContext);

        // Must be set before checkRegistrationStatus, which compares the stored bundleVersion with
        // it; on lookup failure the literal "error" is compared like any other value.
        try {
            bundleVersion = applicationContext.getPackageManager().getPackageInfo(
                    applicationContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            bundleVersion = "error";
        }

        checkRegistrationStatus(applicationContext);

    }

    /**
     * Runs an age check and a change check. Both can only clear the registered flag, never set it,
     * and clearing it makes NousGCM.registerDevice post to the push server again.
     */
    private void checkRegistrationStatus(Context applicationContext) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(NousGCM.KEY, 0);
        Calendar now = Calendar.getInstance();

        // check date of the last server registration
        if (prefs.getInt("year", 0) != 0 && isRegistered) {
            Calendar lastRegistrationDate = Calendar.getInstance();
            int year = prefs.getInt("year", 0);
            int month = prefs.getInt("month", 0);
            int day = prefs.getInt("day", 0);
            // The month is zero-based, as saveCurrentDateToSharedPref stores it. Example: stored 1
            // March at noon and now 31 March 13:00 gives 30 days, so the registration expires.
            lastRegistrationDate.set(year, month, day, 12, 0);

            Log.v(Device.LOGTAG,
                    "Days since last registration at pushserver: " + diffDayPeriods(lastRegistrationDate, now));

            if (diffDayPeriods(lastRegistrationDate, now) >= 30) {
                setIsRegistered(false, applicationContext);
                saveCurrentDateToSharedPref(prefs);
            }
        } else { // no date saved yet
            saveCurrentDateToSharedPref(prefs);
        }

        // check modified device data
        boolean shouldUnregister = false;
        // Reads the committed preference rather than the field, so this block is skipped if the
        // age check just cleared registration.
        if (prefs.getBoolean("REGISTERED", false)) { // only check if we are registered
            // Each stored value is the snapshot written by the last setIsRegistered call; any
            // difference forces re-registration.
            if (!prefs.getString("bundleVersion", "").equals(bundleVersion)) {
                shouldUnregister = true;
            }
            if (!prefs.getString("localization", "").equals(localization)) {
                shouldUnregister = true;
            }
            if (!prefs.getString("timezone", "").equals(timezone)) {
                shouldUnregister = true;
            }
            if (!prefs.getString("os", "").equals(os)) {
                shouldUnregister = true;
            }
            if (shouldUnregister) {
                setIsRegistered(false, applicationContext);
            }
        }
    }

    private void setDeviceToken(Context applicationContext) {
        deviceToken = applicationContext.getSharedPreferences(NousGCM.KEY, 0).getString(
                NousGCM.REGISTRATION_KEY, "notSetYet");
        udid = applicationContext.getSharedPreferences(NousGCM.KEY, 0).getString(NousGCM.DEVICE_UDID,
                "notSetYet");
    }

    /**
     * Builds a new list on every call, so NousGCM.registerNousServices can append category fields
     * without affecting later calls.
     */
    public static List<NameValuePair> getNameValuePairs() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("bundleIdentifier", bundleIdentifier));
        nameValuePairs.add(new BasicNameValuePair("bundleVersion", bundleVersion));
        nameValuePairs.add(new BasicNameValuePair("deviceToken", deviceToken));
        nameValuePairs.add(new BasicNameValuePair("localization", localization));
        nameValuePairs.add(new BasicNameValuePair("udid", udid));
        nameValuePairs.add(new BasicNameValuePair("timezone", timezone));
        nameValuePairs.add(new BasicNameValuePair("model", model));
        nameValuePairs.add(new BasicNameValuePair("os", os));
        nameValuePairs.add(new BasicNameValuePair("osType", osType));

        return nameValuePairs;
    }

    /**
     * Stores the current bundleVersion, localization, timezone and os along with the flag, and
     * checkRegistrationStatus compares against these snapshots. It must therefore run after
     * updateInstance has refreshed the fields.
     */
    public static void setIsRegistered(boolean registered, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NousGCM.KEY, 0).edit();
        editor.putBoolean("REGISTERED", registered);
        editor.putString("bundleVersion", bundleVersion);
        editor.putString("localization", localization);
        editor.putString("timezone", timezone);
        editor.putString("os", os);
        editor.commit();
        isRegistered = registered;
    }

    public static String getString() {
        String isRegistered_;
        if (Device.isRegistered) {
            isRegistered_ = "YES";
        } else {
            isRegistered_ = "NO";
        }
        return "GoogleToken: " + (Device.udid != "notSetYet" ? "YES" : "NO") + "\n\n" + "Model: "
                + Device.model + "\n\n" + "OS: " + Device.osType + " " + Device.os + "\n\n" + "BundleIdentifier: "
                + Device.bundleIdentifier + "\n\n" + "BundleVersion: " + Device.bundleVersion + "\n\n" + "TimeZone: "
                + Device.timezone + "\n\n" + "Localization: " + Device.localization + "\n\n" + "Registration ("
                + NousGCM.BASEURL + "): " + isRegistered_;
    }

    /**
     * Shifts each instant by its zone's offset at that moment so the difference is in local
     * wall-clock time. The result is truncated, so 29 days 23 hours counts as 29.
     */
    private long diffDayPeriods(Calendar date1, Calendar date2) {
        long milis1 = date2.getTimeInMillis() + date2.getTimeZone().getOffset(date2.getTimeInMillis());
        long milis2 = date1.getTimeInMillis() + date1.getTimeZone().getOffset(date1.getTimeInMillis());
        long diff = milis1 - milis2;
        long diffDays = diff / (MILLISECS_PER_DAY);
        return diffDays;
    }

    /**
     * Stores year, zero-based month and day of month; the log adds 1 to the month only for
     * display.
     */
    private void saveCurrentDateToSharedPref(SharedPreferences prefs) {
        Calendar now = Calendar.getInstance();
        Log.v(LOGTAG, "saving date: " + now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "."
                + now.get(Calendar.YEAR));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("year", now.get(Calendar.YEAR));
        editor.putInt("month", now.get(Calendar.MONTH));
        editor.putInt("day", now.get(Calendar.DATE));
        editor.commit();
    }
}
