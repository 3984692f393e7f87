/*
 * Downloads a JSON feed over HTTP, turns its first ten entries into two-line strings and shows
 * them in a ListView that pull-to-refresh reloads. Each load runs a new DownloadFilesTask. Its
 * background step fetches with getJSONFromUrl and fills the shared feedList field through
 * parseJson. Its UI-thread step then binds feedList via updateList, or only stops the refresh
 * spinner. An intent extra named feedUrl replaces the built-in address for the first load and
 * every refresh.
 */
package com.example.myapplication;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    private ListView mListView = null;
    private ArrayAdapter mAdapter = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private String[] feedList = null;      //THE ARRAY TO BE USED TO BIND DATA TO THE ROWS OF THE LIST VIEW
    private String feedUrl = "https://www.kap.gov.tr/api/api/bildirimsonucyeni?tarihtipi=-1&sirketgrubu=0&SirketAraciKurumList=958&bildirimtipi=2&secimler=&sayfaNo=0&bildirimAdet=20";       //URL OF THE JSON FEED

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mListView = (ListView) findViewById(R.id.listView);
        // Checked before the first execute so both the initial load and later refreshes use the
        // overriding address.
        if (getIntent().hasExtra("feedUrl"))
            feedUrl = getIntent().getStringExtra("feedUrl");
        new DownloadFilesTask().execute(feedUrl);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Each swipe starts a new task, because an AsyncTask instance can be executed only once.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        new DownloadFilesTask().execute(feedUrl);
                    }
                }
        );
    }

    private void updateList(){
        //BIND THE ARRAY TO THE LIST VIEW VIA AN ARRAY ADAPTER
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, feedList);
        mListView.setAdapter(mAdapter);
        // Stops the spinner only when a swipe started it; the initial load from onCreate shows
        // none.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns the parsed body, or null when the request, the read or the JSON parse throws; the
     * exception is only logged.
     */
    public JSONObject getJSONFromUrl(String feedUrl) {
        JSONObject jObj = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpget = new HttpGet(feedUrl);

            HttpResponse httpResponse = httpClient.execute(httpget);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so a newline is appended back; JSON parsing
            // ignores this whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            String json = sb.toString();
            jObj = new JSONObject(json);
        } catch (Exception e) {
            Log.e("Error", "okisti "+e.toString());
        } finally {
            // Runs on success and failure alike, releasing the client's connections after each
            // call.
            httpClient.getConnectionManager().shutdown();
        }
        return jObj;
    }
    /**
     * Expects keys row0 to row9, each an object with TARIH and OZET_DEGER; row3, for example,
     * becomes "<TARIH>\n<OZET_DEGER>" as the fourth list row. A missing key, or a null jObj from a
     * failed download, throws here, is logged, and leaves feedList unchanged.
     */
    public void parseJson(JSONObject jObj)
    {
        try {
            // Fill a local array first so a failed parse never leaves null rows in feedList
            String[] rows = new String[10];
            rows[0] = jObj.getJSONObject("row0").getString("TARIH")+"\n"+jObj.getJSONObject("row0").getString("OZET_DEGER");
            rows[1] = jObj.getJSONObject("row1").getString("TARIH")+"\n"+jObj.getJSONObject("row1").getString("OZET_DEGER");
            rows[2] = jObj.getJSONObject("row2").getString("TARIH")+"\n"+jObj.getJSONObject("row2").getString("OZET_DEGER");
            rows[3] = jObj.getJSONObject("row3").getString("TARIH")+"\n"+jObj.getJSONObject("row3").getString("OZET_DEGER");
            rows[4] = jObj.getJSONObject("row4").getString("TARIH")+"\n"+jObj.getJSONObject("row4").getString("OZET_DEGER");
            rows[5] = jObj.getJSONObject("row5").getString("TARIH")+"\n"+jObj.getJSONObject("row5").getString("OZET_DEGER");
            rows[6] = jObj.getJSONObject("row6").getString("TARIH")+"\n"+jObj.getJSONObject("row6").getString("OZET_DEGER");
            rows[7] = jObj.getJSONObject("row7").getString("TARIH")+"\n"+jObj.getJSONObject("row7").getString("OZET_DEGER");
            rows[8] = jObj.getJSONObject("row8").getString("TARIH")+"\n"+jObj.getJSONObject("row8").getString("OZET_DEGER");
            rows[9] = jObj.getJSONObject("row9").getString("TARIH")+"\n"+jObj.getJSONObject("row9").getString("OZET_DEGER");
            feedList = rows;


        } catch (Exception e){
            Log.e("Error", "sacmalik "+e.toString());
        }
    }

    private class DownloadFilesTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Once any load has succeeded, feedList stays non-null, so a later failed refresh
            // redraws the previous rows.
            if(null != feedList)
                updateList();
            else
                mSwipeRefreshLayout.setRefreshing(false);

        }

        @Override
        protected Void doInBackground(String... urls) {
            //Get JSon Object
            JSONObject json = getJSONFromUrl(urls[0]);
            //Parse Json Object
            parseJson(json);
            return null;
        }
    }
}
