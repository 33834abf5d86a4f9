/*
 * Fixed-size circular queue over a list prefilled with maxSize nulls. enqueue writes at tail and,
 * once full, moves head forward so the oldest item is overwritten; dequeue reads at head and
 * throws UnderflowException when empty. capacity counts stored items, not slots.
 */
package com.dorsazo.library.utils

@Suppress("UNCHECKED_CAST")
/**
 * A RingBuffer implementation so we don't end up with an ArrayList that resizes endlessly
 */
class RingBuffer<T>(val maxSize: Int = 10) {

    var capacity: Int = 0

    var head: Int = 0
    var tail: Int = 0

    val array: MutableList<T?>

    init {
        this.array = mutableListOf<T?>().apply {
            repeat(maxSize) {
                add(null)
            }
        }
    }

    fun clear() {
        head = 0
        tail = 0
        capacity = 0
    }

    fun isEmpty(): Boolean {
        return capacity == 0
    }

    fun enqueue(item: T): RingBuffer<T> {
        array[tail] = item
        tail = (tail + 1) % maxSize
        // With maxSize 3, enqueuing a, b, c, d leaves head 1, tail 1 and contents b, c, d.
        if (capacity < maxSize) {
            capacity ++
        } else {
            head = (head + 1) % maxSize
        }
        return this
    }

    fun dequeue(): T? {
        if (capacity == 0) {
            throw UnderflowException("Queue is empty, can't dequeue()")
        }
        val value = array[head]
        head = (head + 1) % maxSize
        capacity--
        return value
    }

    fun peek(): T? {
        return array[head]
    }

    /**
     * When full or empty, tail equals head, so isNormal and isFlipped are both false.
     */
    fun isNormal(): Boolean {
        return tail > head
    }

    fun isFlipped(): Boolean {
        return tail < head
    }

    fun contents(): MutableList<T> {
        val mutableList = mutableListOf<T>()
        var currentCapacity = this.capacity
        var currentHead = this.head

        while (currentCapacity > 0) {
            // Null entries are skipped.
            if (array[currentHead] != null) {
                mutableList.add(array[currentHead] as T)
            }
            currentHead = ++currentHead % maxSize
            --currentCapacity
        }

        return mutableList
    }

}
