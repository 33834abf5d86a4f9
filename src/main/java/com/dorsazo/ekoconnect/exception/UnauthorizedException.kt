/*
 * Exception subclass that adds nothing beyond the message passed to Exception.
 */
package com.dorsazo.ekoconnect.exception

class UnauthorizedException(message: String): Exception(message)
