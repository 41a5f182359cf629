/*
 * Builds an alert dialog with a user name field and a masked password field; OK passes both texts
 * to the WebView's HttpAuthHandler through proceed, and Cancel calls cancel on it. The caller must
 * still show the dialog.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import android.webkit.HttpAuthHandler;

/**
 * Asks for the user name and password a web page of the kiosk requires, and hands them to the
 * page's authentication handler.
 */
public class HttpAuthDialog extends AlertDialog {

    public HttpAuthDialog(final Context context, final HttpAuthHandler handler, final String host, final String realm) {
        super(context);
        // A null realm leaves only the host as the title; otherwise the title reads the host, a
        // dash, then the realm.
        setTitle(host + (realm == null ? "" : " - " + realm));
        final EditText userName = new EditText(context);
        final EditText password = new EditText(context);
        // The password variation masks what is typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userName);
        layout.addView(password);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The fields are read when OK is pressed, so the handler gets the text as finally
                // typed.
                handler.proceed(userName.getText().toString(), password.getText().toString());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                handler.cancel();
            }
        });
    }
}
