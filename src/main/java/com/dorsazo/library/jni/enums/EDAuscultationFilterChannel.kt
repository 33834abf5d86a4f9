package com.dorsazo.library.jni.enums

import com.pelbefen.filter.AuscultationFilterChannel

/**
 * The filter channels under the name the filter calls use; the filters' own enum, so both keep one
 * channel numbering.
 */
typealias EDAuscultationFilterChannel = AuscultationFilterChannel
