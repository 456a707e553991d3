/*
 * Hands out ids 1, 2, 3 and on from one atomic counter.
 */
package io.ellarix.cloudinject.core

import java.util.concurrent.atomic.AtomicLong

class OrderIdManager {
    private val orderId = AtomicLong(0)

    fun getNewOrderId(): Long = orderId.addAndGet(1)
}
