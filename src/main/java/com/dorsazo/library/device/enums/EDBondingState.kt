/*
 * Enumerates bonding progress, including its failed and lost outcomes.
 */
package com.dorsazo.library.device.enums

enum class EDBondingState {
    BondingNotStarted,
    BondingStarted,
    BondingSucceeded,
    BondingFailed,
    BondingLost
}
