/*
 * Plain value holder for wsUrl, token, instanceType and subdomain, compared by value.
 */
package com.belmevo.app.data.model

data class ConnectionCredentials(
    val wsUrl: String,
    val token: String,
    val instanceType: String,
    val subdomain: String,
)
