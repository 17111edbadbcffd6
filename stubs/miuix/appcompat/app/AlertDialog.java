// Stand-in for the platform UI library's alert dialog (not served by any registry): a real android.app.AlertDialog underneath; the builder answers to its readable and its shortened names.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    final android.app.AlertDialog dialog;

    AlertDialog(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void cancel() {
        dialog.cancel();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {

        private final android.app.AlertDialog.Builder builder;
        private DialogInterface.OnShowListener onShowListener;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        // The framework builder has no show listener, so it is put on the dialog when built
        public Builder setOnShowListener(DialogInterface.OnShowListener listener) {
            onShowListener = listener;
            return this;
        }

        android.app.AlertDialog build() {
            android.app.AlertDialog dialog = builder.create();
            dialog.setOnShowListener(onShowListener);
            return dialog;
        }

        public AlertDialog create() {
            return new AlertDialog(build());
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        // The same builder under the shortened names other callers use

        public Builder A(CharSequence title) {
            return setTitle(title);
        }

        public Builder z(int titleId) {
            return setTitle(titleId);
        }

        public Builder m(CharSequence message) {
            return setMessage(message);
        }

        // A list of items in place of the message
        public Builder k(CharSequence[] items, DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return this;
        }

        public Builder v(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        public Builder w(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder o(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(textId, listener);
        }

        public Builder p(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        // The neutral button
        public Builder q(int textId, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(textId, listener);
            return this;
        }

        public Builder f(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public Builder s(DialogInterface.OnDismissListener listener) {
            builder.setOnDismissListener(listener);
            return this;
        }

        public Context d() {
            return builder.getContext();
        }

        public AlertDialog C() {
            return show();
        }
    }
}
