/*
 * Posts id, plus the current location when one is known, to l/getlinks.php each time the view is
 * created. It turns the answer into Links and shows one row per link with its name and date range.
 * links and the adapter rows are rebuilt together in the same order, so a tapped row's position
 * finds its Link. The static app must be set before the view is created.
 */
package com.evtavik.evtavik_map;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of links from the server: id 0 all, the user's id his own, -1 active, -2 near the current
 * location. A tap hands the link to the host.
 */
public class LinksFragment extends Fragment {
    /**
     * Read on the background thread and sent as is. The fragment keeps no arguments, so an
     * instance made through the empty constructor starts at 0, meaning all links.
     */
    long id;
    /**
     * Static: set by the host before each new fragment is shown.
     */
    static App app;
    private OnListFragmentInteractionListener mListener;
    ArrayList<Link> links = new ArrayList<Link>();
    ArrayAdapter<String> adapter;

    public LinksFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_links, container, false);
        ListView list = (ListView) v.findViewById(R.id.list);
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // position indexes links because onPostExecute adds the rows in the order of that
                // same list.
                if (mListener != null) mListener.onListFragmentInteraction(links.get(position));
            }
        });
        // Runs on every view creation, so returning from the back stack fetches the list again.
        new getLinks().execute();
        return v;
    }

    class getLinks extends AsyncTask<Void, Void, ArrayList<Link>> {
        @Override
        protected ArrayList<Link> doInBackground(Void... params) {
            ArrayList<Link> result = new ArrayList<Link>();
            try {
                // The location is added whenever one is known, for every id, not only -2.
                String answer = app.currentLoc == null
                        ? app.postText("l/getlinks.php", "id", String.valueOf(id))
                        : app.postText("l/getlinks.php", "id", String.valueOf(id),
                        "lat", String.valueOf(app.currentLoc.getLatitude()), "lon", String.valueOf(app.currentLoc.getLongitude()));
                JSONArray ja = new JSONArray(answer);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    result.add(new Link(jo.getString("nm"), jo.getLong("sc"), jo.getLong("bd"), jo.getLong("ed"), jo.getInt("inf") == 1));
                }
            } catch (IOException | JSONException e) {
                Log.e(app.TAG, "getlinks: " + e);
            }
            // On any error, the links parsed before it are still returned, so the result may be
            // partial or empty but is never null.
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Link> result) {
            // links is replaced before the rows are rebuilt, so taps match the new rows.
            links = result;
            adapter.clear();
            for (Link l : result) {
                // begda and endda are seconds, scaled to ms for formatting. Links with infinity
                // still show their stored endda.
                adapter.add(l.name + "\n" + MapUtils.longDate2Str(l.begda * 1000) + " - " + MapUtils.longDate2Str(l.endda * 1000));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails with a RuntimeException at attach time.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Link item);
    }
}
