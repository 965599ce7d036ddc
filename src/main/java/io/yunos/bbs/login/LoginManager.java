/*
 * Runs the sign-in round trip between a caller and WebViewActivity. onCreate opens the sign-in
 * page for a result once. onActivityResult reads the ticket extra, and only a non-empty ticket is
 * stored as the token in the private user_info preferences and returned to the caller with
 * RESULT_OK. Any other outcome returns RESULT_CANCELED, and the activity finishes either way.
 */
package io.yunos.bbs.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import io.yunos.bbs.R;
import io.yunos.bbs.ui.post.WebViewActivity;

/**
 * 登录：打开登录网页，网页登录成功后通过Android.setLoginTicket返回票据，
 * 票据即为用户token，保存后以RESULT_OK返回给调用者（extra "token"）；
 * 登录未完成则返回RESULT_CANCELED，不保存任何内容。
 */
public class LoginManager extends Activity {

    private static final String LOGIN_URL = "https://m.forum.example/member/login.htm";

    /**
     * Preference file and key under which the ticket is kept as the user's token.
     */
    private static final String SP_NAME = "user_info";

    private static final String SP_KEY_TOKEN = "token";

    private static final int REQUEST_CODE_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the sign-in page is already open and its result will still arrive.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, WebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", LOGIN_URL);
            bundle.putString("title", getString(R.string.login_page_title));
            // "picked" makes WebViewActivity append "?" and the keyring to the url
            bundle.putString("flag", "picked");
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes leave the activity open.
        if (requestCode != REQUEST_CODE_LOGIN) {
            return;
        }
        String ticket = null;
        if (resultCode == RESULT_OK && data != null) {
            ticket = data.getStringExtra("ticket");
        }
        if (!TextUtils.isEmpty(ticket)) {
            SharedPreferences.Editor editor = getSharedPreferences(SP_NAME, MODE_PRIVATE).edit();
            editor.putString(SP_KEY_TOKEN, ticket);
            // commit writes at once, so the token is stored before the caller receives RESULT_OK
            // and reads it back.
            editor.commit();

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("token", ticket);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        } else {
            // Covers a back press, a failed result and an empty ticket alike.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
