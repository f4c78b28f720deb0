/*
 * Shows onboarding pages in a ViewFlipper that the user pages through by horizontal swipes, with
 * three dot views marking the current page. onCreateView clears the flipper, inflates one page per
 * image with its header and step text, installs the touch listener and sets the initial dot state.
 * The touch listener records the x position on finger down, compares it on finger up to move
 * forward or back, and refreshes the dots after every touch event. The host must implement
 * FragmentListeners.OnFragmentInteractionListener or attaching throws.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import kr.co.evnoto.smartonepass.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class OnboardingFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public View dot1;
    public View dot2;
    public View dot3;

    public ViewFlipper flipper;

    public FragmentListeners.OnFragmentInteractionListener listener;

    /**
     * Shared between touch events: written on ACTION_DOWN and read on the following ACTION_UP to
     * decide the swipe direction.
     */
    public int lastTouchX = 0;

    /**
     * Returning true for every event, including ACTION_DOWN, is what makes the flipper keep
     * receiving the move and up events of the gesture.
     */
    public final View.OnTouchListener swipeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchX = (int) event.getX();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int currentX = (int) event.getX();
                // Finger moved left, e.g. down at x=300 and up at x=120, so the next page is
                // shown; equal positions change nothing.
                if (lastTouchX > currentX) {
                    // Bounds check keeps the last page from wrapping to the first.
                    if (flipper.getDisplayedChild() < flipper.getChildCount() - 1) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_out));
                        flipper.showNext();
                    }
                } else if (lastTouchX < currentX) {
                    // Bounds check keeps the first page from wrapping to the last.
                    if (flipper.getDisplayedChild() > 0) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out));
                        flipper.showPrevious();
                    }
                }
                // Keeps the stored x at the release point; the next ACTION_DOWN overwrites it
                // anyway.
                lastTouchX = currentX;
            }
            // Runs for every event type, not just ACTION_UP, so the dots always reflect the
            // displayed child.
            int index = flipper.getDisplayedChild();
            updateIndicator(index);
            return true;
        }
    };

    public OnboardingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentListeners.OnFragmentInteractionListener) {
            listener = (FragmentListeners.OnFragmentInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof FragmentListeners.OnFragmentInteractionListener) {
            listener = (FragmentListeners.OnFragmentInteractionListener) activity;
        }
        else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Highlights exactly one dot for indexes 0 to 2; any other index leaves the dots as they were.
     */
    public void updateIndicator(int index) {
        switch (index) {
            case 0: {
                dot1.setBackgroundResource(R.drawable.circle_indicator_selected);
                dot2.setBackgroundResource(R.drawable.circle_indicator_unselected);
                dot3.setBackgroundResource(R.drawable.circle_indicator_unselected);
                break;
            }
            case 1: {
                dot1.setBackgroundResource(R.drawable.circle_indicator_unselected);
                dot2.setBackgroundResource(R.drawable.circle_indicator_selected);
                dot3.setBackgroundResource(R.drawable.circle_indicator_unselected);
                break;
            }
            case 2: {
                dot1.setBackgroundResource(R.drawable.circle_indicator_unselected);
                dot2.setBackgroundResource(R.drawable.circle_indicator_unselected);
                dot3.setBackgroundResource(R.drawable.circle_indicator_selected);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View f = inflater.inflate(R.layout.dialog_onboard_layout_old, container, false);
        dot1 = f.findViewById(R.id.dot1);
        dot2 = f.findViewById(R.id.dot2);
        dot3 = f.findViewById(R.id.dot3);

        flipper = f.findViewById(R.id.flipper_onboard);
        // Drops any children declared in the layout so the flipper holds only the pages added
        // below.
        flipper.removeAllViews();
        // The page count comes from this array; with two images the third dot is never selected by
        // swiping.
        int[] imgs = {
                R.drawable.ic_onboard_1, R.drawable.ic_onboard_2
        }; // 화면 이미지
        // Both arrays are indexed by page, so each needs at least as many entries as imgs or the
        // loop throws ArrayIndexOutOfBoundsException.
        String[] headerText = getResources().getStringArray(R.array.onboard_headers);
        String[] stepText = getResources().getStringArray(R.array.onboard_steps);
        for (int i = 0; i < imgs.length; i++) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_onboard, null);
            ((ImageView) view.findViewById(R.id.img_onboard)).setImageResource(imgs[i]);
            ((TextView) view.findViewById(R.id.txt_header)).setText(headerText[i]);
            ((TextView) view.findViewById(R.id.txt_step)).setText(stepText[i]);
            flipper.addView(view);
        }

        // Swipes are detected on the flipper itself, so touches on its pages reach this listener.
        flipper.setOnTouchListener(swipeListener);
        // Sets the dots once for the initial page, since the listener only updates them after a
        // touch.
        updateIndicator(flipper.getDisplayedChild());
        return f;
    }

}
