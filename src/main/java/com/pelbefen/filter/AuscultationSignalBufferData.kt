/*
 * One buffered reading per channel; a null value marks no sample.
 */
package com.pelbefen.filter

data class AuscultationSignalBufferData(val audioValue: Short?, val ecgValue: Short?, val ecgLead2Value: Short?)
