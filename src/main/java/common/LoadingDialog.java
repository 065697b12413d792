package common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal spinner with a message.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setCancelable(false);
    }
}
