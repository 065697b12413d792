/*
 * Abstract Room database base class with one shared static Companion instance, built through the
 * marker-taking constructor.
 */
package com.ai.face.core.db;

import androidx.room.RoomDatabase;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class DatabaseManger extends RoomDatabase {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        public Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the no-argument one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
