/*
 * Shows a one-time agreement screen before the app's main screen and remembers the answer in
 * private preferences. When the AGREE flag is already true, it opens MainActivity at once.
 * Otherwise it shows two buttons: agreeing stores the flag and then opens MainActivity, and
 * refusing only closes this screen.
 */
package io.yunos.bbs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import io.yunos.bbs.ui.main.MainActivity;

public class DummyActivity extends Activity implements View.OnClickListener {

    private SharedPreferences sp;

    private Button ctaAgreeButton;

    private Button ctaRefuseButton;

    private final static String FILE_TAG = "ChinaTADialog";

    private final static String BOOLEAN_TAG = "AGREE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // isUserAgreeCtaInfo also assigns sp, which onClick later edits. So it must run before any
        // button can be clicked.
        if (!isUserAgreeCtaInfo()) {
            setContentView(R.layout.cta_layout);
            ctaAgreeButton = (Button) findViewById(R.id.cta_yes_button);
            ctaAgreeButton.setOnClickListener(this);

            ctaRefuseButton = (Button) findViewById(R.id.cta_no_button);
            ctaRefuseButton.setOnClickListener(this);
        } else {
            jumpToMainActivity();
        }
    }

    private boolean isUserAgreeCtaInfo() {
        sp = getSharedPreferences(FILE_TAG, MODE_PRIVATE);
        return sp.getBoolean(BOOLEAN_TAG, false);
    }

    private void jumpToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing here removes this screen from the back stack, so Back from MainActivity does
        // not return to it.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cta_yes_button:
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(BOOLEAN_TAG, true);
                // apply updates the in-memory value at once and writes to disk in the background.
                // The flag is therefore already readable when MainActivity starts.
                editor.apply();
                jumpToMainActivity();
                break;
            case R.id.cta_no_button:
                finish();
                break;
            default:
                break;
        }
    }

}
