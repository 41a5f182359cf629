package net.quaritor.mobicontrol.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The installer's progress dialog: the agent download bar, then the enrolling and finalizing
 * spinners.
 */
public class DownloadProgressDialog extends ProgressDialog {

    public DownloadProgressDialog(final Context context) {
        super(context);
        setTitle(context.getString(net.quaritor.mobicontrol.common.R.string.app_name));
    }
}
