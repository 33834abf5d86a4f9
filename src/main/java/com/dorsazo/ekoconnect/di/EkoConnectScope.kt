package com.dorsazo.ekoconnect.di

import javax.inject.Scope

import kotlin.annotation.AnnotationRetention

//region **Declare Scopes**

//Scope used for lifecycle of EkoConnectComponent.

//endregion
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class EkoConnectScope
