/*
 * Exception with a fixed "HTTP 401: device_revoked" message and no other data.
 */
package com.belmevo.app.data.remote

class DeviceRevokedException : Exception("HTTP 401: device_revoked")
