/*
 * Single-method handle that stops a subscription; because it is a fun interface, it can be created
 * from a lambda.
 */
package com.pelbefen.filter

public fun interface CommonFlowSubscription {
    public fun unsubscribe()
}
