/*
 * Turns every message delivered to this bus listener into a start request for MobiControlService,
 * passing only the message's action string on as the "params" extra; nothing else in the message
 * is read.
 */
package net.quaritor.mobicontrol.service;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * Starts the agent service with the command named by a {@link ServiceCommand} bus message.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.service.Control")
public class ServiceController implements MessageListener {

    private final Context context;

    @Inject
    public ServiceController(final Context context) {
        this.context = context;
    }

    @Override
    public void receive(final Message message) {
        final Intent intent = new Intent(context, MobiControlService.class);
        intent.putExtra("params", message.getAction());
        // On a service that is already running, this hands over a new command rather than creating
        // a second instance.
        context.startService(intent);
    }
}
