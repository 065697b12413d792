/*
 * Mirrors a face liveness-check response: an error code and message, a log id, a cached flag and a
 * timestamp at the top, plus a result with an overall liveness score and a list of detected faces.
 * Each face has a location box, a probability, a liveness map score and roll, pitch and yaw
 * angles. The types only hold fields and compute nothing.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class BaiduLive {

    public long log_id;
    public ResultDTO result;
    public String error_msg;
    public int cached;
    public int error_code;
    public int timestamp;

    @Keep
    public static class ResultDTO {

        public ThresholdsDTO thresholds;
        /**
         * The list may hold several faces, and nothing here chooses among them.
         */
        public List<FaceListDTO> face_list;
        public double face_liveness;

        /**
         * It declares no fields, so it keeps no threshold values.
         */
        @Keep
        public static class ThresholdsDTO {
        }

        @Keep
        public static class FaceListDTO {

            public String face_token;
            public LocationDTO location;
            public int face_probability;
            public LivenessDTO liveness;
            public AngleDTO angle;

            @Keep
            public static class LocationDTO {

                public double top;
                public int rotation;
                public double left;
                public int width;
                public int height;
            }

            @Keep
            public static class LivenessDTO {

                public double livemapscore;
            }

            @Keep
            public static class AngleDTO {

                public double roll;
                public double pitch;
                public double yaw;
            }
        }
    }
}
