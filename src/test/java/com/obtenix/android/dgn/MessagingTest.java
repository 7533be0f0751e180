/*
 * Checks the message bus that DgnClientFx.Messages() exposes, with Engine's record standing in for
 * what went out. Send returns a future that the engine's reply completes, and that reply bypasses
 * the handlers. SendToUi delivers on the main looper, to handlers for that type before catch-all
 * ones. A response delegate takes one message in place of the handlers. The abstract UI state is
 * shared and notifies listeners by key. Handlers made through handler() log into m_received and
 * are unregistered after every test, so the shared messenger carries none into the next test.
 */
package com.obtenix.android.dgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.obtenix.android.EngineTest;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import enginestandin.Engine;

public class MessagingTest extends EngineTest
{
    /**
     * Entries read "name type data", with " off the UI thread" appended when delivery happened
     * away from the main looper, so an assertion on exact strings also proves the delivery thread.
     */
    private final List<String> m_received = new ArrayList<String>();
    /**
     * Kept so removeHandlers can unregister them; otherwise they would stay on the shared
     * messenger and keep recording in later tests.
     */
    private final List<IMessageHandler> m_handlers = new ArrayList<IMessageHandler>();

    /**
     * The tests rely on an empty type list meaning every type: "all" is given none yet still
     * receives Test.Ping and Test.Done.
     */
    private IMessageHandler handler(final String name, final String... types)
    {
        IMessageHandler handler = new IMessageHandler()
        {
            @Override
            public void HandleMessage(String messageType, JsonValue data)
            {
                // Timer dispatcher messages can arrive at any time; they are dropped so that
                // whole-list comparisons stay exact.
                if (!messageType.startsWith("DgnClientFx.TimerDispacher"))
                    m_received.add(name + " " + messageType + " " + data + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
            }

            @Override
            public List<String> GetMessageTypes()
            {
                // A fresh copy on every call, so the caller cannot change the varargs array
                // through the list.
                return new ArrayList<String>(Arrays.asList(types));
            }
        };
        DgnClientFx.Messages().AddHandler(handler);
        m_handlers.add(handler);
        return handler;
    }

    @After
    public void removeHandlers()
    {
        for (IMessageHandler handler : m_handlers)
            DgnClientFx.Messages().RemoveHandler(handler);
    }

    @Test
    public void sendCompletesWithTheEngineReplyAndRunsListeners() throws Exception
    {
        // The catch-all handler is there for the final check that Send's replies never reach
        // handlers.
        handler("all");
        IMessageResponseFuture future = DgnClientFx.Messages().Send("Test.Query", new JsonObject().add("name", "plan"));
        final CountDownLatch listened = new CountDownLatch(1);
        // The listener runs once the future completes; the latch lets the test wait for it after
        // get returns.
        future.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                listened.countDown();
            }
        });

        MessageResponse response = future.get(10, TimeUnit.SECONDS);
        assertTrue(response.IsSuccess());
        // The data equals the object that was sent, without the message id field that the record
        // line below shows was added to the outgoing payload.
        assertEquals(new JsonObject().add("name", "plan"), response.GetData());
        assertTrue(listened.await(10, TimeUnit.SECONDS));
        assertTrue(Engine.record().get(Engine.record().size() - 1).startsWith("send Test.Query {\"__dgnclientfx_message_id\":\"jni_"));

        // two threads sending at once give each message its own id
        final List<IMessageResponseFuture> futures = java.util.Collections.synchronizedList(new ArrayList<IMessageResponseFuture>());
        // Each of the two threads sends 2000 messages, so ids are handed out concurrently 4000
        // times.
        Runnable sender = () -> {
            for (int i = 0; i < 2000; i++)
                futures.add(DgnClientFx.Messages().Send("Test.Query", Json.value(Thread.currentThread().getName() + i)));
        };
        Thread first = new Thread(sender, "first");
        Thread second = new Thread(sender, "second");
        first.start();
        second.start();
        first.join();
        second.join();
        // Waits for every reply, so none is left pending when the ids are read back from the
        // record.
        for (IMessageResponseFuture sent : futures)
            sent.get(10, TimeUnit.SECONDS);
        List<String> ids = new ArrayList<String>();
        for (String line : Engine.record())
            if (line.startsWith("send Test.Query"))
                ids.add(Json.parse(line.substring(line.indexOf('{'))).asObject().get("__dgnclientfx_message_id").asString());
        // 1 earlier send plus 2 × 2000 gives 4001. Any repeated id would collapse in the set and
        // lower the count.
        assertEquals(4001, new java.util.HashSet<String>(ids).size());

        // Runs anything posted to the main looper, so a reply wrongly routed to the handlers would
        // show up in m_received before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), m_received);
    }

    @Test
    public void aReplyWithAnotherStatusIsAnError()
    {
        // Feeds in a response message as the engine would send it. The status "failed" is what
        // must make it an error.
        DgnClientFxMessenger.GetInstance().SendToUi("__dgnclientfx_response_message", new JsonObject()
                .add("__dgnclientfx_message_id", "jni_error")
                .add("__dgnclientfx_message_response_status", "failed")
                .add("__dgnclientfx_message_data", "no such file"));

        // The response is looked up by the id carried in the message, "jni_error".
        MessageResponse response = DgnClientFxMessenger.GetInstance().GetResponse("jni_error");
        assertFalse(response.IsSuccess());
        assertEquals(Json.value("no such file"), response.GetData());
    }

    @Test
    public void sendToUiArrivesOnTheUiThreadTypedHandlersFirst() throws Exception
    {
        handler("all");
        // Registered after "all", yet expected first in the results, so the order comes from
        // typed-before-catch-all and not from registration.
        IMessageHandler typed = handler("typed", "Test.Ping");
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DgnClientFx.Messages().SendToUi("Test.Ping", Json.value(1));
            }
        });
        // join only guarantees the post has happened; idle then runs the delivery on the main
        // looper.
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("typed Test.Ping 1", "all Test.Ping 1"), m_received);

        m_received.clear();
        DgnClientFx.Messages().RemoveHandler(typed);
        // Uses the string overload with text that is not valid JSON. The remaining handler still
        // gets the message, with data printed as "null".
        DgnClientFxMessenger.GetInstance().SendToUi("Test.Ping", "{not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("all Test.Ping null"), m_received);
    }

    @Test
    public void aResponseDelegateTakesOneMessageInsteadOfTheHandlers()
    {
        handler("all");
        final List<JsonValue> delegated = new ArrayList<JsonValue>();
        // The delegate returns true and receives only the first Test.Done. The second goes to the
        // handlers, and the first never reaches them.
        DgnClientFx.registerResponseDelegate("Test.Done", new AsyncResponseDelegate()
        {
            @Override
            public boolean onResponseReceived(String responseType, JsonValue responseObj)
            {
                delegated.add(responseObj);
                return true;
            }
        });

        DgnClientFx.Messages().SendToUi("Test.Done", Json.value("first"));
        DgnClientFx.Messages().SendToUi("Test.Done", Json.value("second"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList((JsonValue) Json.value("first")), delegated);
        assertEquals(Arrays.asList("all Test.Done \"second\""), m_received);
    }

    @Test
    public void abstractUiStateIsSharedAndListenersHearOnlyTheirKeysUntilClosed()
    {
        final List<String> changes = new ArrayList<String>();
        // Neither listener is registered explicitly; constructing one with a key is enough for it
        // to hear changes to that key.
        AbstractUiStateChangesListener listener = new AbstractUiStateChangesListener("Test.Flag")
        {
            @Override
            public void onAbstractUiStateChanged(String changesKey)
            {
                changes.add(changesKey);
            }
        };
        AbstractUiStateChangesListener other = new AbstractUiStateChangesListener("Test.Other")
        {
            @Override
            public void onAbstractUiStateChanged(String changesKey)
            {
                changes.add("other " + changesKey);
            }
        };

        // Separate AbstractUiStateManager instances read the same state. An unset key returns the
        // given default.
        assertFalse(new AbstractUiStateManager().getValue("Test.Flag", false));
        DgnClientFx.abstractUiState().setValue("Test.Flag", true);
        // Change notifications are posted to the main looper, so they are run before changes is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new AbstractUiStateManager().getValue("Test.Flag", false));
        assertEquals("fallback", new AbstractUiStateManager().getValue("Test.Unset", "fallback"));
        // Only the "Test.Flag" listener fired. The one for "Test.Other" heard nothing.
        assertEquals(Arrays.asList("Test.Flag"), changes);

        // After close neither listener hears the next change, so changes keeps its single entry.
        listener.close();
        other.close();
        DgnClientFx.abstractUiState().setValue("Test.Flag", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Test.Flag"), changes);
    }
}
