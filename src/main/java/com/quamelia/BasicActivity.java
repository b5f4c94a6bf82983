/*
 * Shared base for the page screens, which are also Picasso image targets. A subclass names its
 * page file and background image. setupInitialData downloads the page on a worker thread, saves it
 * to private storage and only then calls setupData on the main thread, followed by
 * setupBackground. setupBackground fetches the background image into this activity. Taps on list
 * elements go through handleEvent, which starts a landing screen or the web screen depending on
 * the element's type.
 */
package com.quamelia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;

/** A page screen: loads its page from the vendor's server, its background, and taps on its elements. */
public abstract class BasicActivity extends AppCompatActivity implements Target {

    /**
     * Whether the subclass already shows a page; when a download fails, this decides if the error
     * toast is needed, so a screen showing a saved page stays quiet.
     */
    protected abstract boolean hasData();

    protected abstract String getBackgroundFileName();

    protected abstract void setupData(String pageName);

    /**
     * Appends the file name as given, with no encoding, to the base URL and the client folder;
     * both pages and background images use it.
     */
    private String clientUrl(String fileName) {
        return new NetUtils().getBaseURL() + "clients/ctu279/" + fileName;
    }

    protected void setupInitialData(final String page, boolean firstRun) {
        // The spinner shows only on a first run; later runs refresh without blocking the page
        // already shown.
        final ProgressDialog progress = firstRun ? ProgressDialog.show(this, null, "Loading...") : null;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Runs on a worker thread; null stands for any network failure or non-2xx reply,
                // and then nothing is saved or marked.
                String data = NetUtils.executeGetRequest(clientUrl(page));
                if (data == null) {
                    return false;
                }
                try {
                    new FileHandler(BasicActivity.this).saveFile(page, data);
                } catch (IOException e) {
                    return false;
                }
                // Only a saved home page marks setup as done, so a first run that fails leaves the
                // flag false.
                if (page.equals("home.plist")) {
                    new AppPreferences(BasicActivity.this).setSetupDone(true);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                if (progress != null) {
                    progress.dismiss();
                }
                // Runs on the main thread. The background is fetched only after a fresh page is
                // saved, so a failed refresh leaves the screen as it was.
                if (saved) {
                    setupData(page);
                    setupBackground();
                } else if (!hasData()) {
                    Toast.makeText(BasicActivity.this, "Could not load the page. Please check your connection and try again.", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    protected void setupBackground() {
        String fileName = getBackgroundFileName();
        if (fileName != null) {
            // Picasso holds its Target only weakly, so the activity itself is the target: it lives
            // as long as the screen, where a short-lived local Target could be collected before
            // the image arrives.
            Picasso.with(this).load(clientUrl(fileName)).into(this);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Runs on the main thread when the fetch succeeds; the tests detect this through the
        // window background being a BitmapDrawable.
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // the window keeps the theme's background
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // nothing shows until the image is there
    }

    /**
     * For a landing element, typeExtra is passed as the landing extra and the name as the title;
     * for a web element, typeExtra is the URL. Any other type, or none, does nothing.
     */
    protected void handleEvent(ScreenElement e) {
        if ("landing".equals(e.getType())) {
            startActivity(new Intent(this, LandingActivity.class).putExtra("landing", e.getTypeExtra()).putExtra("title", e.getName()));
        } else if ("web".equals(e.getType())) {
            launchWebViewWithUrl(e.getTypeExtra(), e.getName(), false);
        }
    }

    /**
     * Starts the web screen with the two extras WebViewActivity reads.
     */
    protected void launchWebViewWithUrl(String url, String title, boolean option) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url).putExtra("title", title));
    }

    /**
     * True for any stored non-empty username; the password is not looked at, so
     * removeLoginCredential is what turns this false.
     */
    protected boolean isCredentialAvailable() {
        String username = new AppPreferences(this).getUsername();
        return username != null && !username.isEmpty();
    }
}
