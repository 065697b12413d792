/*
 * Concrete Room database that sets up change tracking for its two tables.
 */
package com.ai.face.core.db;

import androidx.room.InvalidationTracker;

import java.util.HashMap;

public final class DatabaseManger_Impl extends DatabaseManger {

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // The two table names are watched for changes, and the shadow-table and view maps are
        // empty.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "emb_face_tb", "analysis_face_tb");
    }

}
