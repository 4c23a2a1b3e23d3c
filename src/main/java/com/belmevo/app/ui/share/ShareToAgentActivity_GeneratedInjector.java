/*
 * Declares the method through which Hilt injects the fields of a ShareToAgentActivity.
 */
package com.belmevo.app.ui.share;

public interface ShareToAgentActivity_GeneratedInjector {
  void injectShareToAgentActivity(ShareToAgentActivity activity);
}
