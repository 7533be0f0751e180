/*
 * Pairs a success flag with the reply's JSON data and never changes after construction. The
 * constructor is private, so instances come only from Success or Error, and the data is stored
 * unchecked, null included.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

/**
 * The reply to a message sent with IDgnClientFxMessenger.Send: its status and the data it carries.
 */
public class MessageResponse
{
    private final boolean m_success;
    private final JsonValue m_data;

    private MessageResponse(boolean success, JsonValue data)
    {
        m_success = success;
        m_data = data;
    }

    public static MessageResponse Success(JsonValue data)
    {
        return new MessageResponse(true, data);
    }

    public static MessageResponse Error(JsonValue data)
    {
        return new MessageResponse(false, data);
    }

    public boolean IsSuccess()
    {
        return m_success;
    }

    public JsonValue GetData()
    {
        return m_data;
    }
}
