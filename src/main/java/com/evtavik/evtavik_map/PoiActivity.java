/*
 * Shows one point of interest, picked by the long extra "id" from the list held by the App object.
 * It fills in the point's name, icon and short description, plus its distance and bearing from the
 * app's last known location. The GO button hands the point back through the App object's go2Poi
 * field and closes the screen, so whichever screen resumes can read it.
 */
package com.evtavik.evtavik_map;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;

public class PoiActivity extends AppCompatActivity {

    TextView     tvPoiName;
    TextView     tvPoiShortDesc;
    TextView     tvPoiRasst;
    ImageView    ivPoiImg;
    POI          poi;
    App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        tvPoiName = (TextView) findViewById(R.id.textViewPoiName);
        tvPoiShortDesc = (TextView) findViewById(R.id.textViewPoiShortDesc);
        tvPoiRasst = (TextView) findViewById(R.id.textViewPoiRasst);
        ivPoiImg = (ImageView) findViewById(R.id.imageViewPoi);

        app = (App) getApplication();
        // A missing extra gives id 0, which is passed to POI.get as it is.
        long id = getIntent().getLongExtra("id",0);
        poi = POI.get(app.POIS,id);

        tvPoiName.setText(poi.name);
        ivPoiImg.setImageResource(poi.getIcon());
        tvPoiShortDesc.setText(poi.short_desc);
        if(app.currentLoc!=null) {
            GeoPoint gp = new GeoPoint(app.currentLoc.getLatitude(), app.currentLoc.getLongitude());
            float dist = gp.distanceTo(poi.getPoint());
            String rasst;
            // Distances over 2000 m are shown in whole kilometres, so 2500 m gives "3 км". Up to
            // 2000 m stays in metres, so 1500 m gives "1500 м". The bearing that follows is
            // rounded to whole degrees.
            if(dist>2000f) rasst = String.valueOf(Math.round(dist/1000f)) + " км";
            else  rasst = String.valueOf(Math.round(dist)) + " м";
            String s = "Расстояние "+  rasst + ". Азимут " + String.valueOf(Math.round(gp.bearingTo(poi.getPoint())));
            tvPoiRasst.setText(s);
        }
        else
            tvPoiRasst.setText("Координаты не определены");
    }

    public void onClickGO(View v) {
        // This only stores the point and closes; acting on go2Poi is left to whatever reads it
        // after this activity finishes.
        app.go2Poi = poi;
        finish();
    }

}
