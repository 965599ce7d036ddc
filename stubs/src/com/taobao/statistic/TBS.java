/*
 * Stand-in for the analytics SDK, which no registry serves. It sends nothing anywhere: each event
 * the app reports is only written to the log.
 */
package com.taobao.statistic;

import android.util.Log;

import java.util.Arrays;

public class TBS {

    private static final String TAG = "TBS";

    private static void log(String event, Object... args) {
        Log.d(TAG, event + " " + Arrays.toString(args));
    }

    public static class Adv {
        public static void itemSelectedOnPage(String page, CT type, String name, int position, String... args) {
            log("itemSelected", page, type, name, position, Arrays.toString(args));
        }

        public static void ctrlClickedOnPage(String page, CT type, String name, String... args) {
            log("ctrlClicked", page, type, name, Arrays.toString(args));
        }

        public static void enterWithPageName(String page, String name, String... args) {
            log("enter", page, name, Arrays.toString(args));
        }

        public static void leave(String page, String... args) {
            log("leave", page, Arrays.toString(args));
        }
    }

    public static class Page {
        public static void enterWithPageName(String page, String name) {
            log("pageEnter", page, name);
        }

        public static void leave(String page) {
            log("pageLeave", page);
        }
    }
}
