/*
 * Holds one recorded fix (position, time, row id, altitude and speed); getGeoPoint turns it into a
 * GeoPoint, passing latitude first as GeoPoint expects.
 */
package com.evtavik.evtavik_map;

import org.osmdroid.util.GeoPoint;

public class Point {
    float lon;
    float lat;
    long time;
    long idrow;
    float alt;
    float speed;
    Point(float _lon, float _lat, long _time, long _idrow, float _alt, float _speed) {
        lon = _lon;
        lat = _lat;
        time = _time;
        idrow = _idrow;
        alt = _alt;
        speed = _speed;
    }
    GeoPoint getGeoPoint() {
        return new GeoPoint(lat, lon);
    }
}
