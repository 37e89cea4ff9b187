// Stand-in for androidx.appcompat.app.AlertDialog (AndroidX AppCompat): the members this app calls, on android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog m_dialog;

        public Builder(Context context) {
            m_dialog = new AlertDialog(context);
        }

        public Builder setTitle(CharSequence title) {
            m_dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            m_dialog.setMessage(message);
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            m_dialog.setButton(BUTTON_NEUTRAL, text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            m_dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            m_dialog.setOnCancelListener(listener);
            return this;
        }

        /**
         * Hands back the one dialog made in the constructor, so repeated calls give the same
         * instance, unlike AppCompat, whose create() makes a new dialog each time.
         */
        public AlertDialog create() {
            return m_dialog;
        }
    }
}
