/*
 * Reveals the second caption and three images on a schedule once startAnimation is called: the
 * caption at 1000 ms and the images at 2000, 2500 and 3000 ms. Each delay counts from the call,
 * not from the step before, so the images appear 500 ms apart. Nothing here hides them again, so
 * on a later run they are already visible. animationStarted blocks a second run until the last
 * step clears it.
 */
package cynoto.android.crowdguard.Tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.R;

public class Page6Fragment extends Fragment {

    /**
     * Static and replaced on each view creation; the delayed runnables read it when they fire.
     */
    public static ViewHolder vh;

    boolean animationStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial6, container, false);

        initViewHolder(view);

        return view;
    }

    public void startAnimation(){
        if(!animationStarted) {
            animationStarted=true;
            // Each step uses its own Handler bound to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vh.t2.setVisibility(View.VISIBLE);
                }
            }, 1000);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vh.i1.setVisibility(View.VISIBLE);
                }
            }, 2000);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vh.i2.setVisibility(View.VISIBLE);
                }
            }, 2500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vh.i3.setVisibility(View.VISIBLE);
                    animationStarted=false;
                }
            }, 3000);
        }
    }

    public void initViewHolder(View view){
        // Only the two captions get the app font; the images keep their layout settings.
        vh=new ViewHolder();
        vh.t1= (TextView) view.findViewById(R.id.t1);
        vh.t2= (TextView) view.findViewById(R.id.t2);
        vh.i1= (ImageView) view.findViewById(R.id.i1);
        vh.i2= (ImageView) view.findViewById(R.id.i2);
        vh.i3= (ImageView) view.findViewById(R.id.i3);

        /**---   set fonts   ---**/
        MainApplication.setFont(vh.t1);
        MainApplication.setFont(vh.t2);
    }

    public static class ViewHolder {

        TextView t1, t2;
        ImageView i1, i2, i3;
    }

}
