/*
 * Robolectric tests of the first start: the route from the launcher through registration, tutorial
 * and privacy notice, the tutorial's page indicator, Next button and per-page reactions, and the
 * privacy screen's Accept. launch() starts a screen from an intent as the system would, and
 * assertStarts reads which screen it started next. The two flags in MainApplication.preferences,
 * TUTORIAL_IS_SHOWN and PRIVACY_IS_SHOWN, decide where the registration screen leads, and the
 * tests set them by hand between launches.
 */
package cynoto.android.crowdguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, the tutorial and the privacy notice. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    /** Starts the screen the intent names, as the system would, and returns it. */
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        // A screen that finishes during create only redirects, so its later lifecycle steps are
        // left out.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStarts(Activity from, Class<?> screen) {
        Intent intent = next(from);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        // Compares class names, as the intent names its screen by component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    // Launcher with nobody registered -> registration -> tutorial; then privacy; then the form.
    @Test
    public void firstStartLeadsThroughTutorialAndPrivacyToRegistration() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher screen is the map, which with nobody registered must finish at once and
        // start registration.
        Activity maps = launch(launcher);
        assertTrue(maps instanceof MapsActivity);
        assertTrue(maps.isFinishing());
        assertStarts(maps, RegisterActivity.class);

        Activity register = launch(new Intent(maps, RegisterActivity.class));
        assertTrue(register.isFinishing());
        assertStarts(register, TutorialActivity.class);
        Activity tutorial = launch(new Intent(register, TutorialActivity.class));
        assertNotNull(MainApplication.custom_font);
        // The Next button's label must carry the same Typeface instance as
        // MainApplication.custom_font.
        assertSame(MainApplication.custom_font, ((TextView) tutorial.findViewById(R.id.next).findViewById(R.id.t1)).getTypeface());

        // commit() writes the flag at once, so the next registration launch sees it and moves on
        // to the privacy screen.
        MainApplication.preferences.edit().putBoolean(MainApplication.TUTORIAL_IS_SHOWN, true).commit();
        register = launch(new Intent(maps, RegisterActivity.class));
        assertTrue(register.isFinishing());
        assertStarts(register, PrivacyActivity.class);

        MainApplication.preferences.edit().putBoolean(MainApplication.PRIVACY_IS_SHOWN, true).commit();
        register = launch(new Intent(maps, RegisterActivity.class));
        // With both flags set, registration stays open at the phone number step, with the code
        // step hidden.
        assertFalse(register.isFinishing());
        assertEquals(View.VISIBLE, register.findViewById(R.id.phoneNumberLayout).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.codeLayout).getVisibility());
    }

    private static int circleOf(Activity tutorial, int id) {
        // The id of the resource the drawable was created from tells black from white circles.
        return shadowOf(tutorial.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void assertPage(Activity tutorial, int page, String label) {
        int[] circles = {R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6, R.id.c7};
        assertEquals(page, ((ViewPager) tutorial.findViewById(R.id.viewPager)).getCurrentItem());
        for (int i = 0; i < circles.length; i++) {
            // For page 3, for example, only c4 (index 3) must be black and the other six white.
            assertEquals("circle " + (i + 1), i == page ? R.drawable.circle_black : R.drawable.circle_white, circleOf(tutorial, circles[i]));
        }
        assertEquals(label, ((TextView) tutorial.findViewById(R.id.next).findViewById(R.id.t1)).getText().toString());
    }

    // Next walks the 7 pages with the indicator, the last says Finish; Finish stores the flag, opens the map.
    @Test
    public void tutorialNextWalksPagesAndFinishOpensMap() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View next = tutorial.findViewById(R.id.next);
        assertPage(tutorial, 0, "Next");
        // Six clicks move from page 0 to page 6; only the last page must be labelled Finish.
        for (int page = 1; page < 7; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertPage(tutorial, page, page == 6 ? "Finish" : "Next");
        }
        // The flag must stay unset until Finish is pressed, not merely when the last page is
        // reached.
        assertFalse(MainApplication.preferences.getBoolean(MainApplication.TUTORIAL_IS_SHOWN, false));
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(MainApplication.preferences.getBoolean(MainApplication.TUTORIAL_IS_SHOWN, false));
        assertStarts(tutorial, MapsActivity.class);
    }

    // A swipe moves the indicator and label too, and Next after a swipe goes on from there.
    @Test
    public void tutorialSwipesKeepIndicatorLabelAndNextInStep() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
        // setCurrentItem stands for a swipe, so indicator and label must follow a page change from
        // any source.
        pager.setCurrentItem(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(tutorial, 6, "Finish");
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(tutorial, 2, "Next");
        // After a jump back to page 2, Next must go to page 3, so it works from the current page
        // and not from a counter of its own.
        tutorial.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(tutorial, 3, "Next");
        assertFalse(tutorial.isFinishing());
        pager.setCurrentItem(6);
        shadowOf(Looper.getMainLooper()).idle();
        tutorial.findViewById(R.id.next).performClick();
        assertTrue(tutorial.isFinishing());
        assertStarts(tutorial, MapsActivity.class);
    }

    // Start-video swaps the captions (pages 2, 4); five lock taps then the last text (page 5); page 6 reveals its images.
    @Test
    public void tutorialPagesReactToTheirButtons() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View root = tutorial.getWindow().getDecorView();
        // Each row holds the start button, the first and second captions, the VideoView and its
        // raw video resource.
        int[][] videos = {{R.id.btnStartVideoTutorial2, R.id.t2_1, R.id.t2_2, R.id.videoViewTutorail2, R.raw.tutorial_video_2},
                {R.id.btnStartVideoTutorial4, R.id.t4_1, R.id.t4_2, R.id.videoViewTutorail4, R.raw.tutorial_video_4}};
        for (int[] v : videos) {
            assertEquals("android.resource://" + tutorial.getPackageName() + "/" + v[4],
                    shadowOf((VideoView) root.findViewById(v[3])).getVideoURIString());
            assertEquals(View.INVISIBLE, root.findViewById(v[2]).getVisibility());
            root.findViewById(v[0]).performClick();
            assertEquals(View.INVISIBLE, root.findViewById(v[1]).getVisibility());
            assertEquals(View.VISIBLE, root.findViewById(v[2]).getVisibility());
        }

        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment at position 4 is found by the tag "android:switcher:pagerId:position".
        View page5 = tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":4").getView();
        TextView lock = page5.findViewById(R.id.lockScreen);
        // Four taps must show "4" with t2 still visible.
        for (int tap = 1; tap <= 4; tap++) lock.performClick();
        assertEquals("4", lock.getText().toString());
        assertEquals(View.VISIBLE, page5.findViewById(R.id.t2).getVisibility());
        // Two more taps, six in all, must show "5", so the count stops at five, and hide t2 and
        // t3.
        lock.performClick();
        lock.performClick();
        assertEquals("5", lock.getText().toString());
        assertEquals(View.GONE, page5.findViewById(R.id.t2).getVisibility());
        assertEquals(View.GONE, page5.findViewById(R.id.t3).getVisibility());
        // t3 must appear again only after one more second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, page5.findViewById(R.id.t3).getVisibility());

        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        View page6 = tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":5").getView();
        // On page 6 the image i3 starts hidden and must be visible, with t2, i1 and i2, after
        // three seconds.
        assertEquals(View.INVISIBLE, page6.findViewById(R.id.i3).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        for (int id : new int[]{R.id.t2, R.id.i1, R.id.i2, R.id.i3}) {
            assertEquals(View.VISIBLE, page6.findViewById(id).getVisibility());
        }
    }

    // Accept stores privacyIsShown and opens the registration screen.
    @Test
    public void privacyAcceptStoresFlagAndOpensRegistration() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertFalse(MainApplication.preferences.getBoolean(MainApplication.PRIVACY_IS_SHOWN, false));
        privacy.findViewById(R.id.accept).performClick();
        // Accept must store the privacy flag, close the privacy screen and start registration.
        assertTrue(MainApplication.preferences.getBoolean(MainApplication.PRIVACY_IS_SHOWN, false));
        assertTrue(privacy.isFinishing());
        assertStarts(privacy, RegisterActivity.class);
    }
}
