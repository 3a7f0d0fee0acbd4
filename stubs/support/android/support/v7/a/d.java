package android.support.v7.a;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.yektamaram.mobank.R;

/**
 * Stand-in for the support library's AlertDialog under its obfuscated name, with its builder d.a:
 * a title (R.id.alertTitle, with the icon beside it), a message (android.R.id.message) and one
 * button (android.R.id.button1) that calls its listener and closes the dialog.
 */
public class d extends Dialog {

    d(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence title, message, buttonText;
        private DialogInterface.OnClickListener listener;
        private int iconId;

        public a(Context context) {
            this.context = context;
        }

        /** Sets the title. */
        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the button's text and what it does. */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            this.buttonText = text;
            this.listener = listener;
            return this;
        }

        /** Sets the icon beside the title. */
        public a a(int iconId) {
            this.iconId = iconId;
            return this;
        }

        /** Builds the dialog, shows it and returns it. */
        public d c() {
            final d dialog = new d(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog);
            TextView titleView = (TextView) dialog.findViewById(R.id.alertTitle);
            titleView.setText(title);
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
            ((TextView) dialog.findViewById(android.R.id.message)).setText(message);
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
