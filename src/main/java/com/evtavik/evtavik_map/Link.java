package com.evtavik.evtavik_map;

import java.util.ArrayList;

/**
 * A shared track link. begda and endda are in seconds. The lists are swapped whole when the link
 * is fetched again; POINTSLINK stays null until the first fetch.
 */
public class Link {
    String name;
    long secret;
    long begda;
    long endda;
    boolean infinity;
    ArrayList<Point> POINTSLINK;
    ArrayList<Photo> PHOTOSLINK = new ArrayList<Photo>();
    ArrayList<Msg> MSGSLINK = new ArrayList<Msg>();
    float stat_Rasst; // m
    float stat_MaxSpeed; // km/h
    float stat_AvgSpeed; // km/h
    long stat_startTime; // ms
    long stat_endTime; // ms

    Link(String _name, long _secret, long _begda, long _endda, boolean _infinity) {
        name = _name;
        secret = _secret;
        begda = _begda;
        endda = _endda;
        infinity = _infinity;
    }
}
