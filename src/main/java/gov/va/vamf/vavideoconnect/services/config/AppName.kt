/*
 * Maps platform identifiers to app kinds and renders each kind in display casing.
 */
package gov.va.vamf.vavideoconnect.services.config

import androidx.annotation.Keep

/**
 * Stores platform application name.
 */
@Keep
enum class AppName {

    ANDROID,
    IOS,
    WEB,
    PENDING,
    UNKNOWN;

    /**
     * Only PENDING and UNKNOWN round-trip through valueOf; IOS prints "iOS", which valueOf maps to
     * UNKNOWN.
     */
    override fun toString(): String {
        return when (this) {
            ANDROID -> "Android"
            IOS -> "iOS"
            WEB -> "Web"
            PENDING -> "Pending"
            UNKNOWN -> "Unknown"
        }
    }

    companion object {

        /**
         * Input is uppercased first, so "vvc_ios" gives IOS, while plain "IOS" or null give
         * UNKNOWN.
         */
        fun valueOf(appName: String?) = when (appName?.uppercase()) {
            "PENDING" -> PENDING
            "VVC_IOS" -> IOS
            "VVC_WEB" -> WEB
            "VVC_ANDROID" -> ANDROID
            else -> UNKNOWN
        }
    }
}
