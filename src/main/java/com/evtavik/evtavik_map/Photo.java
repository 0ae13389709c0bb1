/*
 * Holds one photo's coordinates, time and file name exactly as passed to the constructor.
 */
package com.evtavik.evtavik_map;

public class Photo {
    float lon;
    float lat;
    long time;
    String filename;

    Photo(float _lon, float _lat, long _time, String _filename) {
        lon = _lon;
        lat = _lat;
        time = _time;
        filename = _filename;
    }
}
