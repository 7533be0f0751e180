/*
 * A Callable that sends one message to the native work thread and then blocks until the messenger
 * returns the reply for its id.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonObject;

import java.util.concurrent.Callable;

class CallableMessageResponse implements Callable<MessageResponse> {
    public CallableMessageResponse(String messageId, String messageType, JsonObject options) {
        m_messageId = messageId;
        m_messageType = messageType;
        m_options = options;
    }

    private static native void sendMessageToWorkThread(String messageType, String options);

    @Override
    public MessageResponse call() throws Exception {
        // Options are serialized to JSON text to cross JNI. The reply is looked up by m_messageId,
        // which is not passed to the native call.
        sendMessageToWorkThread(m_messageType, m_options.toString());
        return DgnClientFxMessenger.GetInstance().GetResponse(m_messageId);
    }

    String m_messageId;
    String m_messageType;
    JsonObject m_options;
}
