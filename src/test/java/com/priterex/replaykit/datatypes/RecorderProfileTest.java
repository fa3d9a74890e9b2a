/*
 * Checks how RecorderProfile.getRecorderProfile picks a camcorder profile and sets the recording's
 * size and bit rate, under Robolectric with a shadow that throws for a missing quality, as devices
 * do. Each test registers profiles through GameHost, calls the get helper with a preferred quality
 * and a bit rate factor, and reads quality, size, bit rate and frame rate from the result.
 */
package com.priterex.replaykit.datatypes;

import static org.junit.Assert.assertEquals;

import android.media.CamcorderProfile;

import org.robolectric.RuntimeEnvironment;

import com.priterex.replaykit.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = RecorderProfileTest.DeviceCamcorderProfile.class)
public class RecorderProfileTest {
    private static final int P720 = CamcorderProfile.QUALITY_720P;

    /**
     * As on a device, asking for a quality that the camera lacks throws.
     */
    @Implements(CamcorderProfile.class)
    public static class DeviceCamcorderProfile extends ShadowCamcorderProfile {
        @Implementation
        protected static CamcorderProfile get(int cameraId, int quality) {
            // This throw is what moves a request for 480P, which has no profile, on to the low
            // profile in the first test.
            if (!hasProfile(cameraId, quality)) {
                throw new RuntimeException("Error retrieving camcorder profile params");
            }
            return ShadowCamcorderProfile.get(cameraId, quality);
        }
    }

    private RecorderProfile get(int preferredQuality, float bitRateFactor) {
        return RecorderProfile.getRecorderProfile(RuntimeEnvironment.getApplication(), preferredQuality, bitRateFactor);
    }

    @Test
    public void takesTheBestProfileNotAboveThePreferredQuality() {
        GameHost.addCameraProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080, 10000000);
        GameHost.addCameraProfile(P720, 1280, 720, 5000000);
        GameHost.addCameraProfile(CamcorderProfile.QUALITY_LOW, 320, 240, 500000);

        assertEquals(CamcorderProfile.QUALITY_1080P, get(CamcorderProfile.QUALITY_1080P, 0).profileQuality);
        assertEquals(P720, get(P720, 0).profileQuality);
        // No 480P, which throws, then the low profile, which is the last resort.
        assertEquals(CamcorderProfile.QUALITY_LOW, get(CamcorderProfile.QUALITY_480P, 0).profileQuality);
    }

    @Test
    public void screenSizeWhenTheProfileHoldsItElseTheProfileSizeInTheScreensOrientation() {
        GameHost.addCameraProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080, 10000000);
        GameHost.addCameraProfile(P720, 1280, 720, 5000000);

        // The 1080P profile holds the 720 by 1280 screen, so the screen's own size is kept.
        RecorderProfile fits = get(CamcorderProfile.QUALITY_1080P, 0);
        assertEquals(720, fits.width);
        assertEquals(1280, fits.height);

        // At xxhdpi the screen is 1080 by 1920, more than 720P holds, so the profile's 1280 by 720
        // is used, turned to portrait.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xxhdpi");
        RecorderProfile portrait = get(P720, 0);
        assertEquals(720, portrait.width);
        assertEquals(1280, portrait.height);

        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xxhdpi");
        RecorderProfile landscape = get(P720, 0);
        assertEquals(1280, landscape.width);
        assertEquals(720, landscape.height);
    }

    @Test
    public void bitRateFactorPicksInTheQualitysRangeCappedByTheProfile() {
        GameHost.addCameraProfile(P720, 1280, 720, 5000000);
        // For 720P the factor spans 1,500,000 to 4,000,000, so 0.5 gives 1,500,000 + 0.5 ×
        // 2,500,000 = 2,750,000.
        assertEquals(1500000, get(P720, 0).videoBitRate);
        assertEquals(2750000, get(P720, 0.5f).videoBitRate);
        assertEquals(4000000, get(P720, 1).videoBitRate);
        // A negative factor keeps the profile's own rate.
        assertEquals(5000000, get(P720, -1).videoBitRate);

        // With the profile at 2,000,000, the 2,750,000 that 0.5 picks is capped to the profile's
        // rate.
        GameHost.addCameraProfile(P720, 1280, 720, 2000000);
        assertEquals(2000000, get(P720, 0.5f).videoBitRate);
    }

    @Test
    public void defaultsWithoutAnyProfile() {
        // With no profile, every get throws and the defaults come out: quality -1, the 720 by 1280
        // xhdpi screen, 4,000,000 bits per second and 30 frames per second.
        RecorderProfile profile = get(P720, 0.5f);
        assertEquals(-1, profile.profileQuality);
        assertEquals(720, profile.width);
        assertEquals(1280, profile.height);
        assertEquals(4000000, profile.videoBitRate);
        assertEquals(30, profile.videoFrameRate);
    }
}
