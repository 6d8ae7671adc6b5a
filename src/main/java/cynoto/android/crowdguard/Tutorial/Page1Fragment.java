/*
 * Binds the page's path view and two captions, then runs a timed sequence each time the view is
 * created: the path animation starts after 500 with a 4000 duration, the first caption appears at
 * 4500 ms, as the drawing ends, and the second at 6000 ms. The animationStarted flag makes further
 * calls do nothing until the last step clears it.
 */
package cynoto.android.crowdguard.Tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.eftimoff.androipathview.PathView;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.R;

public class Page1Fragment extends Fragment {

    /**
     * Static, so all instances share one holder; each new view replaces it, and pending runnables
     * read it when they fire, acting on the latest views.
     */
    public static ViewHolder vh;

    boolean animationStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial1, container, false);

        initViewHolder(view);

        startAnimation();

        return view;
    }

    public void startAnimation(){
        if(!animationStarted) {
            animationStarted=true;
            // Both captions are hidden first so a replay starts from a blank page.
            vh.t1.setVisibility(View.GONE);
            vh.t2.setVisibility(View.GONE);
            vh.pathView.getPathAnimator().
                    delay(500).
                    duration(4000).
                    interpolator(new AccelerateDecelerateInterpolator()).
                    start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vh.t1.setVisibility(View.VISIBLE);
                }
            }, 4500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vh.t2.setVisibility(View.VISIBLE);
                    // Cleared only at the last step, so calls in between are ignored.
                    animationStarted = false;
                }
            }, 6000);
        }
    }

    public void initViewHolder(View view){
        vh=new ViewHolder();

        vh.pathView= (PathView) view.findViewById(R.id.pathView);

        vh.t1= (TextView) view.findViewById(R.id.t1);
        vh.t2= (TextView) view.findViewById(R.id.t2);

        // set fonts
        MainApplication.setBoldFont(vh.t1);
        MainApplication.setFont(vh.t2);
    }

    /**
     * Holds the view references found in initViewHolder; its fields are filled only there.
     */
    public static class ViewHolder {

        PathView pathView;

        TextView t1, t2;
    }

}
