/*
 * Holds one message with its sender, position and text; the constructor stores time times 1000,
 * the millisecond unit Date uses.
 */
package com.evtavik.evtavik_map;

public class Msg {
    long id;
    long userid;
    float lat;
    float lon;
    String msg;
    String login;
    long time;
    Msg(long _id, long _userid, float _lat, float _lon, String _msg, String _login, long _time) {
        id = _id;
        userid = _userid;
        lat = _lat;
        lon = _lon;
        msg = _msg;
        login = _login;
        time = _time * 1000;
    }
}
