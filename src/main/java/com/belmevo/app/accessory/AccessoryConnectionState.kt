/*
 * Four plain constants for an accessory's connection state, carrying no data.
 */
package com.belmevo.app.accessory

enum class AccessoryConnectionState { REMEMBERED, CONNECTING, CONNECTED, UNAVAILABLE }
