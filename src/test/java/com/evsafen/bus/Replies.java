package com.evsafen.bus;

import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A JieResponse that queues each reply for the test to take in turn.
 */
public class Replies extends JieResponse {

    private static final String FAILURE = "failure: ";
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    @Override
    public void onSuccess(Object value, JiePassObject passObject) {
        queue.add(value);
    }

    @Override
    public void onFailure(String reason, JiePassObject passObject) {
        queue.add(FAILURE + reason);
    }

    private Object take() throws InterruptedException {
        Object reply = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply, "no reply");
        return reply;
    }

    /**
     * The next reply, which must be a success.
     */
    @SuppressWarnings("unchecked")
    public <T> T next() throws InterruptedException {
        Object reply = take();
        if (reply instanceof String && ((String) reply).startsWith(FAILURE)) {
            throw new AssertionError(reply);
        }
        return (T) reply;
    }

    /**
     * The next reply, which must be a failure with this reason.
     */
    public void nextFailure(String reason) throws InterruptedException {
        assertEquals(FAILURE + reason, take());
    }

    public void noMore() throws InterruptedException {
        assertNull(queue.poll(300, TimeUnit.MILLISECONDS));
    }
}
