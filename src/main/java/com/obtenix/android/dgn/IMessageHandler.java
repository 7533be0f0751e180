/*
 * A message handler names the types it wants through GetMessageTypes and is given each matching
 * message with its type and JSON data.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

import java.util.List;

/**
 * Receives messages from DgnClientFx.Messages(). A handler that declares no message types
 * receives every message.
 */
public interface IMessageHandler
{
    void HandleMessage(String messageType, JsonValue data);

    List<String> GetMessageTypes();
}
