/*
 * Wraps an AlertDialog.Builder so that callers chain string-resource setters on one instance and
 * finish with show(). Each setter passes its value to the wrapped builder and returns this. The
 * positive button gets no click listener, so pressing it does nothing beyond dismissing the
 * dialog.
 */
package pl.brilevio.brilevio.fragment;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/**
 * Chained set-up of a simple message dialog from string resources; the positive button only
 * closes it.
 */
public class DialogBuilder {

    private final AlertDialog.Builder _builder;

    /**
     * Private, so create is the only way to get an instance.
     */
    private DialogBuilder(Activity activity) {
        _builder = new AlertDialog.Builder(activity);
    }

    public static DialogBuilder create(Activity activity) {
        return new DialogBuilder(activity);
    }

    public DialogBuilder setTitle(int titleId) {
        _builder.setTitle(titleId);
        return this;
    }

    public DialogBuilder setMessage(int messageId) {
        _builder.setMessage(messageId);
        return this;
    }

    public DialogBuilder setButtonPositive(int textId) {
        _builder.setPositiveButton(textId, null);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        _builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialog show() {
        return _builder.show();
    }
}
