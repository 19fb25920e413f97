/*
 * Checks which store link goToAppStore opens for a given package name, APP_CHANNEL meta or
 * installed store version. Each call to open builds a fresh StoreActivity under the chosen name,
 * hands it to SDKWrapper and returns goToAppStore's result: 0 when a store was launched, and 1 in
 * the OPPO case with no store installed. The launched intent is then read back from the activity's
 * shadow.
 */
package com.dramerio.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;
import com.cocos.service.SDKWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppStoreUtilsTest {
    /** An app build whose package name the test chooses, since the links depend on it. */
    public static class StoreActivity extends CocosActivity {
        /**
         * Static because Robolectric constructs the activity; open sets it before each build.
         */
        static String packageName;

        @Override
        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * The application's package manager, so packages installed through it are seen by the code
     * under test.
     */
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    private StoreActivity activity;

    private int open(String packageName) {
        StoreActivity.packageName = packageName;
        activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        SDKWrapper.shared().init(activity);
        return AppStoreUtils.goToAppStore("");
    }

    private String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The pinned store package, printed as "null" when the intent is not pinned, followed by
        // the link.
        return intent.getPackage() + " " + intent.getData();
    }

    /**
     * Adds a package with an empty meta bundle, for APP_CHANNEL, and a version code, for the
     * store-version checks.
     */
    private PackageInfo install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.setLongVersionCode(versionCode);
        packages.installPackage(info);
        return info;
    }

    @Test
    public void defaultLinkIsTheDetailsPageAndXiaomiIsPinnedToItsMarket() {
        assertEquals(0, open("com.dramerio.game"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("null market://details?id=com.dramerio.game", intent.getPackage() + " " + intent.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        assertEquals(0, open("com.dramerio.game.mi"));
        // The .mi package gets the same details link, pinned to Xiaomi's market.
        assertEquals("com.xiaomi.market market://details?id=com.dramerio.game.mi", started());
    }

    @Test
    public void vivoByPackageOrChannelOpensItsCommentLink() {
        assertEquals(0, open("com.dramerio.game.vivo"));
        assertEquals("com.bbk.appstore market://details?id=com.dramerio.game.vivo&th_name=need_comment", started());

        // With APP_CHANNEL set to "vivo" on the installed game package, a name without the .vivo
        // suffix gets the same comment link.
        install("com.dramerio.game", 1).applicationInfo.metaData.putString("APP_CHANNEL", "vivo");
        assertEquals(0, open("com.dramerio.game"));
        assertEquals("com.bbk.appstore market://details?id=com.dramerio.game&th_name=need_comment", started());
    }

    @Test
    public void honorOpensItsCommentLinkOnlyOnARecentStoreElseDetailsElseTheGenericIntent() {
        install("com.hihonor.appmarket", 160036301L);
        assertEquals(0, open("com.dramerio.game.honor"));
        assertEquals("com.hihonor.appmarket market://comment?id=com.dramerio.game.honor", started());

        // One version lower, at 160036300, the Honor store gets only the details link, so the
        // comment link needs at least 160036301.
        install("com.hihonor.appmarket", 160036300L);
        assertEquals(0, open("com.dramerio.game.honor"));
        assertEquals("com.hihonor.appmarket market://details?id=com.dramerio.game.honor", started());

        // Without a store that handles it, the pinned launch fails and the generic intent follows.
        packages.deletePackage("com.hihonor.appmarket");
        // Makes Robolectric throw when a started intent resolves to no activity; only the unpinned
        // details intent is given a resolver, so the pinned launch fails and the fallback
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri details = Uri.parse("market://details?id=com.dramerio.game.honor");
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, details), new ResolveInfo());
        assertEquals(0, open("com.dramerio.game.honor"));
        assertEquals("null " + details, started());
    }

    @Test
    public void oppoOpensItsCommentLinkInTheFirstRecentStore() {
        String link = "oaps://mk/developer/comment?pkg=com.dramerio.nearme.gamecenter";
        // With neither OPPO store installed, nothing launches and the result is 1.
        assertEquals(1, open("com.dramerio.nearme.gamecenter"));

        install("com.oppo.market", 84000);
        assertEquals(0, open("com.dramerio.nearme.gamecenter"));
        assertEquals("com.oppo.market " + link, started());

        // Once com.heytap.market is also present at the same version it wins, so it is checked
        // before com.oppo.market.
        install("com.heytap.market", 84000);
        assertEquals(0, open("com.dramerio.nearme.gamecenter"));
        assertEquals("com.heytap.market " + link, started());
    }
}
