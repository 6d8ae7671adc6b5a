/*
 * Counts presses on a button up to five, showing each count on the button; the fifth press hides
 * the second caption and one second later shows the third. startAnimation resets the count, label
 * and captions, but onCreateView does not call it, so without a call the count starts at zero and
 * the label comes from the layout. The animationStarted flag blocks that reset from its first call
 * until the delayed step after the fifth press.
 */
package cynoto.android.crowdguard.Tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.R;

public class Page5Fragment extends Fragment {

    /**
     * Static, so the latest created view replaces it for all instances, and the click listener
     * reads it at click time.
     */
    public static ViewHolder vh;

    boolean animationStarted;
    int clickedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial5, container, false);

        initViewHolder(view);

        return view;
    }

    public void startAnimation(){
        if(!animationStarted) {
            animationStarted=true;
            clickedCount=0;
            vh.t2.setVisibility(View.VISIBLE);
            vh.lockScreen.setText(getString(R.string.lock_screen));
            vh.t3.setVisibility(View.GONE);
        }
    }

    public void initViewHolder(View view){
        vh=new ViewHolder();
        vh.t1= (TextView) view.findViewById(R.id.t1);
        vh.t2= (TextView) view.findViewById(R.id.t2);
        vh.t3= (TextView) view.findViewById(R.id.t3);
        vh.lockScreen= (Button) view.findViewById(R.id.lockScreen);

        /**---   set fonts   ---**/
        MainApplication.setFont(vh.t1);
        MainApplication.setFont(vh.t2);
        MainApplication.setFont(vh.t3);
        MainApplication.setFont(vh.lockScreen);

        vh.lockScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses after the fifth are ignored: at 5 the test fails and the label stays at
                // 5.
                if(clickedCount<5){
                    clickedCount++;
                    vh.lockScreen.setText(String.valueOf(clickedCount));
                    if(clickedCount==5) {
                        vh.t2.setVisibility(View.GONE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vh.t3.setVisibility(View.VISIBLE);
                                // Clearing the flag here lets the next startAnimation reset the
                                // count to zero.
                                animationStarted = false;
                            }
                        },1000);
                    }
                }
            }
        });
    }

    public static class ViewHolder {

        TextView t1, t2, t3;
        Button lockScreen;
    }

}
