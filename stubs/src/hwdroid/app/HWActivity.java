/*
 * Stand-in for the base activity of the hwdroid UI framework, which no registry serves.
 * It gives the app's screens what they call: their layout under a plain title bar, a back key in
 * that bar, and a title. It is not the framework; it only lets the app's own code run.
 */
package hwdroid.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HWActivity extends Activity {

    private Button backKey;

    private TextView titleView;

    /** Puts the layout below a simple title bar that holds a back key and the title. */
    public void setActivityContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.parseColor("#52B800"));
        backKey = new Button(this);
        backKey.setText("返回");
        backKey.setVisibility(View.GONE);
        backKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackKey();
            }
        });
        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setPadding(16, 16, 16, 16);
        bar.addView(backKey);
        bar.addView(titleView);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        getLayoutInflater().inflate(layoutResID, root, true);
        View content = root.getChildAt(1);
        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    public void showBackKey(boolean show) {
        backKey.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onBackKey() {
        finish();
    }

    public void setTitle2(CharSequence title) {
        titleView.setText(title);
    }
}
