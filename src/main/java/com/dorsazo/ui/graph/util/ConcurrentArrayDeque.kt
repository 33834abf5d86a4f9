/*
 * A first-in, first-out queue over an ArrayDeque, where every operation locks the same deque
 * instance so each call is atomic against the others. push appends at the back, and pop takes from
 * the front or returns null when empty.
 */
package com.dorsazo.ui.graph.util

class ConcurrentArrayDeque<T> {

  @Volatile private var arrayDeque = ArrayDeque<T>()

  fun push(element: T) {
    synchronized(arrayDeque) { arrayDeque.addLast(element) }
  }

  fun pop(): T? {
    return synchronized(arrayDeque) { arrayDeque.removeFirstOrNull() }
  }

  operator fun get(index: Int): T {
    return synchronized(arrayDeque) { arrayDeque[index] }
  }

  fun size(): Int {
    return synchronized(arrayDeque) { arrayDeque.size }
  }

  fun isEmpty(): Boolean {
    return synchronized(arrayDeque) { arrayDeque.isEmpty() }
  }

  fun getOrNull(index: Int): T? {
    return synchronized(arrayDeque) { arrayDeque.getOrNull(index) }
  }

  fun addAll(collection: Array<T>): Boolean {
    return synchronized(arrayDeque) { arrayDeque.addAll(collection) }
  }

  fun clear() {
    synchronized(arrayDeque) { arrayDeque.clear() }
  }
}
