/*
 * Unchecked exception that carries only a message.
 */
package com.dorsazo.library.utils

class UnderflowException(msg:String) : RuntimeException(msg)
