/*
 * An exception with the fixed message invalid_file_wire_value and no cause.
 */
package com.belmevo.app.ui.remote.files

class RemoteFileWireException : Exception("invalid_file_wire_value")
