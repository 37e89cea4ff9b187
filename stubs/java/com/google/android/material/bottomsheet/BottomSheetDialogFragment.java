// Stand-in for Material Components' com.google.android.material.bottomsheet.BottomSheetDialogFragment: the members this app calls, on android.app.DialogFragment.
package com.google.android.material.bottomsheet;

import android.app.Activity;
import android.app.DialogFragment;

public class BottomSheetDialogFragment extends DialogFragment {
    /** The activity this fragment is attached to. */
    public Activity getLifecycleActivity() {
        return getActivity();
    }
}
