/*
 * Serializable reply of the location lookup, holding status, msg and a result with a formatted
 * address, its address parts and a lon/lat point. Every nested class is Serializable too, as Java
 * serialization of the outer object requires.
 */
package com.edu.common.model.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class ResultMapLocationInfoBean implements Serializable {


    public ResultDTO result;
    public String status;
    public String msg;

    @Keep
    public static class ResultDTO implements Serializable {

        public String formatted_address;
        public AddressComponentDTO addressComponent;
        public LocationDTO location;

        @Keep
        public static class AddressComponentDTO implements Serializable {

            public String road;
            public String nation;
            public String county;
            public String county_code;
            public String city;
            public String city_code;
            public String address;
            public String province;
            public String province_code;

            public String address_position;
            public String poi_position;

            /**
             * Primitive ints, so a missing distance reads as 0 rather than null.
             */
            public int poi_distance;

            public int address_distance;

            public int road_distance;
            public String poi;


        }

        @Keep
        public static class LocationDTO implements Serializable {

            /**
             * Longitude and latitude as doubles; absent values read as 0.0.
             */
            public double lon;

            public double lat;
        }
    }


}
