/*
 * Inflates the third tutorial page and puts its two text views, t1 and t2, into a ViewHolder that
 * both get the app font through MainApplication.setFont. The holder sits in a public static field,
 * so it is reachable from outside the fragment and is replaced each time onCreateView runs.
 */
package cynoto.android.crowdguard.Tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.R;

/**
 * Third tutorial page, a static one.
 */
public class Page3Fragment extends Fragment {

    /**
     * Holds only the views of the page inflated most recently; it is null until the first
     * onCreateView.
     */
    public static ViewHolder vh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial3, container, false);

        initViewHolder(view);

        return view;
    }

    /**
     * Must run on the freshly inflated page view, because the views are looked up from it.
     */
    public void initViewHolder(View view){
        vh=new ViewHolder();
        vh.t1= (TextView) view.findViewById(R.id.t1);
        vh.t2= (TextView) view.findViewById(R.id.t2);

        /**---   set fonts   ---**/
        MainApplication.setFont(vh.t1);
        MainApplication.setFont(vh.t2);
    }

    public static class ViewHolder {

        TextView t1, t2;
    }

}
