/*
 * Reads the store settings from the manifest meta-data on every call, with no caching. The two
 * is-checks go through MivorioApplication.appContext, so it must be set first; the URL helpers
 * take the caller's context.
 */
package com.mivorio.dev598876.app709455;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Opens the app's page in the store this build is for. The store is a build setting: the
 * manifest's application meta-data "market" ("amazon", "alternate", or absent for Google Play),
 * and "alternate_market_url", the alternate store's page URL to which the package name is added.
 */
public class MarketLinks {
    public static boolean isAmazonMarket() {
        // An exact, case-sensitive match; an absent value gives null and so false.
        return "amazon".equals(getSetting(MivorioApplication.appContext, "market"));
    }

    public static boolean isAlternateMarket() {
        return "alternate".equals(getSetting(MivorioApplication.appContext, "market"));
    }

    // The package named by the id parameter of a "details?" sublink, or "" when it names none.
    public static String extractPackageName(String sublink) {
        // The sublink must not be null. Example: "details?hl=en&id=a.b" gives "a.b"; the first id
        // wins, "details?id=" gives "", and a sublink with anything before "details?" gives "".
        if (sublink.startsWith("details?")) {
            for (String param : sublink.substring("details?".length()).split("&")) {
                if (param.startsWith("id="))
                    return param.substring("id=".length());
            }
        }
        return "";
    }

    // The alternate store's URL for the sublink's package, or "" when the build names no such
    // store or the sublink no package.
    public static String getAlternateMarketUrl(Context context, String sublink) {
        String url = getSetting(context, "alternate_market_url");
        String pkg = extractPackageName(sublink);
        // Example: a setting "S" and sublink "details?id=a.b" give "Sa.b"; the package is appended
        // as is, so the setting must end where a package name belongs.
        if (url == null || url.length() == 0 || pkg.length() == 0)
            return "";
        return url + pkg;
    }

    // Opens the store app's URL, else the web URL, else tells the user neither can be opened.
    public static void openMarketLink(Context context, String marketUrl, String webUrl) {
        // Started rather than looked up first: from Android 11 on, the package manager sees
        // another app's activity only when the manifest declares it under <queries>.
        try {
            // Uri.parse does not validate, so a malformed store URL only fails here when no
            // activity handles it, and the web URL is tried next.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither URL has a handler; any other exception from
                // startActivity propagates to the caller.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static String getSetting(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // Bundle.getString yields null for a missing key or for a value that isn't a string.
            return metaData != null ? metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers treat this null the same as an unset value.
            return null;
        }
    }
}
