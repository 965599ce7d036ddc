package io.yunos.bbs;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import io.yunos.bbs.support.database.DatabaseHelper;
import io.yunos.bbs.support.database.DatabaseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ForumServer;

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
}
