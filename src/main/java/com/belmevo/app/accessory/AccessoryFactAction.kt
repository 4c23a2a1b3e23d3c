/*
 * Four plain constants for actions on an accessory fact, carrying no data.
 */
package com.belmevo.app.accessory

enum class AccessoryFactAction { SELECT, EDIT, REVOKE_LOCAL, REMOVE_ACCOUNT }
