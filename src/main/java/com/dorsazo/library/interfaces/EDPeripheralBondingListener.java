package com.dorsazo.library.interfaces;

/**
 * Reports four bonding events, including bond loss after a successful bond.
 */
@Deprecated
public interface EDPeripheralBondingListener {
    /**
     * Signifies that MDME bonding has started.
     */
    void onBondingStarted();

    /**
     * Signifies that MDME bonding has succeeded.
     */
    void onBondingSucceeded();

    /**
     * Signifies that MDME bonding has failed.
     */
    void onBondingFailed();

    /**
     * Signifies that MDME bonding has been lost.
     */
    void onBondLost();
}
