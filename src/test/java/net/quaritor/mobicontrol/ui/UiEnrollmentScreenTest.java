package net.quaritor.mobicontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UiEnrollmentScreenTest {
    private final List<Message> serviceCommands = new ArrayList<Message>();
    private EnrollmentActivity screen;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        BaseApplication.getInjector().getInstance(MessageBus.class).registerListener(
                Messages.Destinations.SERVICE_COMMAND, new MessageListener() {
                    @Override
                    public void receive(Message message) {
                        serviceCommands.add(message);
                    }
                });
    }

    @Test
    public void emptyIdShowsThePromptAndOpensNoConnection() {
        screen.findViewById(R.id.EnrollmentBtn).performClick();

        assertEquals(screen.getString(R.string.str_welcome_pin),
                ((TextView) screen.findViewById(R.id.EnrollmentStatus)).getText().toString());
        assertTrue(serviceCommands.isEmpty());
    }

    @Test
    public void malformedIdShowsTheErrorAndOpensNoConnection() {
        ((EditText) screen.findViewById(R.id.EnrollmentIdField)).setText("!!");
        screen.findViewById(R.id.EnrollmentBtn).performClick();

        assertEquals(screen.getString(R.string.EnrollmentWrongInput), ShadowToast.getTextOfLatestToast());
        assertTrue(serviceCommands.isEmpty());
    }
}
