/*
 * Robolectric tests that GooglePlayLinkLauncher.runIntent opens the right store link for the store
 * chosen in the static MarketUtils.market. For Google Play it opens the market link, logs the
 * link, and falls back to the Play web page when no app takes the market link. For other stores it
 * opens the market link only where an app resolves it. For Amazon it opens an amzn link, or shows
 * a toast when the link has no Amazon form.
 */
package com.brivoro.StrayKidsSongOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * Expected data strings are compared exactly, so the package id here must match the app's
     * store link resource.
     */
    private static final String MARKET_LINK = "market://details?id=com.brivoro.StrayKidsSongOffline";

    @After
    public void tearDown() {
        // The tests change the static store setting, so it is reset here; otherwise later tests
        // would start with OTHER or AMAZON.
        MarketUtils.market = MarketUtils.Market.GOOGLE_PLAY;
    }

    @Test
    public void googlePlayOpensTheAppsMarketLinkAndLogsIt() {
        new GooglePlayLinkLauncher().runIntent(Host.app());
        // This takes the oldest recorded started intent off the shadow's queue, and gives null
        // when nothing was started.
        final Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MARKET_LINK, started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // ShadowLog keeps Log output, so the first entry under tag "Analytics" must name the link.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains(MARKET_LINK));
    }

    @Test
    public void withoutAMarketAppTheStoresWebPageOpens() {
        final String page = "http://play.google.com/store/apps/details?id=com.brivoro.StrayKidsSongOffline";
        installAppThatViews(page);
        // With this set, startActivity throws ActivityNotFoundException for intents no activity
        // resolves. The market link fails and only the web page registered above can open.
        shadowOf(Host.app()).checkActivities(true);

        new GooglePlayLinkLauncher().runIntent(Host.app());
        assertEquals(page, shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void anotherStoreOpensTheMarketLinkOnlyWhereAnAppHandlesIt() {
        MarketUtils.market = MarketUtils.Market.OTHER;
        new GooglePlayLinkLauncher().runIntent(Host.app());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // Activity checking is off here, so the earlier null shows that the launcher itself
        // skipped the unresolved link.
        installAppThatViews(MARKET_LINK);
        new GooglePlayLinkLauncher().runIntent(Host.app());
        assertEquals(MARKET_LINK, shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }

    /**
     * This registers a made-up activity that resolves ACTION_VIEW for this exact URI.
     */
    private static void installAppThatViews(String uri) {
        final ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "viewer";
        app.activityInfo.name = "Viewer";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), app);
    }

    @Test
    public void amazonOpensItsAppStoreOrSaysThatItCannot() {
        MarketUtils.market = MarketUtils.Market.AMAZON;
        new GooglePlayLinkLauncher().runIntent(Host.app());
        assertEquals("amzn://apps/android?p=com.brivoro.StrayKidsSongOffline",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());

        //  a build whose link is a developer id, which has no Amazon form
        final Resources base = Host.app().getResources();
        // Only the sublink string is replaced, by a developer id. Every other id reads the real
        // resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return (id == R.string.Googleplay_1598664351_b8a918c8ed_sublink) ? "dev?id=1234" : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself so the replaced resources are seen.
        // Started activities still reach Host.app(), whose shadow is checked below.
        final Context context = new ContextWrapper(Host.app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        new GooglePlayLinkLauncher().runIntent(context);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(Host.app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
