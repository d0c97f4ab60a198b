package com.synonix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.synonix.lib.hardware.SynoNixUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * App-wide state and helpers of the library: the running activity, the design screen the Esy*
 * widgets scale from, the shared ObjectMapper, HTTP, reflection binding and the platform's reboot
 * and power-off.
 */
public class EsyUtils {
    /**
     * Set by init. reboot, powerOff and EsyWifiUtils.addNetWork use it, so they need init first.
     */
    public static Activity app;
    public static String packageName;
    public static int designWidth;
    public static int designHeight;
    public static float designDensity;
    public static ObjectMapper om = new ObjectMapper();

    /**
     * Starts what the activity uses right after: local storage, the board and the Wi-Fi watch.
     */
    public static void init(Activity activity, String packageName, int designWidth, int designHeight, float designDensity) {
        app = activity;
        EsyUtils.packageName = packageName;
        EsyUtils.designWidth = designWidth;
        EsyUtils.designHeight = designHeight;
        EsyUtils.designDensity = designDensity;
        // Storage and the board start before the Wi-Fi receiver is registered; cleanup undoes them
        // in reverse order.
        EsyLocalStorage.init();
        SynoNixUtils.init();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        app.registerReceiver(EsyWifiUtils.receiver, filter);
    }

    public static void cleanup() {
        // unregisterReceiver throws when the receiver is not registered, e.g. cleanup without init
        // or called twice. It is caught so the board and storage are still cleaned up.
        try {
            app.unregisterReceiver(EsyWifiUtils.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SynoNixUtils.cleanup();
        EsyLocalStorage.cleanup();
    }

    public static PackageInfo getPackageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static SimpleDateFormat getDateFormat(String pattern, String timeZoneId) {
        // Each call builds a new instance, as SimpleDateFormat is not thread-safe. An unknown zone
        // id falls back to GMT.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format;
    }

    /**
     * Two decimal digits each for minor and patch, e.g. 10102 gives "1.1.2".
     */
    public static String versionCode2Str(int versionCode) {
        // The major part has no upper limit, e.g. 120304 gives "12.3.4".
        return (versionCode / 10000) + "." + (versionCode / 100 % 100) + "." + (versionCode % 100);
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, site-local ones first.
     */
    public static InetAddress getLocalHostLANAddress() {
        // Holds the first IPv4 address that is not site-local, as a fallback. The result is null
        // when nothing fits or the lookup throws.
        InetAddress candidate = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!(address instanceof Inet4Address)) {
                        continue;
                    }
                    if (address.isSiteLocalAddress()) {
                        return address;
                    }
                    if (candidate == null) {
                        candidate = address;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return candidate;
    }

    public static byte[] compress(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // close() writes the gzip trailer, so it must come before toByteArray; otherwise the
        // output is truncated.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * Posts JSON and returns the response text. A body that is not plain is gzip-compressed JSON
     * (see compress) and is sent with that content encoding.
     */
    public static String doPost(String url, byte[] body, boolean plain) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each limit is 5 seconds; a timeout reaches the caller as an exception.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!plain) {
                // This only labels the body; the caller must pass bytes already gzip-compressed.
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
            // getInputStream throws on a status of 400 or above, so an error response reaches the
            // caller as an exception, not as text.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                response.write(buffer, 0, length);
            }
            is.close();
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return response.toString("utf-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The tag is "TYPE:field[:field...]": the first field is static in the named class, each next
     * one belongs to the object before. A segment's text after "|" is not part of the path.
     */
    public static String getValueTextByReflect(Object lock, String className, String tag) {
        // The caller's lock serializes access to these fields among callers that share it. Any
        // failure gives "".
        synchronized (lock) {
            try {
                Object[] target = resolve(className, tag);
                // When the path has one field, target[0] is null, which Field.get accepts for a
                // static field.
                return String.valueOf(((Field) target[1]).get(target[0]));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * TYPE I sets an int, F a float and S a String.
     */
    public static void setValueByReflect(Object lock, String className, String tag, String text) {
        synchronized (lock) {
            try {
                Object[] target = resolve(className, tag);
                String type = tag.split(":")[0];
                Object value = type.compareTo("I") == 0 ? Integer.valueOf(text.trim())
                        : type.compareTo("F") == 0 ? Float.valueOf(text.trim()) : text;
                ((Field) target[1]).set(target[0], value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: "I:config:speed|mm/s" reads the static config of className, then returns {that
     * object, its field speed}. getField finds only public fields, inherited ones included.
     */
    private static Object[] resolve(String className, String tag) throws Exception {
        String[] path = tag.split(":");
        Object owner = null;
        Field field = Class.forName(className).getField(path[1].split("\\|")[0]);
        for (int i = 2; i < path.length; i++) {
            // A null object along the path throws at getClass(); callers catch it.
            owner = field.get(owner);
            // Looks up the next field on the object's runtime class, not on the field's declared
            // type.
            field = owner.getClass().getField(path[i].split("\\|")[0]);
        }
        return new Object[]{owner, field};
    }

    /**
     * A null reason asks for a plain reboot. It needs the platform's REBOOT permission.
     */
    public static void reboot() {
        ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).reboot(null);
    }

    /**
     * Asks the platform to shut down without its own confirmation; the app has asked already.
     */
    public static void powerOff() {
        Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }
}
