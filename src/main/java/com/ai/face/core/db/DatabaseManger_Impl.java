package com.ai.face.core.db;

import i2.e_2;

import java.util.HashMap;

public final class DatabaseManger_Impl extends DatabaseManger {

    @Override
    public e_2 c() {
        // Builds a new object on each call that names both tables, with two empty maps sized 0.
        return new e_2(this, new HashMap<>(0), new HashMap<>(0), "emb_face_tb", "analysis_face_tb");
    }

}
