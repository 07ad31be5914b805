/*
 * Runs the account login in a WebView opened at ENDPOINT/login. Pages whose URL starts with the
 * callback prefix are flagged on load, kept hidden and, at full progress, have their first pre
 * element's text passed through the HTMLOUT bridge to processHTML. processHTML parses the account,
 * adds or updates it in the provider and opens MainActivity. A new account also has its photo
 * downloaded before the stored record is updated and the activity finishes. Tapped links are first
 * probed with a background POST and loaded only on a 200 reply, and cookies are cleared when the
 * activity is destroyed.
 */
package com.norberex.dlttr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebViewActivity extends AppActivity {
    private WebView mWebView;
    private RelativeLayout mLayout;
    /**
     * Taken from the system property "dlttr.endpoint" when set, otherwise the default. The login
     * and callback URLs below are built from it, so an unset property gives the default plus
     * "/login".
     */
    private static final String ENDPOINT = System.getProperty("dlttr.endpoint", "http://api.tweetcleaner.example");
    private static final String LOGIN_URL = ENDPOINT + "/login";
    private static final String RETURNED_LOGIN_URL = ENDPOINT + "/oauth?oauth_token=";
    /**
     * True while the current page is the callback page. onPageStarted sets it; the progress
     * callback and processHTML read it.
     */
    private boolean mHideWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUI();
        openConnection();
    }

    @Override
    public void onDestroy() {
        // A CookieSyncManager instance is created before CookieManager is used. All cookies are
        // then removed, so a later login page opens without this session's cookies.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        super.onDestroy();
    }

    protected void setupUI() {
        setContentView(R.layout.web_view);
        // Elements
        mLayout = (RelativeLayout) findViewById(R.id.layout);
        mWebView = (WebView) findViewById(R.id.webview);
        // Handlers
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposed to page scripts as window.HTMLOUT, the object the progress callback calls after
        // the callback page loads.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "HTMLOUT");
        // Settings
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Load url
        mWebView.loadUrl(LOGIN_URL);
        // Default flag value
        mHideWebView = false;
        // Clients
        mWebView.setWebViewClient(new SimpleWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            // The mLayout overlay is made visible on every progress report. On the callback page
            // the WebView is hidden and the overlay stays up. On other pages the overlay is hidden
            // once progress passes 80.
            public void onProgressChanged(WebView view, int progress) {
                mLayout.setVisibility(View.VISIBLE);
                if(mHideWebView){
                    mWebView.setVisibility(View.INVISIBLE);
                }

                if (progress > 80) {
                    if(!mHideWebView){
                        mLayout.setVisibility(View.GONE);
                    }
                }
                // Pass the returned auth JSON to the JavaScript interface
                if (progress == 100){
                    if(mHideWebView){
                        view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('pre')[0].innerHTML);");
                    }
                }
            }
        });
    }

    /**
     * Does not finish this activity; the callers in processHTML decide when to finish.
     */
    public void goMainScreen(int userID) {
        Intent intent = new Intent();
        intent.setClass(getContext(), MainActivity.class);
        intent.putExtra("user_id", userID);
        startActivity(intent);
    }

    /**
     * newAccount is shared with DownloadImageTask, which reads it after processHTML returns.
     */
    class MyJavaScriptInterface {
        private WebViewActivity mActivity;
        Account account;
        Account newAccount;

        public MyJavaScriptInterface(WebViewActivity appActivity) {
            this.mActivity = appActivity;
        }

        /**
         * Callable from page JavaScript; ignores every page except the callback page.
         */
        @JavascriptInterface
        public void processHTML(String html) {
            // Only the callback page may hand in the account.
            if (!mHideWebView) {
                return;
            }
            Log.d("processHTML",html);
            account = JSONParser.parseAuthInfo(html);
            // Check if this user already was
            if(account != null){
                // The server id decides new versus known. A known account is overwritten with the
                // parsed data under its existing local id, and finish is called at once. A new
                // account is re-read after adding to obtain its local user id, and finish waits
                // for the photo download.
                Account oldAccount = mActivity.getProvider().getAccountByServerId(account.getServerId());
                if(oldAccount == null){
                    if (mActivity.getProvider().addAccount(account)){
                        Log.d("processHTML","добавил аккаунт");
                        localyticsEvent("Добавлен аккаунт Android");
                        newAccount = mActivity.getProvider().getAccountByServerId(account.getServerId());
                        new DownloadImageTask().execute(newAccount.getUserPhoto());
                        mActivity.goMainScreen(newAccount.getUserId());
                    } else {
                        showToast(getContext().getString(R.string.auth_error));
                        finish();
                    }
                }else{
                    mActivity.getProvider().updateAccount(oldAccount.getUserId(), account);
                    mActivity.goMainScreen(oldAccount.getUserId());
                    finish();
                }
            }
            else{

                // Parsing gave null, so the user is sent back to StartActivity with the auth error
                // toast.
                debug("Проблемы в получении JSON при помощи javascript");
                Intent intent = new Intent();
                intent.setClass(getContext(), StartActivity.class);

                showToast(getContext().getString(R.string.auth_error));
                startActivity(intent);
                finish();

            }
        }

        // Class for loading image
        class DownloadImageTask extends AsyncTask<String, Void, String> {

            /**
             * Uses the first parameter as the image URL, or an empty string when none is given.
             * The account's user name is the file name, and the loader's result, a local path or
             * null, is returned.
             */
            @Override
            protected String doInBackground(String... params) {
                ImageLoader loader = new ImageLoader();
                String url = "";
                if (params.length > 0) {
                    url = params[0];
                }
                // Set filename
                loader.setFileName(newAccount.getUserName());
                return loader.loadImage(url);
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }

            /**
             * A null result stores "empty" as the local photo. The activity finishes only when the
             * provider accepts the update; if the update fails, it stays open.
             */
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Add local filename to field
                if (result != null) {
                    newAccount.setLoacalUserPhoto(result);
                }else{
                    // Set to empty
                    newAccount.setLoacalUserPhoto("empty");
                }
                // Save the account with its local photo
                if (mActivity != null) {
                    debug("UPDATED");
                    if (mActivity.getProvider().updateAccount(newAccount.getUserId(), newAccount)) {
                        mActivity.finish();
                    }
                }
            }
        }

    }

    private class SimpleWebViewClient extends WebViewClient {
        /**
         * Returns true so the WebView does not load the link itself. A background task POSTs to
         * the URL and returns the status code, or -1 on an exception. onPostExecute loads the page
         * only for 200, so a 302 reply, for example, shows the error toast instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // The link is checked on a background thread; a failed check shows the error.
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    try {

                        URL mURL = new URL(url);
                        HttpURLConnection conn =
                                (HttpURLConnection) mURL.openConnection();

                        conn.setDoOutput(true);
                        conn.setUseCaches(false);

                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        int responseCode = conn.getResponseCode();
                        conn.disconnect();
                        return responseCode;

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer responseCode) {
                    if (responseCode != 200) {
                        showToast("Произошла ошибка при загрузке страницы, попробуйте позже.");
                    } else {
                        view.loadUrl(url);
                    }
                }
            }.execute();

            return true;
        }

        // Hide the web view while the OAuth callback page loads
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Recomputed at the start of every page load, so leaving the callback page clears the
            // flag.
            mHideWebView = url.startsWith(RETURNED_LOGIN_URL);
        }
    }
}
