/*
 * Records device events in a bounded in-memory list and sends each one to the deployment server
 * over the message bus. The three public level methods all go through addEvent, which logs the
 * event, appends it under the list's lock, trims the oldest entry past the cap, and then sends it.
 * getEvents copies the list under the same lock and reverses the copy, so callers get a snapshot
 * with the newest first and never hold the live list.
 */
package net.quaritor.mobicontrol.event;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * The device's event log: keeps the latest events for the event log screen and sends each one to
 * the deployment server's event log.
 */
public class EventJournal {

    /**
     * Cap on kept events: the 201st add drops the oldest, so at most 200 remain.
     */
    static final int MAX_EVENTS = 200;

    private final MessageBus messageBus;
    private final Logger logger;
    /**
     * Oldest at the head and newest at the tail; readers and writers both synchronize on this list
     * itself.
     */
    private final LinkedList<Event> events = new LinkedList<Event>();

    @Inject
    public EventJournal(MessageBus messageBus, Logger logger) {
        this.messageBus = messageBus;
        this.logger = logger;
    }

    public void infoEvent(String message) {
        addEvent(LogLevel.INFO, McEvent.CUSTOM_MESSAGE, message);
    }

    public void warningEvent(String message) {
        addEvent(LogLevel.WARN, McEvent.CUSTOM_MESSAGE, message);
    }

    /**
     * Errors go to the server as DEVICE_ERROR events, while info and warning messages go as
     * CUSTOM_MESSAGE.
     */
    public void errorEvent(String message) {
        addEvent(LogLevel.ERROR, McEvent.DEVICE_ERROR, message);
    }

    /**
     * The kept events, newest first.
     */
    public List<Event> getEvents() {
        synchronized (events) {
            List<Event> result = new ArrayList<Event>(events);
            Collections.reverse(result);
            return result;
        }
    }

    private void addEvent(LogLevel level, McEvent event, String message) {
        logger.info("[EventJournal] %s: %s", level, message);
        synchronized (events) {
            events.add(new Event(new Date(), level, message));
            // A single add can push the size past the cap by at most one, so removing one head
            // entry restores the limit.
            if (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
        // The send happens after the lock is released, so the bus call does not hold up getEvents
        // or other writers.
        messageBus.sendMessageSilently(DsMessages.forEventLogMessage(message, event, level));
    }

    public static final class Event {
        private final Date date;
        private final LogLevel level;
        private final String message;

        Event(Date date, LogLevel level, String message) {
            this.date = date;
            this.level = level;
            this.message = message;
        }

        public Date getDate() {
            return date;
        }

        public LogLevel getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return date + " " + level + " " + message;
        }
    }
}
