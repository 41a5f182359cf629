package net.quaritor.mobicontrol.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.quaritor.mobicontrol.common.R;

/**
 * A title, a message and an OK button that closes the box. Closing it in any way dismisses it, so
 * the owner learns of it through its dismiss listener; Back also reaches the cancel listener.
 */
public class MessageBoxDialog extends AlertDialog {

    public MessageBoxDialog(final Context context) {
        super(context);
        setCancelable(true);
        setButton(BUTTON_POSITIVE, context.getString(R.string.messagebox_ok), (DialogInterface.OnClickListener) null);
    }
}
