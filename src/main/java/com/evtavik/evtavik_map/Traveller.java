/*
 * Holds one tracked user by numeric id, with a last position and an optional avatar. get keeps the
 * list to one entry per id, as long as additions go through it.
 */
package com.evtavik.evtavik_map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Traveller {
    long id;
    String name;
    Point p; //position
    Drawable avatar;

    Traveller(long _userid, String _name){
        this.id = _userid;
        this.name = _name;
        this.p = null;
    }


    /**
     * Searches the list linearly; the name is used only when a new entry is created.
     */
    static Traveller get(ArrayList<Traveller> trvs, long userid, String Name) {
        for (int i = 0; i < trvs.size(); i++) {
            Traveller t = trvs.get(i);
            if (t.id == userid) {
                return t;
            }
        }
        Traveller t = new Traveller(userid, Name);
        trvs.add(t);
        return t;
    }

}
