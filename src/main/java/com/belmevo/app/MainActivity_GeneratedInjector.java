/*
 * Declares a single method that fills a given MainActivity's injected dependencies.
 */
package com.belmevo.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
