/*
 * Shows a looping raw video after the button press and replaces the first caption with the second
 * at that moment. The URI is set up front when the view is built; the MediaPlayer only becomes
 * available in the prepared callback, which is where looping is turned on.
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

public class Page4Fragment extends Fragment {

    private TextView t4_1, t4_2;
    private Button startVideo;

    private VideoView tutorialVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial4, container, false);

        t4_1= (TextView) view.findViewById(R.id.t4_1);
        t4_2= (TextView) view.findViewById(R.id.t4_2);

        tutorialVideo = (VideoView) view.findViewById(R.id.videoViewTutorail4);

        /**---   select video uri   ---**/
        Uri tutorialVideoUri= Uri.parse("android.resource://"+getActivity().getPackageName()+"/"+R.raw.tutorial_video_4);
        tutorialVideo.setVideoURI(tutorialVideoUri);

        startVideo= (Button) view.findViewById(R.id.btnStartVideoTutorial4);
        startVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE keeps the first caption's layout space, unlike GONE, so nothing moves
                // when the second one appears.
                t4_1.setVisibility(View.INVISIBLE);
                t4_2.setVisibility(View.VISIBLE);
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
