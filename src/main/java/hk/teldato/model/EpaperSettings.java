/*
 * Holds application-wide state and helpers as static members. The state covers the publication,
 * issue, section, page list and page index currently being read, plus login cookies, two counters
 * and the detected device type. The helpers cover configuration URLs kept in default shared
 * preferences, the download folder layout, network checks and screen-size arithmetic. init must
 * run with an activity before buildDeviceQuery is used, because the query reads the device type
 * that getDeviceType caches. setCurrentIssue also zeroes both counters when the publication
 * changes, and pingPublication is the only method that starts its own thread.
 */
package hk.teldato.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import cc.on.epaper.DataSourceBinder;
import cc.on.epaper.MyApplication;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class EpaperSettings {
    public static boolean debugMode;
    public static boolean offline;
    
    public static String adControlUrl = "http://www.news.example/xml/mobile/ad_control.xml?";
    public static String newPriceUrl = "http://www.news.example/mem/newprice_info.html";
    public static String buyInfoUrl = "http://www.news.example/mem/buyinfo.html";
    public static String loginUrl = "http://www.news.example/cgi-bin/mem/login.cgi";
    
    /**
     * The reading position shared across screens, set and read through the paired accessors below.
     */
    private static Edition currentIssue;
    private static Section currentSection;
    private static Publication currentPublication;
    private static List<Page> currentPages;
    private static int currentIndex;
    private static List<Cookie> cookies;
    private static DataSourceBinder mainActivity;
    /**
     * Package-visible counters that setCurrentIssue zeroes whenever the publication code changes.
     */
    static int primaryCounter;
    static int secondaryCounter;
    
    /**
     * Screen diagonal in inches above which getDeviceType reports a tablet.
     */
    public static double tabletThreshold = 6.5;
    private static boolean tabletMode;
    /**
     * Stays empty until getDeviceType measures the screen; that empty value is what makes the
     * measurement run only once.
     */
    private static String deviceType = "";
    private static double screenDiagonal;
    private static String[] phoneModels = {"SM-N900", "SM-N910"};
    /**
     * Models whose name starts with one of these are reported as phones, whatever their diagonal.
     */
    private static String[] largeScreenModels = {"SM-N9500"};
    /**
     * storageDir and externalStorage are rewritten together by getStorageDir.
     */
    private static File storageDir = null;
    private static boolean externalStorage = false;
    
    public static boolean ready;
    public static boolean expired;
    public static boolean loaded;
    
    private static boolean isLargeScreenModel() {
        for (String model : largeScreenModels) {
            if (Build.MODEL.startsWith(model)) {
                return true;
            }
        }
        return false;
    }
    
    public static void setCookies(List<Cookie> mCookies) {
        cookies = mCookies;
    }

    /**
     * Returns the stored cookies unless any one of them has expired by now. In that case the whole
     * list is dropped, and null is returned here and on later calls until setCookies runs again.
     */
    public static List<Cookie> getCookies() {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.isExpired(new Date())) {
                    cookies = null;
                    break;
                }
            }
        }
        return cookies;
    }

    public static void setTabletMode(boolean mTabletMode) {
        tabletMode = mTabletMode;
    }

    public static boolean isTabletMode() {
        return tabletMode;
    }

    public static void setCurrentPages(List<Page> pages) {
        currentPages = pages;
    }

    public static List<Page> getCurrentPages() {
        return currentPages;
    }

    public static void setCurrentPublication(Publication publication) {
        currentPublication = publication;
    }

    public static Publication getCurrentPublication() {
        return currentPublication;
    }

    public static void setCurrentIssue(Edition issue) {
        // Counters survive a switch to another issue with the same publication code. They are
        // zeroed when the new or old issue is null or the codes differ. A non-null current issue
        // must have a non-null code.
        if ((issue == null || currentIssue == null || !currentIssue.code.equals(issue.code))) {
            primaryCounter = 0;
            secondaryCounter = 0;
        }
        
        currentIssue = issue;
    }

    public static Edition getCurrentIssue() {
        return currentIssue;
    }

    public static void setCurrentSection(Section section) {
        currentSection = section;
    }

    public static Section getCurrentSection() {
        return currentSection;
    }

    /**
     * Scans pub.issues in order and returns the first one whose date equals date ignoring case, or
     * null when none matches.
     */
    public static Edition findIssueByDate(Publication pub, String date) {
        List<Edition> issues = pub.issues;
        Edition issue = null;
        for (int i = 0; i < issues.size(); i++) {
            Edition temp = issues.get(i);
            if (temp.date.equalsIgnoreCase(date)) {
                issue = temp;
                break;
            }
        }
        return issue;
    }

    public static void setMainActivity(DataSourceBinder activity) {
        mainActivity = activity;
    }

    public static DataSourceBinder getMainActivity() {
        return mainActivity;
    }

    public static boolean isEnabled() {
        return true;
    }
    
    /**
     * Measures once and then caches. Width and height in pixels divided by the x and y dpi give
     * inches, and the diagonal follows from Pythagoras. For 1080 by 1920 pixels at 440 dpi on both
     * axes, that is about 2.45 and 4.36 inches, a diagonal near 5.0, so the result is phone. Later
     * calls return the cached value and ignore the activity.
     */
    public static String getDeviceType(Activity activity) {
        if (deviceType.equals("")) {
            DisplayMetrics dm = new DisplayMetrics(); 
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
            double x = Math.pow(dm.widthPixels/dm.xdpi,2); 
            double y = Math.pow(dm.heightPixels/dm.ydpi,2); 
            double diagonal = Math.sqrt(x+y);
            if (diagonal > tabletThreshold ) deviceType = "tab"; else deviceType = "phone";
            if (isLargeScreenModel()) {
                deviceType = "phone";
            }
            screenDiagonal = diagonal;
        }
        return deviceType;
    }

    /**
     * isTablet is true only once getDeviceType has stored tab; before that the phone values are
     * used. Types 3 and 4 add an image type parameter and any other type adds none, so on a tablet
     * type 3 yields &device=androidtablet&appsId=loginVersion&type=smallsrc.
     */
    public static String buildDeviceQuery(int queryType) {
        boolean isTablet = deviceType == "tab";
        String query = "&device=" + (isTablet ? "androidtablet" : "androidphone");
        query += "&appsId=loginVersion";

        if (queryType == 3) query += "&type=" + (isTablet ? "smallsrc" : "phonesmallsrc");
        if (queryType == 4) query += "&type=bigsrc";
        return query;
    }

    /**
     * Sends a fire-and-forget GET to the ad control URL on a new thread, and is skipped entirely
     * when no network is connected. A null publication pings pub=main. Connect and read each time
     * out after 5000 ms, and redirects are not followed. The response is discarded and failures
     * are only printed.
     */
    public static void pingPublication(final String publication) {
        if (!isNetworkAvailable()) return;
        new Thread() {
           @Override
           public void run() {
               Looper.prepare();
               String linkUrl = adControlUrl;
               if (publication == null) {
                   linkUrl += "pub=main" + buildDeviceQuery(1);
               } else {
                   linkUrl += "pub=" + publication + buildDeviceQuery(2);
               }
                HttpClient httpClient = new DefaultHttpClient();
                HttpParams params = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                HttpUriRequest request = new HttpGet(linkUrl);
                HttpClientParams.setRedirecting(request.getParams(), false);
                 
                try {
                    httpClient.execute(request);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                httpClient.getConnectionManager().shutdown();
                // Quit first, so the loop only runs what is queued and the thread ends.
                Looper.myLooper().quit();
                Looper.loop();
           }
        }.start();
    }

    /**
     * Reads the device type from the launching activity once, before anything builds a device
     * query.
     */
    public static void init(Activity activity) {
        getDeviceType(activity);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static void incrementPrimaryCounter() {
        primaryCounter += 1;
    }

    public static void incrementSecondaryCounter() {
        secondaryCounter += 1;
    }
    
    public static void resetPrimaryCounter() {
        primaryCounter = 0;
    }

    public static void resetSecondaryCounter() {
        secondaryCounter = 0;
    }
    
    public static int getPrimaryCounter() {
        return primaryCounter;
    }

    public static int getSecondaryCounter() {
        return secondaryCounter;
    }

    /**
     * Negative indexes are ignored and leave the previous index in place.
     */
    public static void setCurrentIndex(int idx) {
        if (idx < 0) return;
        currentIndex = idx;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }
    
    public static void setPubConfigUrl(String value) {
        savePreference("onccPubConfigUrl", value);
    }

    /**
     * Returns the saved URL with a fresh timestamp appended, or null if none was ever saved.
     */
    public static String getPubConfigUrl() {
        return appendTimestamp(loadPreference("onccPubConfigUrl"));
    }

    public static void setAppConfigUrl(String value) {
        savePreference("onccAppConfigUrl", value);
    }
    
    public static String getAppsCountUrlFormat() {
        return loadPreference("onccAppsCountUrlFormat");
    }

    public static void setAppsCountUrlFormat(String value) {
        savePreference("onccAppsCountUrlFormat", value);
    }
    
    public static String getAppConfigUrl() {
        return appendTimestamp(loadPreference("onccAppConfigUrl"));
    }
    
    /**
     * Appends the current time in milliseconds as a bare query value, using & when the URL already
     * has a query and ? otherwise. A URL ending in ?a=1 becomes ?a=1&<millis>, and one without a
     * query gets ?<millis>. A null URL stays null.
     */
    public static String appendTimestamp(String url) {
        if (url == null) return null;
        url += url.contains("?") ? "&" : "?";
        return url + new Date().getTime();
    }
    
    /**
     * Writes with commit, which saves synchronously and returns whether the write succeeded.
     */
    private static Boolean savePreference(String key, String value) {
        Context context = MyApplication.getAppContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString(key, value);
        return editor.commit();
    }
    
    /**
     * Returns null for a key that was never saved.
     */
    private static String loadPreference(String key) {
        Context context = MyApplication.getAppContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = pref.getString(key, null);
        return value;
    }
    
    /**
     * Expects a yyyyMMdd string and returns the single character for its weekday, Sunday through
     * Saturday. Null, or fewer than eight characters, gives null. Non-digit year or day parts make
     * parseInt throw NumberFormatException.
     */
    public static String getChineseWeekday(String date) {
        String weekdayString = null;
        
        if (date == null) return weekdayString;
        if (date.length() < 8) return weekdayString;
        
        int year = Integer.parseInt(date.substring(0, 4));
        String monthStr = date.substring(4, 6);
        int day = Integer.parseInt(date.substring(6, 8));
        
        int month = 0;
        if (monthStr.equalsIgnoreCase("01")) {
            month = Calendar.JANUARY;
        } else if (monthStr.equalsIgnoreCase("02")) {
            month = Calendar.FEBRUARY;
        } else if (monthStr.equalsIgnoreCase("03")) {
            month = Calendar.MARCH;
        } else if (monthStr.equalsIgnoreCase("04")) {
            month = Calendar.APRIL;
        } else if (monthStr.equalsIgnoreCase("05")) {
            month = Calendar.MAY;
        } else if (monthStr.equalsIgnoreCase("06")) {
            month = Calendar.JUNE;
        } else if (monthStr.equalsIgnoreCase("07")) {
            month = Calendar.JULY;
        } else if (monthStr.equalsIgnoreCase("08")) {
            month = Calendar.AUGUST;
        } else if (monthStr.equalsIgnoreCase("09")) {
            month = Calendar.SEPTEMBER;
        } else if (monthStr.equalsIgnoreCase("10")) {
            month = Calendar.OCTOBER;
        } else if (monthStr.equalsIgnoreCase("11")) {
            month = Calendar.NOVEMBER;
        } else {
            month = Calendar.DECEMBER;
        }
        
        Calendar cal = Calendar.getInstance();
        // Only the date is set; the time of day stays at the current time, which does not affect
        // the weekday.
        cal.set(year, month, day);
        
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                weekdayString = "日";
                break;
                
            case Calendar.MONDAY:
                weekdayString = "一";
                break;
                
            case Calendar.TUESDAY:
                weekdayString = "二";
                break;
                
            case Calendar.WEDNESDAY:
                weekdayString = "三";
                break;
                
            case Calendar.THURSDAY:
                weekdayString = "四";
                break;
                
            case Calendar.FRIDAY:
                weekdayString = "五";
                break;
                
            case Calendar.SATURDAY:
                weekdayString = "六";
                break;
        }
        
        return weekdayString;
     }
    
    /**
     * Queries the app's external files folder on every call and falls back to internal storage
     * when it is unavailable, recording which one was chosen in externalStorage.
     */
    public static File getStorageDir() {
        storageDir = MyApplication.getAppContext().getExternalFilesDir(null);
        if (storageDir == null) {
            storageDir = MyApplication.getAppContext().getFilesDir();
            externalStorage = false;
        } else {
            externalStorage = true;
        }
        return storageDir;
    }
    
    /**
     * Folders nest as storage/download/code/date/id through this method and the two below, each
     * adding one level to the previous one.
     */
    public static File getDownloadDir(String code) {
        File dir = new File(getStorageDir(), "download");
        dir = new File(dir, code);
        return dir;
    }
    
    public static File getPublicationDir(String code, String date) {
        return new File(getDownloadDir(code), date);
    }

    public static File getPageFile(String code, String date, String id) {
        return new File(getPublicationDir(code, date), id);
    }

    /**
     * Gives the same download/code/date/id path as getPageFile, but relative and without the
     * storage root.
     */
    public static String buildDownloadPath(String code, String date, String id) {
        return "download/" + code + "/" + date + "/" + id;
    }
    
    
    /**
     * Resolves the storage folder only if it has never been resolved, so the flag reflects the
     * most recent getStorageDir call.
     */
    public static boolean isExternalStorage() {
        if (storageDir == null) {
            getStorageDir();
        }
        return externalStorage;
    }
    
    /**
     * Counts only Wi-Fi and mobile connections. Any other network type, or a missing connectivity
     * service, reports false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
                return true; // Network is available
            }
        }
        return false;
    }
    
    /**
     * Scales by the screen's measured vertical dpi rather than its density bucket, then rounds to
     * the nearest pixel: at 320 ydpi, 48 dp is 48 × 2 = 96 px.
     */
    public static int dpToPx(int dp) {
        float ydpi = MyApplication.getAppContext().getResources().getDisplayMetrics().ydpi;
        float px = dp * (ydpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) (px + 0.5f);
    }
    
    public static boolean isPhoneLayout(Activity activity) {
        return getDeviceType(activity).equalsIgnoreCase("phone");
    }
    
    /**
     * Takes 9% of screen height on phones and 4% on tablets, clamped to between 48 and 80 dp. On a
     * 1920-pixel-high phone at 320 ydpi, 9% is 172, which is above the 160-pixel maximum, so 160
     * is returned.
     */
    public static int getMenuBarHeight(Activity activity) {
        int minHeight = EpaperSettings.dpToPx(48);
        int maxHeight = EpaperSettings.dpToPx(80);
        int menuBarHeight = isPhoneLayout(activity) ? (int) (getScreenHeight(activity) * 0.09f) : (int) (getScreenHeight(activity) * 0.04f);
        if (menuBarHeight < minHeight) menuBarHeight = minHeight;
        if (menuBarHeight > maxHeight) menuBarHeight = maxHeight;
        return menuBarHeight;
    }
    
    public static int getDefaultMode() {
        return 0;
    }
    
    /**
     * Defaults to 3 when no duration has been saved.
     */
    public static long getMenuDuration() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        long duration = pref.getLong("menuduration", 3);
        return duration;
    }
    
    public static void setMenuDuration(long duration) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        Editor editor = pref.edit();
        editor.putLong("menuduration", duration);
        Boolean success = editor.commit();
    }
    
}
