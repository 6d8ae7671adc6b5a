/*
 * Shows the privacy text and, when the user taps accept, stores in the shared preferences that it
 * has been seen, then opens RegisterActivity. The view holder keeps the looked-up views and
 * applies the app fonts to the accept button and the heading.
 */
package cynoto.android.crowdguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bluejamesbond.text.DocumentView;

public class PrivacyActivity extends Activity {
	ViewHolder vh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        this.initViewHolder();
    }

    public void initViewHolder() {
		this.vh = new ViewHolder();
		vh.accept = (TextView) findViewById(R.id.accept);
        vh.t1 = (TextView) findViewById(R.id.t1);
        vh.t2 = (DocumentView) findViewById(R.id.t2);
		MainApplication.setFont(vh.accept);
        MainApplication.setBoldFont(vh.t1);

        vh.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is on disk before this activity
                // finishes and the next screen starts.
                MainApplication.preferences.edit().putBoolean(MainApplication.PRIVACY_IS_SHOWN, true).commit();
                // Finishing here removes the privacy screen, so Back from RegisterActivity does
                // not return to it.
                finish();
                Intent intent = new Intent(PrivacyActivity.this, RegisterActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
	}

    public static class ViewHolder {
        TextView t1;
        DocumentView t2;
		TextView accept;
    }
}
