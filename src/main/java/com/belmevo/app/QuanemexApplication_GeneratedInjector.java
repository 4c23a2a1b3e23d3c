package com.belmevo.app;

/**
 * The component implements this to fill QuanemexApplication's injected fields.
 */
public interface QuanemexApplication_GeneratedInjector {
  void injectQuanemexApplication(QuanemexApplication quanemexApplication);
}
