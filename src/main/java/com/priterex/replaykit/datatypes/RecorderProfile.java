/*
 * Chooses video settings for a screen recording from the device's camcorder profiles.
 * getRecorderProfile walks allProfiles from highest to lowest quality, falls back to QUALITY_LOW
 * and then to fixed defaults, turns the profile's frame size to match the screen's orientation,
 * and uses the screen's raw size when it fits. The bit rate comes from getPreferredBitRate, which
 * picks a point inside a per-quality range from bitRateMapping and never goes above the profile's
 * own rate.
 */
package com.priterex.replaykit.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.util.Log;
import android.util.Range;

import com.priterex.replaykit.utils.Helper;

import java.util.HashMap;
import java.util.Map;

public class RecorderProfile {
    /**
     * Lowest and highest video bit rate for each camcorder quality, looked up by the chosen
     * profile's quality.
     */
    private static final Map<Integer, Range<Integer>> bitRateMapping = new HashMap<>();
    /**
     * Search order for getRecorderProfile: the first match wins, so the highest quality must come
     * first.
     */
    public static final int[] allProfiles = new int[]{CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P};
    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;
    public int profileQuality;

    static {
        bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<Integer>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<Integer>(1500000, 4000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<Integer>(1200000, 1500000));
        bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<Integer>(400000, 1000000));
    }

    /**
     * Never returns null: if no profile can be read, it uses the screen size, 4,000,000 bit rate
     * and 30 fps. bitRateFactor goes to getPreferredBitRate, where a negative value keeps the
     * profile's own bit rate.
     */
    public static RecorderProfile getRecorderProfile(Context context, int preferredQuality, float bitRateFactor) {
        CamcorderProfile profile = null;

        try {
            // Get the right camcorder profile based on priority
            for (int quality : allProfiles) {
                // Tries 1080P, then 720P, then 480P, skipping any above the preferred quality or
                // missing on the device (get throws for those), and keeps the first profile
                // returned. If nothing matches or get throws, profile stays null and the default
                // branch below applies.
                if (quality <= preferredQuality && CamcorderProfile.hasProfile(quality)) {
                    profile = CamcorderProfile.get(quality);
                    if (profile != null) {
                        break;
                    }
                }
            }

            if (profile == null) {
                // Reached when preferredQuality is below every entry of allProfiles or none of
                // them is present.
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the default branch below still builds a
            // profile.
            Log.e("RecorderProfile", "Error fetching Camcorder profile : " + e.getMessage());
        }

        // Set it
        RecorderProfile recorderProfile = new RecorderProfile();
        Point size = Helper.getRawScreenSize(context);
        boolean isLandscape = Helper.isLandscape(context);

        if (profile != null) {
            Log.d("RecorderProfile", "Bit rate : " + profile.audioBitRate + " Sample Rate : " + profile.audioSampleRate + " Channels : " + profile.audioChannels);

            // Set width and height based on landscape and portrait.
            int width = isLandscape ? profile.videoFrameWidth : profile.videoFrameHeight;
            // Example: a 1280x720 profile on a portrait screen gives width 720 and height 1280.
            int height = isLandscape ? profile.videoFrameHeight : profile.videoFrameWidth;

            // Use the screen size when the profile can hold it, otherwise the profile size
            if (width >= size.x && height >= size.y) {
                recorderProfile.width = size.x;
                recorderProfile.height = size.y;
            } else {
                // Both sides must fit for the screen size to be used; a 720x1280 size on a
                // 1080x2400 screen fails on width, so 720x1280 is kept.
                recorderProfile.width = width;
                recorderProfile.height = height;
            }

            recorderProfile.videoBitRate = getPreferredBitRate(profile.quality, profile.videoBitRate, bitRateFactor);
            recorderProfile.videoFrameRate = profile.videoFrameRate;
            recorderProfile.profileQuality = profile.quality;
        } else {
            Log.e("RecorderProfile", "Didn't find any camcorder profiles. Setting default settings");
            recorderProfile.width = size.x;
            recorderProfile.height = size.y;
            recorderProfile.videoBitRate = 4000000;
            recorderProfile.videoFrameRate = 30;
            recorderProfile.profileQuality = -1; // indicates - default profile
        }

        return recorderProfile;
    }

    /**
     * Interpolates between the range ends by factor, then caps the result at defaultBitRate.
     * Example: 720P with factor 0.5 gives 1,500,000 + 2,500,000 × 0.5 = 2,750,000; if the
     * profile's rate is 2,000,000, the result is 2,000,000. A factor above 1 can go past the
     * range's upper end, but the cap still applies. A negative factor or a quality missing from
     * bitRateMapping returns defaultBitRate unchanged.
     */
    private static int getPreferredBitRate(int recommendedQuality, int defaultBitRate, float factor) {
        if (factor < 0) {
            return defaultBitRate;
        }
        Range<Integer> range = bitRateMapping.get(recommendedQuality);
        if (range == null) {
            return defaultBitRate;
        }

        // The cast to int drops any fractional part.
        int preferredBitRate = (int) ((range.getLower()) + (range.getUpper() - range.getLower()) * factor);
        // Return the min value
        return Math.min(preferredBitRate, defaultBitRate);
    }

    @Override
    public String toString() {
        return ("Width : " + width + " Height : " + height + " Bitrate : " + videoBitRate + " FrameRate : " + videoFrameRate);
    }
}
