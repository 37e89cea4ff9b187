// Stand-in for Material Components' com.google.android.material.bottomsheet.BottomSheetDialogFragment, on android.app.DialogFragment.
package com.google.android.material.bottomsheet;

import android.app.DialogFragment;

public class BottomSheetDialogFragment extends DialogFragment {
}
