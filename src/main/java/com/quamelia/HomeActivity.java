/*
 * Runs the app's home screen: it shows the stored home page as a clickable list and walks the
 * landing pages reachable from it. In the background it also registers the push token, checks for
 * a newer build and, where the page requires it, asks for and verifies member credentials. Network
 * calls run on worker threads or AsyncTasks, and results come back to the main thread through
 * onPostExecute or the handler field, whose codes 1, 2 and 3 mean accepted, rejected and no
 * response. Stored state lives in AppPreferences: setup status, credentials, registration token
 * and member number. Each method creates its own AppPreferences instead of sharing one.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.onesignal.OneSignal;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeActivity extends BasicActivity {

    final static private String TAG = HomeActivity.class.getSimpleName();
    private ScreenAdapter adapter;
    /**
     * Names of pages cachePage has already handled. It starts null and is created on first use.
     * Because a page is only walked when it is newly added here, cycles between landing pages end
     * instead of recursing forever.
     */
    private Set<String> pages;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.bannerWebView)
    WebView bannerWebView;

    public String externalRegistrationId;
    /**
     * Becomes "Y" when versionNumberFetch finishes, including when the request returned nothing;
     * it stays "N" only when the reply lacked a valid build number.
     */
    public String versionfetched = "N";
    private int nbrAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        // A finished setup means home.plist is already stored, so the list is built from it at
        // once and setupInitialData is still called with false. On first run only setupInitialData
        // with true and the background are set up.
        if (new AppPreferences(this).isSetupDone()) {
            //not first time run
            setupData("home.plist");
            setupInitialData("home.plist", false);
        } else {
            //  first time run
            setupInitialData("home.plist", true);
            setupBackground();
        }

        // A push notification that opens the app passes its text as the "title" extra, shown here
        // in a non-cancelable alert; onNewIntent repeats this when the running activity receives a
        // new intent.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("title")) {
            String title = getIntent().getExtras().getString("title");
            Log.d(getClass().getName(), "Push message: " + title);
            promptAlert(title);
        }
        checkForMemberNumber();
        if (("ctu279".equalsIgnoreCase("gojetibt618") || "ctu279".equalsIgnoreCase("dcsea") || "ctu279".equalsIgnoreCase("ibewlocal531") || "ctu279".equalsIgnoreCase("testsite016")) && !isCredentialAvailable()) {
            promptForCredentials();
        }
        String loginpage = Screen.getLoginPage();
        // The page definition can require login on the home page with the exact value
        // login=homepage; with no stored credentials the user must log in or cancel, which closes
        // the activity.
        if(loginpage !=null && loginpage.equals("login=homepage") && !isCredentialAvailable()){
            promptForCredentials();
        }

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        String deviceToken;
                        try {
                            deviceToken = task.getResult().getToken();
                            sendRegistrationIdToBackend(deviceToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        bannerWebView.getSettings().setJavaScriptEnabled(true);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("title")) {
            String title = intent.getExtras().getString("title");
            Log.d(getClass().getName(), "Push message: " + title);
            promptAlert(title);
        }
    }

    @Override
    protected boolean hasData() {
        return new AppPreferences(this).isSetupDone();
    }

    private void setupUI() {
        Screen s = new FileHandler(this).getScreen("home.plist");
        // If home.plist cannot be read, the method returns before any adapter or click listener is
        // set, leaving the list empty.
        if (s == null) return;
        adapter = new ScreenAdapter(this, s.getScreenElements());
        listView.setAdapter(adapter);
        //setup interaction
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter holds the page's elements in list order, so the clicked position
                // maps straight to its element, which handleEvent then acts on.
                ScreenElement e = adapter.getItem(position);
                handleEvent(e);
            }
        });
    }

    /**
     * Applies a page: home.plist also rebuilds the list, and every call walks the landing pages
     * reachable from pageName. For a private site it also starts the version check.
     */
    protected void setupData(String pageName) {
        setupBackground();
        if (pageName.equals("home.plist")) {
            setupUI();
        }

        cachePage(pageName);

        String siteType = Screen.getAppType();
        if (siteType !=null && siteType.equals("private")) {
            // An AsyncTask instance can run only once and execute throws on a second call, so this
            // status check keeps repeated setupData calls from starting it again.
            if (versionNumberFetch.getStatus() == AsyncTask.Status.PENDING) {
                versionNumberFetch.execute();
            }
        }
    }

    /**
     * Depth-first walk over landing pages, visiting a page only the first time it is added to
     * pages. A stored page has its elements scanned, and each "landing" element's typeExtra is
     * visited as a page name; a page not stored is passed to setupInitialData with false. Example:
     * home lists landings A and B, and A lists home. The walk adds home, then A, skips home
     * because it is already in the set, then adds B.
     */
    private void cachePage(String pageName) {

        if (pages == null)
            pages = new HashSet<>();
        boolean pageAdded = pages.add(pageName);
        if (pageAdded) {

            Screen s = new FileHandler(this).getScreen(pageName);
            if (s == null) {
                setupInitialData(pageName, false);
            } else {
                List<ScreenElement> screenElements = s.getScreenElements();
                for (ScreenElement se : screenElements) {
                    if (se.getType().equals("landing")) {
                        cachePage(se.getTypeExtra());
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The info item is handled here but still passed to the superclass, whose return value is
        // used.
        if (item.getItemId() == R.id.action_info) {
            showInfoScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        launchWebViewWithUrl("http://apps.appvendor.example/info/mobile_info.html", "Info", false);
    }

    /**
     * When a username is stored, a saved member number is shown as the action bar subtitle;
     * otherwise memberNumberFetch is started to get one. That task is single-use, so this is meant
     * to run once per activity instance, as onCreate does.
     */
    private void checkForMemberNumber() {
        AppPreferences p = new AppPreferences(this);
        if (("ctu279".equalsIgnoreCase("AMFA") || "ctu279".equalsIgnoreCase("AMFA32")) && p.getUsername() != null && !p.getUsername().isEmpty()) {
            String memberNumber = p.getMemberNumber();
            if (memberNumber == null || memberNumber.isEmpty()) {
                memberNumberFetch.execute();
            } else {
                getSupportActionBar().setSubtitle("Member#: " + p.getMemberNumber());
            }
        }
    }

    /**
     * Shows a non-cancelable login dialog. OK hands the typed values and the stored registration
     * id to checkForAuthentication, while Cancel finishes the activity, so the screen stays open
     * only after a login attempt.
     */
    private void promptForCredentials() {
        final AppPreferences p = new AppPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(layout);
        final EditText etUsername = layout.findViewById(R.id.etUsername);
        final EditText etPassword = layout.findViewById(R.id.etPassword);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String registrationId = p.getRegId();
                // The username is fully URI-encoded, but in the password only spaces become %20,
                // since both are pasted into a query string. These encoded forms are also what
                // gets stored on success.
                String username = Uri.encode(etUsername.getText().toString());
                String password = etPassword.getText().toString().replaceAll(" ", "%20");
                checkForAuthentication(username, password, registrationId);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Runs on a new thread because it makes a blocking GET request. It cannot touch views there,
     * so the outcome is posted to handler as 1 (accepted, credentials saved), 2 (page reported
     * incorrect credentials) or 3 (no response).
     */
    private void checkForAuthentication(final String username, final String password, final String deviceID) {
        final AppPreferences preferences = new AppPreferences(this);
        new Thread() {
            public void run() {
                super.run();
                String loginPageURL = Screen.getLoginUrl();
                // The password is sent as its MD5 digest from StringUtils, except for one site id,
                // which sends it as typed.
                String md5Password = "ctu279".equalsIgnoreCase("ibewlocal531") ? password : StringUtils.getMD5(password);
                // The login URL from the page definition is expected to already hold a query
                // string, so the parameters are appended with &.
                String authURL = loginPageURL + "&action=applogin&username=" + username.trim() + "&password=" + md5Password.trim() + "&deviceID=" + deviceID;
                if ("ctu279".equalsIgnoreCase("ibewlocal531")) {
                    String sidURL = "https://www.members-c.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim();
                    SIDFetch.execute(sidURL);
                    if (loginPageURL.contains("SID=")) {
                        authURL = loginPageURL + preferences.getSID();
                    }
                }
                String response = NetUtils.executeGetRequest(authURL);
                // The marker text for a failed login comes from the page definition. When it is
                // empty the code falls back to "<b>Incorrect", or to "Incorrect" for two site ids.
                String incorrect = Screen.getIncorrectText();
                if (incorrect.length() < 1) {
                    if ("ctu279".equalsIgnoreCase("dcsea") || "ctu279".equalsIgnoreCase("tcslea")) {
                        incorrect = "Incorrect";
                    } else {
                        incorrect = "<b>Incorrect";
                    }
                }
                if (response != null) {
                    // A rejection needs both errortext and the incorrect marker in the response;
                    // any other non-null response counts as success, even one carrying a different
                    // error.
                    if (response.contains("errortext") && response.contains(incorrect)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        new AppPreferences(getApplicationContext()).updateUsernamePassword(username, password);
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    private void authenticationOK() {
        AppPreferences p = new AppPreferences(this);
        String us = p.getUsername();
        String pw = p.getPassword();
    }

    /**
     * Wrong credentials and an unreachable server both toast and reopen the dialog, so the prompt
     * loop ends only on success or Cancel.
     */
    private void authenticationFailed() {
        //toast and prompt again...
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * runs handleMessage on the main looper, where dialogs and toasts may be shown. Codes other
     * than 1, 2 and 3 are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            }
        }
    };

    /**
     * Called from onPostExecute on the main thread. The value is saved first and then read back
     * from preferences for the subtitle; a null result from a failed request is passed on
     * unchanged.
     */
    private void updateMemberNumber(String memberNumber) {
        AppPreferences p = new AppPreferences(getApplicationContext());
        p.setMemberNumber(memberNumber);
        getSupportActionBar().setSubtitle("Member#: " + p.getMemberNumber());
    }

    /**
     * Logs in again with the stored username and the MD5 of the stored password, then parses the
     * member number from the reply. It returns null when no response came, or an empty string when
     * no parsing rule applied.
     */
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            String memberNumber = "";
            AppPreferences p = new AppPreferences(getApplicationContext());
            String loginPageURL = "";
            if ("ctu279".equalsIgnoreCase("AMFA")) {
                loginPageURL = "https://www.members-a.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if ("ctu279".equalsIgnoreCase("AMFA32")) {
                loginPageURL = "https://www.members-b.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            String authUrl = String.format(loginPageURL, p.getUsername(), StringUtils.getMD5(p.getPassword()));
            String response = NetUtils.executeGetRequest(authUrl);

            if (response != null) {
                if ("ctu279".equalsIgnoreCase("AMFA")) {
                    // For AMFA the number is everything after the last comma: "ok,Smith,4711"
                    // gives "4711". With no comma, lastIndexOf gives -1 and the whole reply is
                    // used.
                    int startIndex = response.lastIndexOf(',');
                    memberNumber = response.substring(startIndex + 1);
                }
                if ("ctu279".equalsIgnoreCase("AMFA32")) {
                    // For AMFA32 it is the text between the last comma and the last '|'. For
                    // "ok,4711|x", start becomes 3 and end is 7, giving "4711"; with no '|' the
                    // number runs to the end of the reply.
                    int startIndex = response.lastIndexOf(',');
                    int endIndex = response.lastIndexOf('|');
                    startIndex++;
                    if (endIndex > 0) {
                        memberNumber = response.substring(startIndex, endIndex);
                    } else {
                        memberNumber = response.substring(startIndex);
                    }
                }
                return memberNumber;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            updateMemberNumber(s);
        }
    };

    /**
     * When the version check returned "Y", opens the install page for this site id through an
     * ACTION_VIEW intent and explains why with a toast; any other value does nothing.
     */
    private void promptForUpdate(String versionStatus) {

        if (versionStatus == "Y") {
            String client = "ctu279";

            String installURL = String.format("http://apps.appvendor.example/install_android.php?siteid=%s", client);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installURL));
            startActivity(myIntent);
            Toast.makeText(this, "Your version of this app is not current with the latest version available. Please click the link to update.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Fetches the published build for this site and compares it with the installed versionCode. It
     * returns "Y" only when the installed build is lower, and onPostExecute passes the flag to
     * promptForUpdate.
     */
    private AsyncTask<Void, Void, String> versionNumberFetch = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            int startIndex = 0;
            String storeflag = "N";
            int current = 0;
            Integer storedBuild = 0;
            String client = "ctu279";
            String versionURL = String.format("http://apps.appvendor.example/getversion.php?siteid=%s", client);
            String response = NetUtils.executeGetRequest(versionURL);
            if (response != null) {

                String search = "androidversion:";
                // The build is the trimmed text after the last "androidversion:" marker, and it
                // stays empty if the marker is absent. Example: "iosversion:30 androidversion: 42"
                // gives "42".
                startIndex = response.lastIndexOf(search) + search.length();
                String build = response.contains(search) ? response.substring(startIndex).trim() : "";
                // Requiring 1 to 9 digits rejects anything else and keeps the value within int
                // range, at most 999999999, before parseInt. Such replies return "N" without
                // setting versionfetched.
                if (!build.matches("\\d{1,9}")) {
                    return "N";
                }
                storedBuild = Integer.parseInt(build);

                try {
                    current = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        }

                // Both builds must be positive, so a failed package lookup, which leaves current
                // at 0, never asks for an update. Example: installed 40 and published 42 gives
                // "Y"; 42 and 42 gives "N".
                if (current > 0 && storedBuild > 0 && current < storedBuild) {
                        storeflag = "Y";
                        Log.i(TAG,"Need to Update App");
                    }
                }
            versionfetched = "Y";
            return storeflag;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            promptForUpdate(s);
        }
        };

    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    OneSignal.setExternalUserId(externalRegistrationId);   //Sets subscribers external User ID

                    return externalRegistrationId;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

            }
            };

    /**
     * Fetches a session id from the URL passed to execute and saves the raw response body through
     * setSID. It always returns null; an exception is caught and dropped, leaving the stored SID
     * unchanged.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... urls) {
            AppPreferences p = new AppPreferences(getApplicationContext());

            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(urls[0])
                        .build();
                okhttp3.Response response = client.newCall(request).execute();
                String sid = response.body().string();
                p.setSID(sid);
                getSupportActionBar().setSubtitle("SID: " + sid);
            } catch (Exception e) {
                e.toString();
            }
            return null;
        }

    };

    /**
     * The OK button has a null listener and only dismisses; setCancelable(false) keeps back from
     * closing the message.
     */
    private void promptAlert(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Skips the call when the device is marked registered and the stored token equals this one.
     * Otherwise it sends the token, package name, version name and device id through ApiService.
     * Only a successful callback stores the token and the flag, so a failed call is retried on a
     * later token callback.
     */
    private void sendRegistrationIdToBackend(String registrationToken) {
        // Skip registration if this token was already sent to the server.
        Log.i(TAG, "Token received");
        AppPreferences prefs = new AppPreferences(this);
        if(prefs.isDeviceRegistered() && prefs.getRegId().equals(registrationToken)){
            Log.i(TAG, "Device already registered");
            return;
        }
        Log.i(TAG, "Need to register device");
        ApiService client = ApiServiceAdapter.getInstanceWithoutClient();
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.registerDevice(registrationToken, getPackageName(), packageInfo.versionName, prefs.getDeviceId(), new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {
                prefs.setRegId(registrationToken);
                prefs.setDeviceRegistered(true);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }
    /**
     * Takes a View so it can serve as a layout click handler. It clears stored credentials but
     * does not reopen the login dialog.
     */
    public void onLogout(View v) {
        new AppPreferences(this).removeLoginCredential();
        Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
    }

    /**
     * The home screen always uses the fixed DefaultBG.png as its background, while landing pages
     * take theirs from the page definition.
     */
    @Override
    protected String getBackgroundFileName() {
        return "DefaultBG.png";
    }


    /**
     * These layout click handlers open fixed pages in the in-app web view through
     * launchWebViewWithUrl, all with the same trailing false flag.
     */
    public void onCalendar(View v) {
        launchWebViewWithUrl("https://www.members-d.example/index_app.cfm?zone=/app/calendar.cfm&usecalsection=main", "Calendar", false);
    }

    public void onFacebook(View v) {
        launchWebViewWithUrl("https://www.facebook.com/exampleunionpage/", "Facebook", false);
    }

    public void onTwitter(View v) {
        launchWebViewWithUrl("https://twitter.com/exampleunionpage/", "Twitter", false);
    }

    public void onInstgram(View v) {
    launchWebViewWithUrl("https://www.instagram.com/exampleunionpage/", "Instagram", false);
    }

    }
