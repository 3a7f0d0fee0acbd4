/*
 * Builds a plain Dialog from the app's alert_dialog layout and fills it from the Builder's fields.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.yektamaram.mobank.R;

/**
 * Stand-in for the support library's AlertDialog, with its Builder: a title (R.id.alertTitle, with
 * the icon beside it), a message (android.R.id.message) and one button (android.R.id.button1) that
 * calls its listener and closes the dialog.
 */
public class AlertDialog extends Dialog {

    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, message, buttonText;
        private DialogInterface.OnClickListener listener;
        private int iconId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.buttonText = text;
            this.listener = listener;
            return this;
        }

        /** Sets the icon beside the title. */
        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        /** Builds the dialog, shows it and returns it. */
        public AlertDialog show() {
            final AlertDialog dialog = new AlertDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog);
            TextView titleView = (TextView) dialog.findViewById(R.id.alertTitle);
            titleView.setText(title);
            // The icon goes after the title here, whereas the library's dialog shows it before the
            // title.
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
            ((TextView) dialog.findViewById(android.R.id.message)).setText(message);
            // Unlike the library, this button stays visible even when no button text was set.
            Button button = (Button) dialog.findViewById(android.R.id.button1);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
            return dialog;
        }
    }
}
