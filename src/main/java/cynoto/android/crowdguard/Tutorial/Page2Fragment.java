/*
 * Plays a bundled raw video in a loop once the button is pressed, swapping the first caption for
 * the second. The video URI is set when the view is created, so playback waits only for the press.
 * Looping is switched on in the prepared callback because the MediaPlayer is handed over only
 * then.
 */
package cynoto.android.crowdguard.Tutorial;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import cynoto.android.crowdguard.R;

public class Page2Fragment extends Fragment {

    private TextView t2_1, t2_2;
    private Button startVideo;

    private VideoView tutorialVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial2, container, false);

        t2_1= (TextView) view.findViewById(R.id.t2_1);
        t2_2= (TextView) view.findViewById(R.id.t2_2);

        tutorialVideo = (VideoView) view.findViewById(R.id.videoViewTutorail2);

        /**---   select video uri   ---**/
        Uri tutorialVideoUri= Uri.parse("android.resource://"+getActivity().getPackageName()+"/"+R.raw.tutorial_video_2);
        tutorialVideo.setVideoURI(tutorialVideoUri);

        startVideo= (Button) view.findViewById(R.id.btnStartVideoTutorial2);
        startVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE keeps the first caption's space, so the layout does
                // not shift when the captions swap.
                t2_1.setVisibility(View.INVISIBLE);
                t2_2.setVisibility(View.VISIBLE);
                tutorialVideo.start(); //start the video
            }
        });

        /**---   set looping   ---**/
        tutorialVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });

        return view;
    }
}
