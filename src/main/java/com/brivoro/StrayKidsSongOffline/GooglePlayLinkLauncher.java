/*
 * Opens the app's store link in whichever store MarketUtils.market names. It turns the one link
 * resource into the form that store needs, and logs each link it hands on.
 */
package com.brivoro.StrayKidsSongOffline;

import android.content.Context;
import android.widget.Toast;

/**
 * GooglePlay - Link Launcher
 */

public class GooglePlayLinkLauncher {
    public void runIntent(Context context) {
        // The application context is used only to read the resource; the caller's context starts
        // the activity, so an Activity needs no new-task flag.
        Context appContext = context.getApplicationContext();

        String link = appContext.getResources().getString(R.string.Googleplay_1598664351_b8a918c8ed_sublink);

        // Amazon store
        if (MarketUtils.isAmazonMarket()) {
            // For example, "details?id=P" gives "android?p=P", which is used in both the store
            // scheme and the web fallback.
            String code = MarketUtils.toAmazonQuery(link);
            // An empty Amazon code cannot form a link, so only a toast is shown.
            if (code.length() > 0) {
                String marketUrl = "amzn://apps/" + code;
                String fallbackUrl = "http://www.amazon.com/gp/mas/dl/" + code;
                MarketUtils.openLink(context, marketUrl, fallbackUrl);
                Analytics.logEvent("Market", marketUrl, null);
            } else {
                // Empty code; show error toast
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }

        // Other store whose link has to be resolved first
        else if (MarketUtils.isOtherMarket()) {
            String uri = MarketUtils.resolveMarketUri(context, link);
            // If resolution fails nothing opens and the user gets no message.
            if (uri != null && !uri.equals("")) {
                MarketUtils.openLink(context, uri, uri);
                // The same URI serves as the fallback, since it already resolved to an installed
                // app.
                Analytics.logEvent("Market", uri, null);
            }
        }

        // Google Play or the rest
        else {
            // The link is appended to the market scheme unchanged; only the web fallback depends
            // on its prefix. "details?" and "developer?" links go under the apps path, "dev?"
            // links go under the apps path over HTTPS, and anything else goes under the store
            // root.
            String uri = "market://" + link;
            String fallback, prefix;
            if (link.startsWith("details?") || link.startsWith("developer?"))
                prefix = "http://play.google.com/store/apps/";
            else if (link.startsWith("dev?"))
                prefix = "https://play.google.com/store/apps/";
            else
                prefix = "http://play.google.com/store/";
            fallback = prefix + link;
            MarketUtils.openLink(context, uri, fallback);
            // The event is logged whether or not any link opened.
            Analytics.logEvent("Market", uri, null);
        }
    }
}
