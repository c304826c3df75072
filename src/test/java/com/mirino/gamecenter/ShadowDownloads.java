/*
 * Replaces Robolectric's DownloadManager shadow so that queries by id return a MatrixCursor whose
 * status, reason, bytes-so-far and total-size columns are numbers. fail marks a request failed and
 * records its reason in a static map. Queries without ids go to the stock shadow, and reset clears
 * both the reasons and the parent's requests between tests.
 */
package com.mirino.gamecenter;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's DownloadManager, whose rows by id also answer the reason and the byte counts as
 * numbers, as the real one's do.
 */
@Implements(DownloadManager.class)
public class ShadowDownloads extends ShadowDownloadManager {

    /**
     * Static because every shadow instance must see reasons recorded through fail; reset empties
     * it.
     */
    private static final Map<Long, Integer> reasons = new HashMap<>();

    /**
     * Reaches the ShadowRequest behind a stored request, so its status can be changed. It assumes
     * a request with that id exists.
     */
    static ShadowRequest row(DownloadManager manager, long id) {
        return Shadow.extract(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
    }

    static void fail(DownloadManager manager, long id, int reason) {
        row(manager, id).setStatus(DownloadManager.STATUS_FAILED);
        reasons.put(id, reason);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        // A query without ids is answered by the stock shadow unchanged.
        if (ids == null) {
            return super.query(query);
        }
        MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        for (long id : ids) {
            // Ids with no stored request are skipped, so the cursor can have fewer rows than ids
            // asked for.
            if (getRequest(id) != null) {
                ShadowRequest row = Shadow.extract(getRequest(id));
                // Ids never passed to fail report reason 0.
                rows.addRow(new Object[] {id, row.getStatus(), reasons.getOrDefault(id, 0), row.getBytesSoFar(), row.getTotalSize()});
            }
        }
        return rows;
    }

    @Resetter
    public static void reset() {
        reasons.clear();
        ShadowDownloadManager.reset();
    }
}
