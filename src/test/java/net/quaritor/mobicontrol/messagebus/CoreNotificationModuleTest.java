/*
 * Builds a MessageBus from Guice with ExecutorModule and NotificationModule only. One test shows
 * that a listener annotated with SubscribeTo receives messages for its listed destinations just by
 * being created through the injector. The other shows that a throwing listener stops delivery to
 * listeners registered after it under the default sender, but not with
 * Senders.continueOnFailure().
 */
package net.quaritor.mobicontrol.messagebus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.executor.ExecutorModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreNotificationModuleTest {

    /**
     * Singleton, so getInstance gives one instance per injector, and the test reads received from
     * the instance that was subscribed.
     */
    @Singleton
    @SubscribeTo(destinations = {"core.test.one", "core.test.two"})
    static class Recorder implements MessageListener {
        final List<Message> received = new ArrayList<Message>();

        @Override
        public void receive(Message message) {
            received.add(message);
        }
    }

    @Test
    public void listenerCreatedByInjectorHearsItsDestinations() throws Exception {
        Injector injector = Guice.createInjector(new ExecutorModule(), new NotificationModule());
        // The recorder is created before any send. No explicit registerListener call is made, so
        // creation alone must subscribe it.
        Recorder recorder = injector.getInstance(Recorder.class);
        MessageBus bus = injector.getInstance(MessageBus.class);

        bus.sendMessage(Message.forDestinationAndAction("core.test.two", "go"));
        // core.test.other is not among the recorder's destinations, so only the "go" message is
        // counted.
        bus.sendMessage("core.test.other");

        assertEquals(1, recorder.received.size());
        assertTrue(recorder.received.get(0).isSameAction("go"));
    }

    @Test
    public void failingListenerStopsOnlySimpleSender() throws Exception {
        MessageBus bus = Guice.createInjector(new ExecutorModule(), new NotificationModule()).getInstance(MessageBus.class);
        final List<String> heard = new ArrayList<String>();
        // The throwing listener is registered first, so under the default sender delivery stops
        // before the second listener runs.
        bus.registerListener("d", new MessageListener() {
            @Override
            public void receive(Message message) throws MessageListenerException {
                throw new MessageListenerException("boom");
            }
        });
        bus.registerListener("d", new MessageListener() {
            @Override
            public void receive(Message message) {
                heard.add(message.getDestination());
            }
        });

        bus.sendMessageSilently(Message.forDestination("d"));
        // The default silent send swallowed the exception but never reached the recording
        // listener.
        assertTrue(heard.isEmpty());
        // With continueOnFailure the failure is skipped and the second listener records the
        // destination once.
        bus.sendMessageSilently(Message.forDestination("d"), Senders.continueOnFailure());
        assertEquals(1, heard.size());
    }
}
