package net.dorrilin.common;

/**
 * Values shared across the app.
 */
public final class Constants {
    /** The push project's sender ID (placeholder). */
    public static final String GCM_SENDER_ID = "000000000000";
}
