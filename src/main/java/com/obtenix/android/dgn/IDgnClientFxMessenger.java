package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

/**
 * Messaging contract. SendToUi delivers without waiting for a reply. Send returns a future
 * completed by the reply. Registered handlers receive incoming messages, filtered by their
 * declared types or all of them when none are declared.
 */
public interface IDgnClientFxMessenger {

    /**
     * Sends a message to the UI. It first verifies if this message needs to be handled internally first by this messenger.
     * @param messageType Message type string.
     * @param options Message object.
     *
     * @see #Send(String, JsonValue)
     */
    void SendToUi(String messageType, JsonValue options);

    /**
     * Sends a message that expects a response.
     * @param messageType Message type string.
     * @param options Message object.
     *
     * @return A IMessageResponseFuture that returns a MessageResponse object upon ending the task.
     * @see IMessageResponseFuture
     * @see MessageResponse
     */
    IMessageResponseFuture Send(String messageType, JsonValue options);

    /**
     * Registers a message handler to receive messages.
     * @param handler IMessageHandler object that will be added to the list of registered handlers to receive messages.
     *
     * @see IMessageHandler
     */
    void AddHandler(IMessageHandler handler);

    /**
     * Un-registers a message handler. After this method handler will not receive any messages.
     * @param handler IMessageHandler object that will be removed from the list of registered handlers to receive messages.
     *
     * @see IMessageHandler
     */
    void RemoveHandler(IMessageHandler handler);
}
