package com.synonix.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import com.synonix.lib.hardware.SynoNixUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.things.device.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Shared state and helpers of the app: the running activity, the JSON mapper, the design size that
 * text is scaled from, and the bound-value reflection used by EsyEditText.
 */
public class EsyUtils {
    public static final String TAG = "EsyUtils";

    public static Activity app = null;
    public static String packageName = null;
    public static ObjectMapper om = new ObjectMapper();

    public static int designWidth = 0;
    public static int designHeight = 768;
    public static float designDensity = 1.5f;

    /**
     * Starts local storage and the peripheral library, which everything after this relies on.
     */
    public static void init(Activity activity, String packageName, int designWidth, int designHeight, float designDensity) {
        EsyUtils.app = activity;
        EsyUtils.packageName = packageName;
        EsyUtils.designWidth = designWidth;
        EsyUtils.designHeight = designHeight;
        EsyUtils.designDensity = designDensity;
        EsyLocalStorage.init();
        SynoNixUtils.init();
    }

    public static void cleanup() {
        EsyLocalStorage.cleanup();
        SynoNixUtils.cleanup();
    }

    /**
     * The running application, asked of the framework, so it works before init and before an
     * activity has a context of its own.
     */
    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Context changeLang(Context context, String language, String country) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language, country));
        return context.createConfigurationContext(configuration);
    }

    public static PackageInfo getPackageInfo(Activity activity) throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    }

    /**
     * 10017 gives "1.0.17": two digits each for the minor and the patch number.
     */
    public static String versionCode2Str(int versionCode) {
        return (versionCode / 10000) + "." + (versionCode / 100 % 100) + "." + (versionCode % 100);
    }

    /**
     * A tag such as "I:currentAnalysisSettings:sampleFactor" names a static field of the class,
     * then a field of that field's value, and so on; each name is cut at its first '|'.
     */
    private static Object[] fieldByTag(String className, String tag) throws Exception {
        String[] params = tag.split(":");
        Object owner = null;
        Field field = null;
        Class<?> c = Class.forName(className, true, EsyUtils.class.getClassLoader());
        for (int i = 1; i < params.length; i++) {
            if (field != null) {
                owner = field.get(owner);
                c = owner.getClass();
            }
            field = c.getField(params[i].split("\\|")[0]);
        }
        return new Object[]{owner, field};
    }

    public static String getValueTextByReflect(Object lock, String className, String tag) {
        synchronized (lock) {
            try {
                Object[] target = fieldByTag(className, tag);
                return String.valueOf(((Field) target[1]).get(target[0]));
            } catch (Exception e) {
                Log.e(TAG, "Unable to read " + tag, e);
                return "";
            }
        }
    }

    public static void setValueByReflect(Object lock, String className, String tag, String value) {
        synchronized (lock) {
            try {
                Object[] target = fieldByTag(className, tag);
                Field field = (Field) target[1];
                Class<?> type = field.getType();
                if (type == int.class) field.setInt(target[0], Integer.parseInt(value));
                else if (type == long.class) field.setLong(target[0], Long.parseLong(value));
                else if (type == float.class) field.setFloat(target[0], Float.parseFloat(value));
                else field.set(target[0], value);
            } catch (Exception e) {
                Log.e(TAG, "Unable to write " + tag, e);
            }
        }
    }

    /**
     * The first site-local IPv4 address of an interface that is up, else any other address that is
     * not a loopback one, else null.
     */
    public static InetAddress getLocalHostLANAddress() {
        InetAddress candidate = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress()) continue;
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address;
                    if (candidate == null) candidate = address;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return candidate;
    }

    /**
     * Posts the body and returns the reply as text. A plain body is JSON; any other is binary,
     * e.g. made by compress.
     */
    public static String doPost(String url, byte[] body, boolean plain) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", plain ? "application/json" : "application/octet-stream");
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) reply.write(buffer, 0, length);
            is.close();
            return reply.toString("utf-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * GZIP.
     */
    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        gzip.close();
        return bos.toByteArray();
    }

    public static void reboot() {
        DeviceManager.getInstance().reboot();
    }

    /**
     * Asks the system to shut down without its own confirmation.
     */
    public static void powerOff() {
        Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }
}
