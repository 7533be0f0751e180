package com.obtenix.android.dgn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Helper class that handles communication with the backend.
 * Handles incoming messages and pass them to the appropriate handler registered with the Messenger.
 */
class DgnClientFxMessenger implements Handler.Callback, IDgnClientFxMessenger {
    /**
     * Keys and the response type that both sides of the bridge must spell identically. Otherwise
     * responses are not recognised.
     */
    private static final String DGNCLIENTFX_MESSAGE_ID = "__dgnclientfx_message_id";
    private static final String DGNCLIENTFX_MESSAGE_DATA = "__dgnclientfx_message_data";
    private static final String DGNCLIENTFX_RESPONSE_MESSAGE_TYPE = "__dgnclientfx_response_message";
    private static final String DGNCLIENTFX_MESSAGE_RESPONSE_STATUS = "__dgnclientfx_message_response_status";


    /**
     * Created lazily, but the static handler below forces creation during class initialisation.
     * Later GetInstance calls then return that same object.
     */
    private static DgnClientFxMessenger s_instance;
    /**
     * Bound to the main looper, so handleMessage and every handler it calls run on the UI thread.
     */
    private static Handler s_handler = new Handler(Looper.getMainLooper(), GetInstance());

    /**
     * Incremented on each Send, so the first id handed out is "jni_1" and the next is "jni_2".
     */
    private long m_messageId = 0;
    private final Object m_messageResponseLock = new Object();
    private final Object m_messageHandlersLock = new Object();
    private List<IMessageHandler> m_commonMessageHandlers = new ArrayList<>();
    private Map<String, List<IMessageHandler>> m_specificMessageHandlers = new HashMap<>();

    // Map of pending messages awaiting a response. The key is the message ID, and the value a JsonObject with the response received.
    private Map<String, JsonObject> m_pendingMessages = new HashMap<>();
    /**
     * A cached pool runs each Send's callable on its own thread and reuses threads that have gone
     * idle.
     */
    private ListeningExecutorService m_executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

    /* Not allowed default constructor */
    private DgnClientFxMessenger() {
    }

    /**
     * Returns an instance of DgnClientFxMessenger.
     *
     * @return Singleton instance.
     */
    public static DgnClientFxMessenger GetInstance() {
        if (s_instance == null)
            s_instance = new DgnClientFxMessenger();

        return s_instance;
    }

    // Generate an Id to be used on every message that requires a response by the caller.
    private synchronized String GetId() {
        // SendToUi checks for the "jni_" prefix to route a reply back here instead of posting it
        // to the UI.
        ++m_messageId;
        return "jni_" + m_messageId;
    }

    // Stores the response of the pending messages and notify anyone waiting for a response to the pending messages if they arrive.
    private void HandleResponse(String messageId, JsonObject responseJson) {
        // Storing and notifying under the lock GetResponse waits on means a waiter cannot miss the
        // arrival. notifyAll is used because several callers may be waiting on different ids.
        synchronized (m_messageResponseLock) {
            m_pendingMessages.put(messageId, responseJson);
            m_messageResponseLock.notifyAll();
        }
    }

    // When a message is received, call all common handlers (no message types assigned to handle), and also, call any handler whose registration indicates this message.
    private void CallMessageHandlers(String responseType, JsonValue responseData) {
        // Create local copies so the handlers are called outside the lock.
        List<IMessageHandler> localSpecificMessageHandlers = null;
        List<IMessageHandler> localCommonMessageHandlers;
        synchronized (m_messageHandlersLock) {
            // The copies are taken under the lock, so a handler can add or remove handlers while
            // it is being called without disturbing this iteration.
            localCommonMessageHandlers = new ArrayList<>(m_commonMessageHandlers);
            if (m_specificMessageHandlers.containsKey(responseType)) {
                localSpecificMessageHandlers = new ArrayList<>(m_specificMessageHandlers.get(responseType));
            }
        }

        // Type-specific handlers always run before the catch-all ones.
        if (localSpecificMessageHandlers != null) {
            for (IMessageHandler handler : localSpecificMessageHandlers) {
                handler.HandleMessage(responseType, responseData);
            }
        }

        for (IMessageHandler handler : localCommonMessageHandlers) {
            handler.HandleMessage(responseType, responseData);
        }
    }

    /**
     * Callback handler that dispatches a UI message to its registered response delegate or to the registered message handlers.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // This class only ever posts UiMessage objects to s_handler, so the cast holds for its own
        // messages.
        UiMessage response = (UiMessage) msg.obj;

        String responseType = response.GetType();
        JsonValue responseData = response.GetData();

        // The delegate is removed as it is used, so it fires for at most one message of that type.
        // While a delegate is registered, that message does not reach the handlers.
        AsyncResponseDelegate responseDelegate = DgnClientFx.getResponseDelegateList().remove(responseType);
        if (responseDelegate != null) {
            // Message received has been registered with a response delegate. Notify the caller and return.
            responseDelegate.onResponseReceived(responseType, responseData);
        } else {
            // Notify all the registered handlers with this message.
            CallMessageHandlers(responseType, responseData);
        }

        // Returning true marks the message as consumed, so the Handler does nothing further with
        // it.
        return true;
    }

    // Internal class that holds a UI message, containing its type and data.
    class UiMessage {
        private String m_type;
        private JsonValue m_data;

        UiMessage(String type, JsonValue data) {
            m_type = type;
            m_data = data;
        }

        String GetType() { return m_type; }
        JsonValue GetData() { return m_data; }
    }

    /**
     * Returns the response to a message requested. Blocks until the response arrives.
     *
     * @param messageId Id of the message to retrieve the response.
     * @return The message response object. Error object if the response status is not "success".
     */
    public MessageResponse GetResponse(String messageId) {
        synchronized (m_messageResponseLock) {
            // Loops because notifyAll wakes every waiter and each must recheck for its own id. An
            // interrupt is swallowed and the wait resumes.
            while (!m_pendingMessages.containsKey(messageId)) {
                try {
                    m_messageResponseLock.wait();
                } catch (InterruptedException e){}
            }
            JsonObject responseJson = m_pendingMessages.get(messageId);
            JsonValue responseData = responseJson.get(DGNCLIENTFX_MESSAGE_DATA);
            MessageResponse response;

            // Any status other than "success" produces an error response carrying the same data
            // field.
            if(responseJson.get(DGNCLIENTFX_MESSAGE_RESPONSE_STATUS).asString().equals("success"))
                response = MessageResponse.Success(responseData);
            else
                response = MessageResponse.Error(responseData);
            // The entry is removed once it has been read, so each response can be collected only
            // once.
            m_pendingMessages.remove(messageId);
            return response;
        }
    }

    /**
     * Sends a message to the UI. It first verifies if this message needs to be handled internally first:
     * Messages, with message type for response, whose Id is an internal Id generated by this Messenger,
     * are directly handled internally by this Messenger.
     *
     * @param messageType Message type to send.
     * @param jsonString Message to send, in a JSON format.
     * @see #SendToUi(String, JsonValue)
     */
    public void SendToUi(String messageType, String jsonString) {
        JsonValue optionsValue = null;
        try {
            // Text that fails to parse leaves optionsValue null, and the message is forwarded with
            // null options.
            optionsValue = JsonValue.readFrom(jsonString);
        } catch(ParseException e) { }

        SendToUi(messageType, optionsValue);
    }

    /**
     * Sends a message to the UI. It first verifies if this message needs to be handled internally first:
     * Messages, with message type for response, whose Id is an internal Id generated by this Messenger,
     * are directly handled internally by this Messenger.
     *
     * @param messageType Message type to send.
     * @param options Message to send, in a JsonValue format.
     * @see #SendToUi(String, String)
     */
    @Override
    public void SendToUi(String messageType, JsonValue options) {
        String messageId = "";

        // Only the response type carries an id. Every other message keeps the empty id and is
        // posted to the UI thread.
        if (messageType.equals(DGNCLIENTFX_RESPONSE_MESSAGE_TYPE))
            messageId = options.asObject().get(DGNCLIENTFX_MESSAGE_ID).asString();

        // A reply whose id came from GetId is stored in place on the calling thread and never
        // reaches the handler.
        if (messageId.contains("jni_")) {
            HandleResponse(messageId, options.asObject());
        } else {
            Message msgToSend = Message.obtain();
            msgToSend.obj = new UiMessage(messageType, options);
            s_handler.sendMessage(msgToSend);
        }
    }

    /**
     * Sends a message that expects a response,
     * returns a future object that will be completed once a message response is received back.
     *
     * @param messageType Message type to send.
     * @param options Message to send, in a JsonValue format.
     * @see IMessageResponseFuture
     */
    @Override
    public IMessageResponseFuture Send(String messageType, JsonValue options) {
        JsonObject optionsPackage = new JsonObject();
        String messageId = GetId();

        // For SendToUi to route the reply to HandleResponse, the reply must carry this same id
        // under the id key.
        optionsPackage.add(DGNCLIENTFX_MESSAGE_ID, messageId);
        optionsPackage.add(DGNCLIENTFX_MESSAGE_DATA, options);

        ListenableFuture<MessageResponse> listenable = m_executor.submit(new CallableMessageResponse(messageId, messageType, optionsPackage));
        return new MessageResponseFuture(listenable, m_executor);
    }

    /**
     * Registers a message handler to receive messages.
     *
     * @param handler IMessageHandler object that will be added to the list of registered handlers to receive messages received from the backend.
     * @see IMessageHandler
     */
    @Override
    public void AddHandler(IMessageHandler handler) {

        synchronized (m_messageHandlersLock) {
            // No need to inspect message types, if they are empty. Register the handler to receive all messages.
            if (handler.GetMessageTypes().size() == 0) {
                m_commonMessageHandlers.add(handler);
            } else {
                // Register the handler for every message type.
                for (String type : handler.GetMessageTypes()) {
                    // Adding a handler twice, or listing a type twice, files it twice, and it is
                    // then called twice per message.
                    if (!m_specificMessageHandlers.containsKey(type)) {
                        List<IMessageHandler> list = new ArrayList<>();
                        m_specificMessageHandlers.put(type, list);
                    }
                    List<IMessageHandler> handlerList = m_specificMessageHandlers.get(type);
                    handlerList.add(handler);
                }
            }
        }
    }

    /**
     * Un-registers a message handler. After this method handler will not receive any messages.
     *
     * @param handler IMessageHandler object that will be removed from the list of registered handlers to receive messages received from the backend.
     * @see IMessageHandler
     */
    @Override
    public void RemoveHandler(IMessageHandler handler) {
        synchronized (m_messageHandlersLock) {
            // If no message types has been specified, then remove the handler from the common handlers list.
            if (handler.GetMessageTypes().size() == 0) {
                // List.remove drops only the first occurrence, so a handler that was added twice
                // stays registered once.
                m_commonMessageHandlers.remove(handler);
            } else {
                // Remove the handler from every registered message types.
                for (String type : handler.GetMessageTypes()) {
                    // A per-type list left empty stays in the map.
                    if (m_specificMessageHandlers.containsKey(type)) {
                        List<IMessageHandler> handlerList = m_specificMessageHandlers.get(type);
                        handlerList.remove(handler);
                    }
                }
            }
        }
    }
}
