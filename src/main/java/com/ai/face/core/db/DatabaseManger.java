package com.ai.face.core.db;

import i2.f_2;

public abstract class DatabaseManger extends f_2 {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        public Companion() {
        }

        /**
         * The marker argument is ignored; this only delegates to the no-argument constructor.
         */
        public Companion(tc.f_2 marker) {
            this();
        }
    }

}
