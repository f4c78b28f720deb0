package kr.co.evnoto.smartonepass.Fragment;

/**
 * Host interfaces shared by the section fragments.
 */
public final class FragmentListeners {

    /**
     * Must be implemented by the activity that hosts OnboardingFragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
