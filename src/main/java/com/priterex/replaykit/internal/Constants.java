/*
 * Error code strings the library hands to its listeners, for example as the message for a denied
 * screen capture prompt.
 */
package com.priterex.replaykit.internal;

public class Constants {

    public class ErrorCodes {
        public static final String API_UNAVAILABLE = "API_UNAVAILABLE";
        /**
         * The value differs from the constant's name, and listeners receive the value.
         */
        public static final String SCREEN_RECORDING_PERMISSION_DENIED = "SCREEN_RECORDING_PERMISSION_UNAVAILABLE";
        public static final String MICROPHONE_PERMISSION_DENIED = "MICROPHONE_PERMISSION_UNAVAILABLE";
        public static final String STORAGE_PERMISSION_DENIED = "STORAGE_PERMISSION_UNAVAILABLE";
        public static final String PREVIEW_UNAVAILABLE = "PREVIEW_UNAVAILABLE";
        public static final String UNKNOWN = "UNKNOWN";
        public static final String START_RECORDING_FAILED = "START_RECORDING_FAILED";
    }
}
