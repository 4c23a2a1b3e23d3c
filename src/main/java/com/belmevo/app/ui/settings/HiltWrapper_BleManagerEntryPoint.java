/*
 * Exposes BleManagerEntryPoint's accessors through an entry-point interface that adds no members.
 */
package com.belmevo.app.ui.settings;

public interface HiltWrapper_BleManagerEntryPoint extends BleManagerEntryPoint {
}
