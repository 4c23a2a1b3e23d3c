/*
 * A keyboard-action callback object. It keeps fourteen captured values as public fields. When
 * invoked with a KeyboardActionScope, it passes all of them plus that scope to
 * LoginScreen$lambda$75$lambda$63 and returns that call's result. The field values are fixed at
 * construction.
 */
package com.belmevo.app.ui.login

import androidx.compose.foundation.text.KeyboardActionScope

class LoginScreenLambda13(
  @JvmField val `$form`: LoginFormViewModel,
  @JvmField val `$passwordFocusRequester`: LoginFormViewModel,
  @JvmField val `$emailFocusRequester`: LoginFormViewModel,
  @JvmField val `$focusRequester`: LoginFormViewModel,
  @JvmField val `$onPasswordLogin`: (Any, Any, Any) ->Any?,
  @JvmField val `$onSignUp`: (Any, Any, Any) ->Any?,
  @JvmField val `$onLogin`: (Any, Any, Any) ->Any?,
  @JvmField val `$resendFocusRequester`: LoginFormViewModel,
  @JvmField val `$loginModeRequester`: LoginFormViewModel,
  @JvmField val `$localContext`: LoginFormViewModel,
  @JvmField val `$scope`: LoginFormViewModel,
  @JvmField val `$otpSent`: LoginFormViewModel,
  @JvmField val `$otpFocusRequester`: LoginFormViewModel,
  @JvmField val `$confirmPasswordFocusRequester`: LoginFormViewModel,
) : Function1<KeyboardActionScope, Any?> {
  /**
   * The arguments go in constructor order with the action scope last, so adding or moving a field
   * means changing this call to match the target's parameter list.
   */
  override operator fun invoke(it: KeyboardActionScope): Any? = `LoginScreen$lambda$75$lambda$63`(`$form`,
      `$passwordFocusRequester`, `$emailFocusRequester`, `$focusRequester`, `$onPasswordLogin`, `$onSignUp`,
      `$onLogin`, `$resendFocusRequester`, `$loginModeRequester`, `$localContext`, `$scope`,
      `$otpSent`, `$otpFocusRequester`, `$confirmPasswordFocusRequester`, it)
}
