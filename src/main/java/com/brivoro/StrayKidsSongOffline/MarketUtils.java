/*
 * Keeps the target store in a static field that the store checks read, builds store-specific
 * queries, and opens a link with a web fallback. Opening goes through startActivity and treats
 * ActivityNotFoundException as having no handler, so a toast appears only when both tries fail.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store this build of the app is for, and opening a link in it.
 */
final class MarketUtils {
    enum Market {
        GOOGLE_PLAY,
        AMAZON,
        OTHER
    }

    /**
     * The store this build of the app is for.
     */
    static Market market = Market.GOOGLE_PLAY;

    private MarketUtils() {
    }

    static boolean isAmazonMarket() {
        return market == Market.AMAZON;
    }

    static boolean isOtherMarket() {
        return market == Market.OTHER;
    }

    /**
     * The Amazon Appstore query for a Google Play link: "details?id=P" gives "android?p=P", a
     * search or a developer name gives "android?s=...". Empty where the link has no Amazon form.
     */
    static String toAmazonQuery(String link) {
        // Prefixes are tried in order and the first with a non-empty value wins:
        // "details?id=P&hl=x" gives "android?p=P", while "search?q=" with nothing after it gives
        // "".
        final String[] prefixes = { "details?id=", "search?q=", "developer?id=" };
        for (String prefix : prefixes) {
            if (link.startsWith(prefix)) {
                // Only the part before the first '&' is kept, so further parameters are dropped.
                final String value = link.substring(prefix.length()).split("&")[0];
                if (value.length() > 0) {
                    return (prefix.startsWith("details") ? "android?p=" : "android?s=") + value;
                }
            }
        }
        return "";
    }

    /**
     * The market:// URI of the link when an installed app opens it, else null.
     */
    static String resolveMarketUri(Context context, String link) {
        final String uri = "market://" + link;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // resolveActivity gives null when no installed activity handles the intent; nothing is
        // started here.
        return (intent.resolveActivity(context.getPackageManager()) != null) ? uri : null;
    }

    /**
     * Opens the URI, or the fallback URL where no app handles it; where neither opens, a toast
     * says so.
     */
    static void openLink(Context context, String uri, String fallbackUrl) {
        if (!view(context, uri) && !view(context, fallbackUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A context that is not an Activity has no task to join, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to start the activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
