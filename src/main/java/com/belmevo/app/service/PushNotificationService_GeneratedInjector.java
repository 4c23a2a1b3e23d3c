/*
 * Declares one method through which a PushNotificationService instance receives its injected
 * fields.
 */
package com.belmevo.app.service;

public interface PushNotificationService_GeneratedInjector {
  void injectPushNotificationService(PushNotificationService pushNotificationService);
}
