/*
 * A no-argument callback object holding fourteen captured values. Each time it is invoked, it
 * forwards them to LoginScreen$lambda$75$lambda$65 and returns whatever that call returns.
 */
package com.belmevo.app.ui.login

class LoginScreenLambda16(
  @JvmField val `$form`: LoginFormViewModel,
  @JvmField val `$onPasswordLogin`: (Any, Any, Any) ->Any?,
  @JvmField val `$onSignUp`: (Any, Any, Any) ->Any?,
  @JvmField val `$passwordFocusRequester`: LoginFormViewModel,
  @JvmField val `$onLogin`: (Any, Any, Any) ->Any?,
  @JvmField val `$loginModeRequester`: LoginFormViewModel,
  @JvmField val `$localContext`: LoginFormViewModel,
  @JvmField val `$scope`: LoginFormViewModel,
  @JvmField val `$emailFocusRequester`: LoginFormViewModel,
  @JvmField val `$otpSent`: LoginFormViewModel,
  @JvmField val `$otpFocusRequester`: LoginFormViewModel,
  @JvmField val `$confirmPasswordFocusRequester`: LoginFormViewModel,
  @JvmField val `$focusRequester`: LoginFormViewModel,
  @JvmField val `$resendFocusRequester`: LoginFormViewModel,
) : Function0<Any?> {
  /**
   * The arguments go in constructor order, which differs from LoginScreenLambda13's order for the
   * same names, so the two classes are not interchangeable.
   */
  override operator fun invoke(): Any? = `LoginScreen$lambda$75$lambda$65`(`$form`, `$onPasswordLogin`, `$onSignUp`,
      `$passwordFocusRequester`, `$onLogin`, `$loginModeRequester`, `$localContext`, `$scope`, `$emailFocusRequester`,
      `$otpSent`, `$otpFocusRequester`, `$confirmPasswordFocusRequester`, `$focusRequester`, `$resendFocusRequester`)
}
