/*
 * An exception whose message names the denied AuthorizableActions constant by its enum name, not
 * by its action string.
 */
package com.dorsazo.ekoconnect.auth

import com.dorsazo.ekoconnect.data.entities.AuthorizableActions

class ECAuthorizationError(private val authorizedAction: AuthorizableActions):
    Exception("Insufficient permissions for ${authorizedAction.name} action")
