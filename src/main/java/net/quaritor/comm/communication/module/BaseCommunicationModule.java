/*
 * Guice module for the server connection. configure binds the state machine, link, manager,
 * schedule and file storage as singletons, then creates three map binders: handlers by message
 * type, message classes by type, and binary data strategies by subtype. It calls the three
 * protected hooks to fill them. Agents subclass it and override or extend the hooks to add their
 * own entries. A received type is looked up in the messages map for decoding and in the handlers
 * map for processing, so a type needs an entry in both to be fully handled.
 */
package net.quaritor.comm.communication.module;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.comm.BinaryDataMsgStrategy;
import net.quaritor.comm.BinaryDataRootCertResponse;
import net.quaritor.comm.BinaryDataStatRequest;
import net.quaritor.comm.BinaryDataTemStatRequest;
import net.quaritor.comm.CommBinaryDataMsg;
import net.quaritor.comm.CommBinaryDataSubType;
import net.quaritor.comm.CommContentSyncMsg;
import net.quaritor.comm.CommDeltaPackageListMsg;
import net.quaritor.comm.CommDeviceConfigMsg;
import net.quaritor.comm.CommErrorMsg;
import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.CommPulseMsg;
import net.quaritor.comm.CommScriptMsg;
import net.quaritor.comm.MessageHandlers;
import net.quaritor.comm.asyncfile.AsyncFileStorage;
import net.quaritor.comm.communication.CommunicationManager;
import net.quaritor.comm.communication.net.ServerConnection;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.statemachine.ConnectionStateMachine;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.comm.connectionschedule.ConnectionScheduleManager;
import net.quaritor.comm.handlers.BinaryDataHandler;
import net.quaritor.comm.handlers.ContentSyncHandler;
import net.quaritor.comm.handlers.DeltaPackageListHandler;
import net.quaritor.comm.handlers.ErrorMessageHandler;
import net.quaritor.comm.handlers.FileBlockHandler;
import net.quaritor.comm.handlers.PulseMessageHandler;
import net.quaritor.comm.handlers.RemoteControlHandler;
import net.quaritor.comm.handlers.ScriptMessageHandler;
import net.quaritor.mobicontrol.location.MessageHandler;

/**
 * Binds the connection: state machine, link, communication manager, connection schedule, the
 * message classes by type, the handlers of incoming messages by type and the binary data
 * strategies by subtype. Agents add their own handlers (e.g. the device configuration, type 23).
 */
public abstract class BaseCommunicationModule extends AbstractModule {
    /**
     * Remote-control frames are handed to the handler under this key.
     */
    public static final int REMOTE_CONTROL_HANDLER = 100;

    /**
     * Set in configure before the hooks run; subclasses that add bindings in an overridden hook
     * can use these fields there, but not before configure has created them.
     */
    protected MapBinder<Integer, MessageHandler> mapBinderConfigureMessageHandlers;
    protected MapBinder<Integer, CommMsgBase> mapBinderConfigureMessages;
    protected MapBinder<Integer, BinaryDataMsgStrategy> mapBinderConfigureBinaryDataStrategies;

    @Override
    protected void configure() {
        // Interface and concrete class are bound separately, and the concrete class is made a
        // singleton, so injecting either one gives the same instance.
        bind(StateMachineApi.class).to(ConnectionStateMachine.class);
        bind(ConnectionStateMachine.class).in(Singleton.class);
        bind(OutgoingConnection.class).to(ServerConnection.class);
        bind(ServerConnection.class).in(Singleton.class);
        bind(CommunicationManager.class).in(Singleton.class);
        bind(ConnectionScheduleManager.class).in(Singleton.class);
        bind(AsyncFileStorage.class).in(Singleton.class);

        // Only the handler map carries the MessageHandlers annotation, so injection points must
        // use that annotation to get this map and not the unannotated message map.
        mapBinderConfigureMessageHandlers = MapBinder.newMapBinder(binder(), Integer.class, MessageHandler.class, MessageHandlers.class);
        mapBinderConfigureMessages = MapBinder.newMapBinder(binder(), Integer.class, CommMsgBase.class);
        mapBinderConfigureBinaryDataStrategies = MapBinder.newMapBinder(binder(), Integer.class, BinaryDataMsgStrategy.class);

        // The binders above must exist before these calls, because each hook adds to its field; a
        // duplicate key added by a subclass makes Guice fail at injector creation unless
        // duplicates are allowed.
        configureMessageHandlers();
        configureMessages();
        configureMessageProviders();
    }

    protected void configureMessageHandlers() {
        mapBinderConfigureMessageHandlers.addBinding(CommErrorMsg.MESSAGE_TYPE).to(ErrorMessageHandler.class).in(Singleton.class);
        // Type 25 is given as a plain number here and in configureMessages; both entries must
        // change together to stay paired.
        mapBinderConfigureMessageHandlers.addBinding(25).to(FileBlockHandler.class).in(Singleton.class);
        mapBinderConfigureMessageHandlers.addBinding(CommContentSyncMsg.MESSAGE_TYPE).to(ContentSyncHandler.class).in(Singleton.class);
        mapBinderConfigureMessageHandlers.addBinding(CommDeltaPackageListMsg.MESSAGE_TYPE).to(DeltaPackageListHandler.class).in(Singleton.class);
        mapBinderConfigureMessageHandlers.addBinding(CommBinaryDataMsg.MESSAGE_TYPE).to(BinaryDataHandler.class).in(Singleton.class);
        mapBinderConfigureMessageHandlers.addBinding(CommScriptMsg.MESSAGE_TYPE).to(ScriptMessageHandler.class).in(Singleton.class);
        mapBinderConfigureMessageHandlers.addBinding(CommPulseMsg.MESSAGE_TYPE).to(PulseMessageHandler.class).in(Singleton.class);
        // Key 100 has no entry in the message map, so it is reached only by a direct lookup under
        // REMOTE_CONTROL_HANDLER, not through a decoded message type.
        mapBinderConfigureMessageHandlers.addBinding(REMOTE_CONTROL_HANDLER).to(RemoteControlHandler.class).in(Singleton.class);
    }

    /**
     * Message classes by type; a new instance is made for each received message.
     */
    protected void configureMessages() {
        mapBinderConfigureMessages.addBinding(CommErrorMsg.MESSAGE_TYPE).to(CommErrorMsg.class);
        mapBinderConfigureMessages.addBinding(25).to(CommFileBlockMsg.class);
        mapBinderConfigureMessages.addBinding(CommContentSyncMsg.MESSAGE_TYPE).to(CommContentSyncMsg.class);
        mapBinderConfigureMessages.addBinding(CommDeltaPackageListMsg.MESSAGE_TYPE).to(CommDeltaPackageListMsg.class);
        mapBinderConfigureMessages.addBinding(CommBinaryDataMsg.MESSAGE_TYPE).to(CommBinaryDataMsg.class);
        mapBinderConfigureMessages.addBinding(CommScriptMsg.MESSAGE_TYPE).to(CommScriptMsg.class);
        mapBinderConfigureMessages.addBinding(CommPulseMsg.MESSAGE_TYPE).to(CommPulseMsg.class);
        // Type 23 has a message class here but no handler in configureMessageHandlers; a subclass
        // has to add one.
        mapBinderConfigureMessages.addBinding(CommDeviceConfigMsg.MESSAGE_TYPE).to(CommDeviceConfigMsg.class);
    }

    /**
     * Binary data strategies by subtype.
     */
    protected void configureMessageProviders() {
        // Keys 1, 2 and 3 come from the subtype enum ids; the BinaryDataHandler picks a strategy
        // from this map by the subtype of the message it receives.
        mapBinderConfigureBinaryDataStrategies.addBinding(CommBinaryDataSubType.BT_ROOT_CERT.getId())
                .to(BinaryDataRootCertResponse.class).in(Singleton.class);
        mapBinderConfigureBinaryDataStrategies.addBinding(CommBinaryDataSubType.BT_DEVICE_STATS.getId())
                .to(BinaryDataStatRequest.class).in(Singleton.class);
        mapBinderConfigureBinaryDataStrategies.addBinding(CommBinaryDataSubType.TEM_DEVICE_STATS.getId())
                .to(BinaryDataTemStatRequest.class).in(Singleton.class);
    }
}
