package io.yunos.bbs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import io.yunos.bbs.support.database.DatabaseHelper;
import io.yunos.bbs.support.database.DatabaseManager;
import io.yunos.bbs.login.LoginManager;
import io.yunos.bbs.ui.post.WebViewActivity;
import io.yunos.bbs.utils.HttpUtils;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ForumServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against the stand-in forum server, with a fresh database and signed out. */
public abstract class AppTestSupport {

    @BeforeClass
    public static void startServer() {
        ForumServer.ensureRunning();
    }

    @Before
    public void resetState() throws Exception {
        ForumServer.reset();
        // The database singletons outlive Robolectric's application between tests.
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, DatabaseManager.class}) {
            Field f = c.getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void signIn(String token) {
        context().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("token", token).commit();
    }

    /** Lets background tasks and the main looper run until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The texts of every TextView under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** The sign-in page's answer to its form posted with this account and password. */
    protected static String postSignInForm(String account, String password) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("account", account));
        form.add(new BasicNameValuePair("password", password));
        StringBuffer page = new StringBuffer();
        HttpUtils.doHttpUrlConnectionPostMethod("https://m.forum.example/member/login.htm", page, form);
        return page.toString();
    }

    /** The ticket that the page's script hands to Android.setLoginTicket, or null. */
    protected static String ticketIn(String page) {
        Matcher m = Pattern.compile("Android\\.setLoginTicket\\(\"([^\"]+)\"\\)").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Signs in on the page of the LoginManager that {@code from} has just started for a result: the page's
     * ticket goes to WebViewActivity's "Android" interface and each result back along the chain to {@code from}.
     */
    protected static void signInOnPage(Activity from, String account, String password) throws Exception {
        Intent login = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.class.getName(), login.getComponent().getClassName());
        LoginManager manager = Robolectric.buildActivity(LoginManager.class, login).setup().get();
        Intent pageIntent = shadowOf(manager).getNextStartedActivityForResult().intent;
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pageIntent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.web_view_webview);
        callPage(webView, "setLoginTicket", ticketIn(postSignInForm(account, password)));
        shadowOf(manager).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(from).receiveResult(login, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
    }

    /** The title in the screen's title bar (HWActivity's bar: back key, then title). */
    protected static String titleOf(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return texts(((ViewGroup) root.getChildAt(0)).getChildAt(1)).get(0);
    }

    /** Makes the active network a connected one of this ConnectivityManager type, or none for -1. */
    protected static void network(int type) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** Posts the name/value pairs to the stand-in server as another client would; the answer's body. */
    protected static String serverPost(String url, String... pairs) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        StringBuffer answer = new StringBuffer();
        HttpUtils.doHttpUrlConnectionPostMethod(url, answer, form);
        return answer.toString();
    }

    /** Makes the stand-in server answer requests to this path with an error (500) until the next reset. */
    protected static void failing(String path) throws Exception {
        new java.net.URL("http://127.0.0.1/_stub/fail?path=" + path).openStream().close();
    }

    /** Calls a method of the web view's "Android" interface with string arguments, as the page's script would. */
    protected static void callPage(WebView webView, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /** The bitmap that the image view shows, or null. */
    protected static Bitmap shownBitmap(android.widget.ImageView view) {
        return view.getDrawable() == null ? null : ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The device's back key, pressed and let go. */
    protected static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the image button, picks the camera and saves a small PNG where the camera was asked to: its request. */
    protected static IntentForResult takePhoto(Activity activity, int button) throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        activity.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        return camera;
    }

    /** The device's media scanner, asked about the camera's file when the camera starts: it keeps the file's address. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String file, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(file)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Waits until the image view shows the image that the server serves at url (same colour, in RGB 565). */
    protected static void waitForImage(final android.widget.ImageView view, String url) throws Exception {
        final int want;
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
            want = b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xf8fcf8;
        }
        waitFor("image " + url, () -> {
            if (!(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) {
                return false;
            }
            android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
            return (shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) & 0xf8fcf8) == want;
        });
    }
}
