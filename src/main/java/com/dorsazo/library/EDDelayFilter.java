/*
 * Delays a stream of integer samples by a fixed number of steps. Each filterSample call appends
 * the new sample. Once more calls than the capacity have been made, it removes and returns the
 * oldest sample; until then it returns 0.
 */
package com.dorsazo.library;

import java.util.LinkedList;

public class EDDelayFilter {

    private int mCount = 0;

    private CircularQueue<Double> queue;

    public EDDelayFilter(int length) {
        queue = new CircularQueue<>(length);
    }

    public double filterSample(int sample) {

        mCount++;
        double toReturn = 0;

        queue.add((double) sample);

        // With capacity 3, calls 1 to 3 return 0 and call 4 returns the first sample. With
        // capacity 0, each sample comes straight back.
        if (mCount > queue.getCapacity() && queue.size() > 0)
            try {
                toReturn = queue.removeFirst();
            } catch (NullPointerException e) {
                toReturn = 0;
            }

        return toReturn;
    }

    /**
     * Clearing both the queue and the call count restarts the warm-up, so the next capacity calls
     * return 0 again.
     */
    public void reset() {
        queue.clear();
        mCount = 0;
    }

    public int getCapacity() {
        return queue.getCapacity();
    }

    /**
     * Only records a capacity and does not limit its own size. The bound comes from filterSample
     * removing one element per call after warm-up.
     */
    private class CircularQueue<E> extends LinkedList<E> {

        private int capacity;

        public CircularQueue(int capacity) {
            this.capacity = capacity;
        }

        public int getCapacity() {
            return capacity;
        }

    }

}
