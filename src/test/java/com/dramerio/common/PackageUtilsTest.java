/*
 * Reads facts through PackageUtils from the test build's manifest and package info.
 */
package com.dramerio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dramerio.GameScript;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {
    @Rule public final GameScript script = new GameScript();

    @Test
    public void factsComeFromTheManifest() {
        assertEquals("com.dramerio.game.huawei", PackageUtils.getPackageName());
        assertEquals("1.0.0", PackageUtils.getVersionName());
        // The Huawei position map is kept as JSON text, with one ID per key.
        assertEquals("{\"reward\":\"r1000001\",\"interstitial\":\"i1000001\",\"banner\":\"b1000001\"}",
            PackageUtils.getManifestMeta("huawei_ad_pos_map"));
        // A missing meta key gives an empty string rather than null.
        assertEquals("", PackageUtils.getManifestMeta("APP_CHANNEL"));

        shadowOf(script.activity.getPackageManager()).getInternalMutablePackageInfo("com.dramerio.game.huawei")
            .applicationInfo.metaData.putString("APP_CHANNEL", " \"vivo\" ");
        assertEquals("vivo", PackageUtils.getManifestMeta("APP_CHANNEL"));
    }

    @Test
    public void moveToBackgroundMovesTheTaskBack() {
        PackageUtils.moveToBackground();
        // The looper is run before checking; the task moves back while the activity is not
        // finished.
        GameScript.idle();
        assertTrue(shadowOf(script.activity).isTaskMovedToBack());
        assertFalse(script.activity.isFinishing());
    }
}
