package com.dorsazo.library.interfaces

/**
 * Registered Observers with EDSDK in order to monitor the MTU size.
 *
 */
@Deprecated("Please migrate to collecting from EDDevice's related Flow.")
interface EDMTUSizeListener {

    /**
     * when the MTU size is set the UI is notified from here.
     *
     * @param mtuSize
     * bluetooth mtu size.
     */
    fun onMTUSizeUpdate(mtuSize: Int)
}
