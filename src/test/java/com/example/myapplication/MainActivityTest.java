/*
 * Runs MainActivity under Robolectric against a local feed server that serves a temp copy of
 * stubs/feed.tsv and rereads it on every request. Each test launches the activity with the feed
 * URL in the feedUrl extra. It then drains pending AsyncTask work and the main looper, and
 * compares the ListView's items with the expected lines. Tests change what the next load sees by
 * rewriting the file or stopping the server.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import stubs.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private List<String> sample;
    private Path data;
    private HttpServer server;
    private String feed;

    @Before
    public void startFeedServer() throws Exception {
        // The path is relative to the test's working directory, and the list doubles as the
        // expected data that tests reorder.
        sample = Files.readAllLines(Paths.get("stubs/feed.tsv"));
        // A temp copy lets tests rewrite the served rows without touching the fixture.
        data = Files.write(Files.createTempFile("feed", ".tsv"), sample);
        // Port 0 lets the system pick a free port, which the URL below reads back.
        server = FeedServer.start(0, data);
        feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/api/bildirimsonucyeni?sayfaNo=0&bildirimAdet=20";
    }

    @After
    public void stopFeedServer() {
        server.stop(0);
    }

    @Test
    public void launchShowsFirstTenRows() throws Exception {
        assertEquals(firstTen(sample), rows(launch()));
    }

    @Test
    public void refreshShowsNewRowsAndStopsSpinner() throws Exception {
        MainActivity activity = launch();
        // Reversing puts other lines first, so a refresh that kept the old rows would fail the
        // comparison.
        Collections.reverse(sample);
        Files.write(data, sample);
        assertFalse(pull(activity).isRefreshing());
        assertEquals(firstTen(sample), rows(activity));
    }

    @Test
    public void failedLoadsBindNothingAndKeepRows() throws Exception {
        MainActivity activity = launch();
        // Nine lines give a page of fewer than ten rows, and the test expects the previous ten
        // rows to stay.
        Files.write(data, sample.subList(0, 9));
        pull(activity);
        assertEquals(firstTen(sample), rows(activity));
        // With the server down, a fresh launch must show an empty list and the spinner must still
        // stop.
        server.stop(0);
        activity = launch();
        assertEquals("", rows(activity));
        assertFalse(pull(activity).isRefreshing());
    }

    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("feedUrl", feed)).setup().get();
        finishDownloads();
        return activity;
    }

    // As the library does when a pull's animation ends.
    private SwipeRefreshLayout pull(MainActivity activity) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        // Set to true first, so the assertion shows that the activity turned it off.
        layout.setRefreshing(true);
        // mListener is a private field of the support library, read by name, so a renamed field
        // breaks this call.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        finishDownloads();
        return layout;
    }

    // AsyncTask runs its tasks in turn: once this marker runs, their results are posted.
    private void finishDownloads() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String firstTen(List<String> lines) {
        // Each line is TARIH, a tab, then OZET_DEGER, so each line becomes two items: "a\tb" and
        // "c\td" give "a\nb\nc\nd".
        return String.join("\n", lines.subList(0, 10)).replace('\t', '\n');
    }

    private static String rows(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        StringJoiner rows = new StringJoiner("\n");
        // A null adapter adds nothing, so the result is "", which the failed-launch test expects.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add((String) adapter.getItem(i));
        return rows.toString();
    }
}
