/*
 * Starts the app in onCreate: it fills AppState and the BookPage sizes, keeps one id per install
 * in shared preferences, may show the review prompt, and then builds and shows the BookPage.
 * onPause and onResume switch the page view's paused flag and the sound, and back presses go to
 * the BookPage. The network helpers below all end in read: logEvent runs on a thread of its own
 * and ignores failure, while fetchFromServer and fetch block and give null on any failure.
 */
package com.prirovia.bookcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The launcher activity: fills AppState, shows the book in a BookPage, stops the sound while it
 * is paused, and asks for a review until the reader declines. urls (res/values/settings.xml)
 * holds the review prompt's button words at even indexes and the event URL of each at the odd
 * index after it.
 */
public class MainActivity extends Activity {
    /**
     * Static, and set again by every onCreate; ReviewPromptTest reads userId directly to build the
     * requests it waits for.
     */
    static String[] urls;
    static String userId;
    /**
     * While busy is true a ServerRequestThread sends nothing, and it is false again once a request
     * is done, as ReviewPromptTest checks.
     */
    boolean busy;
    BookPage bookPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.context = this;
        AppState.appContext = this;
        AppState.packageName = getPackageName();
        AppState.sdkVersion = Build.VERSION.SDK_INT;
        AppState.released = false;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The page size starts equal to the screen's pixel size, 800 by 480 in the tests'
        // landscape mdpi setup, where one dp is one pixel; both are set before the BookPage below
        // is made.
        BookPage.screenWidth = BookPage.pageWidth = metrics.widthPixels;
        BookPage.screenHeight = BookPage.pageHeight = metrics.heightPixels;
        // urls needs at least five entries, since indexes 0, 2 and 4 are read for button words.
        urls = getResources().getStringArray(R.array.urls);
        SharedPreferences preferences = getSharedPreferences("BookData", MODE_PRIVATE);
        // The id is made once per install, a random UUID saved under User_id, so later starts
        // reuse it, as ReviewPromptTest checks after a restart.
        userId = preferences.getString("User_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("User_id", userId).apply();
        }
        // App_review reads true when it was never stored, so the prompt shows on every start until
        // some answer stores false; the tests show LATER leaves it, so the next start asks again.
        if (preferences.getBoolean("App_review", true)) {
            AlertDialog prompt = new AlertDialog.Builder(this).create();
            prompt.setTitle("Would you like to review this book?");
            prompt.setButton(AlertDialog.BUTTON_POSITIVE, urls[0], new YesClickListener(this));
            prompt.setButton(AlertDialog.BUTTON_NEGATIVE, urls[2], new NoClickListener(this));
            prompt.setButton(AlertDialog.BUTTON_NEUTRAL, "LATER", new LaterClickListener(this));
            prompt.show();
        }
        // The book's frame clock starts here, after the slower work of the prompt.
        bookPage = new BookPage(this);
        setContentView(bookPage);
    }

    /**
     * After a YES or NO: asks whether to ask again. NO, THANKS and NEVER both keep the decline;
     * NEVER also tells the server.
     */
    void onPromptAnswered() {
        AlertDialog again = new AlertDialog.Builder(this).create();
        again.setTitle("Shall we ask you again another time?");
        again.setButton(AlertDialog.BUTTON_NEGATIVE, urls[4], new NeverClickListener(this));
        again.setButton(AlertDialog.BUTTON_POSITIVE, "NO, THANKS", new ReviewDeclineListener(this));
        // A null listener makes ASK AGAIN only close the dialog; nothing is stored here.
        again.setButton(AlertDialog.BUTTON_NEUTRAL, "ASK AGAIN", (DialogInterface.OnClickListener) null);
        again.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is what tells onResume that the music must be started again.
        bookPage.pageView.paused = true;
        SoundChannel.stopAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate finds paused still false and starts nothing, so music
        // is restarted here only after a real pause.
        if (bookPage.pageView.paused) {
            bookPage.pageView.paused = false;
            bookPage.pageView.startMusic();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity on its own; BookPage.onBack
        // decides what happens.
        bookPage.onBack();
    }

    @Override
    protected void onDestroy() {
        // released goes true here and back to false in the next onCreate.
        AppState.released = true;
        SoundChannel.stopAll();
        super.onDestroy();
    }

    /**
     * Tells the server of an event of the review prompt, off the main thread.
     */
    static void logEvent(String url, String userId) {
        // A new thread per event keeps network work off the main thread, where Android does not
        // allow it; a bad URL throws MalformedURLException, an IOException, so it is dropped like
        // a failed request.
        new Thread(() -> {
            try {
                // The event URL must already carry a query, since &a= and the id are appended to
                // it; a non-200 reply gives null, which is ignored.
                fetch(new URL(url + "&a=" + userId));
            } catch (IOException e) {
                // An event that does not arrive is lost.
            }
        }).start();
    }

    /**
     * Sends a review prompt answer; forceRefresh passes by any cache. Returns the server's reply,
     * or null when there is none.
     */
    String fetchFromServer(String queryParams, boolean forceRefresh) {
        try {
            // queryParams is appended as it stands, so it starts with & when review_url already
            // has a query, as the test's &a=guard&b=1 does.
            URL url = new URL(getString(R.string.review_url) + queryParams);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // forceRefresh true turns off HttpURLConnection's response cache for this request
            // only.
            connection.setUseCaches(!forceRefresh);
            byte[] reply = read(connection);
            // null covers both a non-200 answer, from read, and an IOException, from the catch
            // below.
            return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The body of a GET, or null unless the server answers 200.
     */
    static byte[] fetch(URL url) throws IOException {
        return read((HttpURLConnection) url.openConnection());
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        // Ten seconds each to connect and to read; a timeout throws an IOException out to the
        // caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // getResponseCode sends the request; any status other than 200 gives null, 204 and 206
            // included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads up to 4096 bytes at a time until the stream's end, when read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            // disconnect runs on every path, the early null return and thrown exceptions included.
            connection.disconnect();
        }
    }

    /**
     * The key of a store-link request: who asks, and when (seconds).
     */
    static String buildKey() {
        // Integer division cuts the milliseconds: userId u1 at 12,345 ms since the epoch gives
        // u1.12.
        return userId + "." + System.currentTimeMillis() / 1000;
    }

    /**
     * The result is the key, a dot and the hashWith of a fixed prefix joined to the key, so the
     * hash changes with both the id and the second.
     */
    static String sign(String key) {
        return key + "." + hashWith("SALT_PLACEHOLDER" + key);
    }

    /**
     * MD5 of the text in UTF-8, as 32 lower-case hex digits.
     */
    static String hashWith(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a Byte as unsigned, so -1 gives ff and 5 gives 05; MD5's 16 bytes
                // thus always give 32 digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
