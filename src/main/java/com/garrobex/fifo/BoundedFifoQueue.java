/*
 * LinkedBlockingQueue that keeps at most capacity elements by removing the oldest ones before
 * inserting, so add, offer and addAll make room instead of rejecting. The bound is tracked in this
 * subclass; the superclass is created through its no-argument constructor, which has an
 * Integer.MAX_VALUE limit. Only these three methods enforce the bound.
 */
package com.garrobex.fifo;

import com.garrobex.telemetry.Logger;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

public class BoundedFifoQueue<E> extends LinkedBlockingQueue<E> {

    private int capacity;

    /**
     *    Class constructor
     */
    public BoundedFifoQueue(int _capacity) {
        // Zero or negative capacity becomes 1.
        capacity = (_capacity <= 0)?1:_capacity;
    } // end of constructor

    /**
     *  Adds the specified element to this queue (equivalent to calling offer(e))
     * @param e
     * @return  true if this queue changed as a result of the call
     */
    @Override
    public boolean add(E e){
        return offer(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c){
        // A batch larger than capacity is rejected whole, and nothing is removed.
        int wantSpace = c.size();
        if (wantSpace > capacity) {
            Logger.info("apiDDT",  "collection size exceeds capacity");
            return false;
        }

        // Example: capacity 5 holding 4 items, adding 3 removes the 2 oldest first.
        if (!isEmpty()) {
            while (size() + wantSpace > capacity) {
                Logger.debug("apiDDT",  "Removing head of fifo queue");
                remove();
            }
        }

        return super.addAll(c);
    }

    /**
     * Inserts the specified element into this queue, if possible.
     * @param e
     * @return
     */
    @Override
    public boolean offer(E e) {
        // Example: capacity 3 holding a, b, c; offer(d) removes a and leaves b, c, d.
        if (!isEmpty())
        {
            if (size() >= capacity) {
                while (size() >= capacity) {
                    Logger.debug("apiDDT",  "Removing head of fifo queue");
                    remove();	//Deletes the head first
                }
            }
        }

        return super.offer(e);
    }
}
