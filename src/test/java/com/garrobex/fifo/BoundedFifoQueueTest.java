/*
 * Checks that a queue of capacity five evicts its oldest items to make room, so single offers and
 * bulk adds keep only the newest five items.
 */
package com.garrobex.fifo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The telemetry sender's work queue: full, it drops its oldest items rather than refusing new
 * ones.
 */
@RunWith(RobolectricTestRunner.class)
public class BoundedFifoQueueTest {

    @Test
    public void keepsTheNewestItemsUpToCapacity() {
        BoundedFifoQueue<Integer> queue = new BoundedFifoQueue<>(5);
        for (int i = 0; i < 7; i++) {
            assertTrue(queue.offer(i));
        }
        // There were seven offers into five slots, so 0 and 1 were evicted, and every offer still
        // reported success.
        assertArrayEquals(new Integer[]{2, 3, 4, 5, 6}, queue.toArray(new Integer[0]));

        assertTrue(queue.addAll(Arrays.asList(7, 8, 9)));
        assertArrayEquals(new Integer[]{5, 6, 7, 8, 9}, queue.toArray(new Integer[0]));
        assertTrue(queue.addAll(Arrays.asList(10, 11, 12, 13, 14)));
        // A batch exactly as large as the capacity replaces every old item.
        assertArrayEquals(new Integer[]{10, 11, 12, 13, 14}, queue.toArray(new Integer[0]));
        // A batch of six, larger than the capacity, is refused whole: the call returns false and
        // the queue is unchanged.
        assertFalse(queue.addAll(Arrays.asList(1, 2, 3, 4, 5, 6)));
        assertArrayEquals(new Integer[]{10, 11, 12, 13, 14}, queue.toArray(new Integer[0]));
    }
}
