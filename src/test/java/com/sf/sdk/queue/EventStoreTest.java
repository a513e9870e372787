package com.sf.sdk.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    @Test
    public void keepsEventsAcrossRestartUntilSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventStore before = new EventStore(context);
        before.insert(new JSONObject().put("event_name", "a"), EventStore.Table.EVENTS, "key");
        before.insert(new JSONObject().put("event_name", "b"), EventStore.Table.EVENTS, "key");

        // A new store over the same database stands for the app after a restart.
        EventStore after = new EventStore(context);
        String[] batch = after.fetch(EventStore.Table.EVENTS, "key", 50);
        JSONArray events = new JSONArray(batch[1]);
        assertEquals(2, events.length());
        assertEquals("a", events.getJSONObject(0).getString("event_name"));

        // Once sent, the batch is removed and stays gone.
        assertEquals(0, after.removeEvents(batch[0], EventStore.Table.EVENTS, "key"));
        assertNull(new EventStore(context).fetch(EventStore.Table.EVENTS, "key", 50));
    }
}
