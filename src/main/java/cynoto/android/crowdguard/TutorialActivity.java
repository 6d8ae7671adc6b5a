/*
 * Shows a seven-page onboarding pager with a row of dots and a Next/Finish button; the last page's
 * button records TUTORIAL_IS_SHOWN and opens the map screen. Swipes and button taps both lead to
 * onPageSelected, which stores selectedPage, recolours the dots, starts the page's animation and
 * sets the button label. A static instance is set in onResume and cleared in onDestroy, and the
 * static vh holds the views.
 */
package cynoto.android.crowdguard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cynoto.android.crowdguard.Tutorial.Page1Fragment;
import cynoto.android.crowdguard.Tutorial.Page2Fragment;
import cynoto.android.crowdguard.Tutorial.Page3Fragment;
import cynoto.android.crowdguard.Tutorial.Page4Fragment;
import cynoto.android.crowdguard.Tutorial.Page5Fragment;
import cynoto.android.crowdguard.Tutorial.Page6Fragment;
import cynoto.android.crowdguard.Tutorial.Page7Fragment;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity
{
    public static ViewHolder vh;
    public static class ViewHolder
    {
        View c1;
        View c2;
        View c3;
        View c4;
        View c5;
        View c6;
        View c7;

        TextView t1;

        ViewPager viewPager;
        LinearLayout next;
    }

    /**
     * Has to match the seven dots c1 to c7 and the seven fragments returned by getItem.
     */
    public final int TUTORIAL_PAGES_NUM = 7;

    /**
     * Set in onPageSelected and read by the Next button to decide where to go.
     */
    public int selectedPage;

    @Override
    public void onBackPressed()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        initViewHolder();

        // The first dot is coloured directly, since selecting page 0 while it is already current
        // does not call onPageSelected.
        changeCircle(0);
        vh.viewPager.setCurrentItem(0);
    }

    /**
     * Paints the dot at index selected black and the rest white; an index outside 0 to 6 leaves
     * all of them white.
     */
    public void changeCircle(int selected)
    {
        List<View> tabsIcons = new ArrayList<View>();
        tabsIcons.add(vh.c1);
        tabsIcons.add(vh.c2);
        tabsIcons.add(vh.c3);
        tabsIcons.add(vh.c4);
        tabsIcons.add(vh.c5);
        tabsIcons.add(vh.c6);
        tabsIcons.add(vh.c7);

        for(int i = 0 ; i < tabsIcons.size() ; i++)
        {
            if(i == selected)
            {
                tabsIcons.get(i).setBackgroundResource(R.drawable.circle_black);
            }
            else
            {
                tabsIcons.get(i).setBackgroundResource(R.drawable.circle_white);
            }
        }
    }

    public class ViewPagerAdapter extends FragmentPagerAdapter
    {

        public ViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return TUTORIAL_PAGES_NUM;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Position n gives Page(n+1)Fragment; any other position returns null, which getCount
            // keeps from being requested.
            return position == 0 ? new Page1Fragment() :
                    position == 1 ? new Page2Fragment() :
                            position == 2 ? new Page3Fragment() :
                                    position == 3 ? new Page4Fragment() :
                                            position == 4 ? new Page5Fragment() :
                                                    position == 5 ? new Page6Fragment() :
                                                            position == 6 ? new Page7Fragment() : null;
        }
    }

    public void initViewHolder()
    {
        vh = new ViewHolder();



        vh.c1 = findViewById(R.id.c1);
        vh.c2 = findViewById(R.id.c2);
        vh.c3 = findViewById(R.id.c3);
        vh.c4 = findViewById(R.id.c4);
        vh.c5 = findViewById(R.id.c5);
        vh.c6 = findViewById(R.id.c6);
        vh.c7 = findViewById(R.id.c7);


        vh.next = (LinearLayout)findViewById(R.id.next);
        vh.t1 = (TextView)findViewById(R.id.t1);

        vh.viewPager = (ViewPager)findViewById(R.id.viewPager);


        //Fonts
        MainApplication.setFont(vh.t1);



        // Keeping all seven pages alive ensures startFragmentAnimations can find each fragment by
        // tag.
        vh.viewPager.setOffscreenPageLimit(TUTORIAL_PAGES_NUM);
        vh.viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        vh.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                selectedPage = position;
                changeCircle(position);

                startFragmentAnimations(position);

                if(position == TUTORIAL_PAGES_NUM - 1)
                    vh.t1.setText(getString(R.string.finish));
                else
                    vh.t1.setText(getString(R.string.next));

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        vh.next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts on selectedPage: pages 0 to 4 move forward with the label Next, page 5
                // moves to the last page with the label Finish, and page 6 calls finishActivity.
                for(int i = 0 ; i < TUTORIAL_PAGES_NUM ; i++)
                {
                    if(i == selectedPage)
                    {
                        if(i < TUTORIAL_PAGES_NUM - 2)
                        {
                            vh.t1.setText(getString(R.string.next));
                            vh.viewPager.setCurrentItem(i + 1);
                            changeCircle(i + 1);
                        }
                        else if(i == TUTORIAL_PAGES_NUM - 2)
                        {
                            vh.t1.setText(getString(R.string.finish));
                            vh.viewPager.setCurrentItem(i + 1);
                            changeCircle(i + 1);
                        }
                        else if(i == TUTORIAL_PAGES_NUM - 1)
                            finishActivity();

                        break;
                    }
                }
            }
        });
    }

    public void startFragmentAnimations(int position)
    {
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and
        // position; only pages 0, 4, 5 and 6 have an animation started, each cast to the class
        // getItem returns there.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" +R.id.viewPager+ ":" + position);

        if(fragment != null && position == 0)
            ((Page1Fragment)fragment).startAnimation();

        if(fragment != null && position == 4)
            ((Page5Fragment)fragment).startAnimation();

        if(fragment != null && position == 5)
            ((Page6Fragment)fragment).startAnimation();

        if(fragment != null && position == 6)
            ((Page7Fragment)fragment).startAnimation();
    }

    public void finishActivity()
    {
        finish();
        // commit() writes the flag synchronously, so the next RegisterActivity launch already sees
        // the tutorial as shown.
        MainApplication.preferences.edit().putBoolean(MainApplication.TUTORIAL_IS_SHOWN, true).commit();

        Intent intent = new Intent(this, MapsActivity.class);
        startActivity(intent);
    }

    public static TutorialActivity instance;

    /**
     * Returns the tutorial while it is between onResume and onDestroy, otherwise null.
     */
    public static TutorialActivity getInstance()
    {
        if (instance == null)
            return null;
        else
            return instance;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onDestroy()
    {
        instance = null;
        super.onDestroy();
    }
}
