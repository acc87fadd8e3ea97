// Stand-in for SpotsDialog (a progress dialog library whose served version lacks Builder): a
// non-cancelable "Loading" dialog.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class SpotsDialog extends AlertDialog {
    SpotsDialog(Context context, int theme) {
        super(context, theme);
        setMessage("Loading...");
        setCancelable(false);
    }

    public static class Builder {
        private Context context;
        private int theme;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public AlertDialog build() {
            return new SpotsDialog(context, theme);
        }
    }
}
