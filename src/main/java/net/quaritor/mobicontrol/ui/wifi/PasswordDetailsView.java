package net.quaritor.mobicontrol.ui.wifi;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.wifi.WifiSettings;

/**
 * A secured network (WEP, WPA, EAP) needs a password; the input is valid once one is typed.
 */
public class PasswordDetailsView extends SecurityDetailsView {
    private final EditText password;

    public PasswordDetailsView(final LinearLayout panel, final ModificationListener listener) {
        super(panel, listener);
        password = (EditText) panel.findViewById(R.id.wifi_password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The panel is shared by the WEP, WPA and EAP views: only the shown one reports.
                if (getPanel().getVisibility() == View.VISIBLE) {
                    getListener().onModification(isValid());
                }
            }
        });
    }

    @Override
    protected boolean isValid() {
        return !TextUtils.isEmpty(password.getText());
    }

    @Override
    public void setWifiSettings(WifiSettings settings) {
        password.setText(settings.getPassword());
    }

    @Override
    public void updateWifiSettings(WifiSettings.WifiSettingsBuilder builder) {
        builder.setPassword(password.getText().toString());
    }
}
