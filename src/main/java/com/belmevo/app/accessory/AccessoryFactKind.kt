/*
 * Kinds of fact row: plain value, action, or destructive action.
 */
package com.belmevo.app.accessory

enum class AccessoryFactKind { VALUE, ACTION, DESTRUCTIVE }
