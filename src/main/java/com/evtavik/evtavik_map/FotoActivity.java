/*
 * Fetches one photo off the main thread with App.postImage and shows it in imageView. If the
 * request fails or the answer does not decode as an image, the view is left empty.
 */
package com.evtavik.evtavik_map;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows photo number "idx" of the link "secret".
 */
public class FotoActivity extends AppCompatActivity {
    App app;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto);
        imageView = (ImageView) findViewById(R.id.imageViewFoto);
        app = (App) getApplication();
        new getPhoto().execute();
    }

    class getPhoto extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // secret is sent as the decimal text of a long extra, which is 0 when the extra is
                // missing; idx is passed as a string extra unchanged.
                return app.postImage("l/getphoto.php", "secret", String.valueOf(getIntent().getLongExtra("secret", 0)),
                        "idx", getIntent().getStringExtra("idx"));
            } catch (IOException e) {
                Log.e(app.TAG, "getphoto: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // b is null both after an IOException and when the answer could not be decoded as a
            // bitmap.
            if (b != null) imageView.setImageBitmap(b);
        }
    }
}
