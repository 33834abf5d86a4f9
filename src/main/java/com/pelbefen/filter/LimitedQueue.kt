/*
 * Keeps a bounded FIFO over a mutable list. add appends, then drops the oldest elements from the
 * front until at most limit remain, so the queue holds the newest limit items in arrival order.
 */
package com.pelbefen.filter

class LimitedQueue<T>(val limit: Int): Iterable<T> {
	private val list: MutableList<T> = mutableListOf<T>()
	private fun trim(): Boolean{
		val trimmed = list.size > limit
		while(list.size > limit){
			list.removeAt(0)
		}
		return trimmed
	}

	val isFull get() = list.size == limit
	val size get() = list.size

	override fun iterator() = list.iterator()

	val isEmpty get() = list.isEmpty()
	fun toList() = list.toList()
	fun clear() = list.clear()
	/**
	 * Returns true when the list accepted the element or something was trimmed; with limit 0, each
	 * element is removed right after being added.
	 */
	fun add(element: T): Boolean{
		val added = list.add(element)
		val trimmed = trim()
		return added || trimmed
	}
	fun fill(element: T) = list.fill(element)
	operator fun get(index: Int) : T = list[index]
	fun removeAt(index: Int) = list.removeAt(index)
	fun remove(element: T) = list.remove(element)
	operator fun contains(element: T) = list.contains(element)
	fun indexOf(element: T) = list.indexOf(element)
	fun lastIndexOf(element: T) = list.lastIndexOf(element)
	fun subList(fromIndex: Int, toIndex: Int) = list.subList(fromIndex, toIndex)
}
