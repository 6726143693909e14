package com.symelor.justhack.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.symelor.justhack.BuildConfig;
import com.symelor.justhack.R;

/**
 * Device and app facts sent with every request, and the API server's address.
 */
public class AppUtils {
    private final Context context;

    public AppUtils(Context context) {
        this.context = context;
    }

    public String getDeviceUniqueID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPlatform() {
        return "android";
    }

    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public String getInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /**
     * The server base (the stored "server_url" setting, else R.string.server_url) plus path.
     */
    public static String getApiUrl(Context context, String path) {
        String base = context.getSharedPreferences("server_settings", Context.MODE_PRIVATE).getString("server_url", null);
        if (base == null || base.isEmpty()) {
            base = context.getString(R.string.server_url);
        }
        return base + path;
    }
}
