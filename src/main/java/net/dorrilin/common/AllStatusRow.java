package net.dorrilin.common;

import android.support.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * The data of an ALL_STATUS row: one status that applies to all organizations.
 */
public class AllStatusRow {
    public String status;
    public String statusDescription;
    /**
     * May be null; check before formatting the start time.
     */
    @Nullable public DateTime statusStartTime;
}
