package com.belmevo.app.data.remote

/**
 * 按账号 uid 分键的存储。
 *
 * 契约：
 *  - mirror：写一份账号的长期凭证到 acct_rt_<uid>，并设为 acct_active。
 *  - commitActiveSlot：写活跃槽后再刷新镜像。
 *  - commitRefresh：比对 expectedUid + expectedRefreshToken，仅命中才写新 token。
 *  - storedAccounts：枚举所有有 RT 的账号。
 *  - removeKeyed：删除某账号的镜像键 + acct_uids 列表中对应项。
 */
// 使用的键：
//   acct_uids   -- 逗号分隔的 uid 列表
//   acct_rt_<uid> -- 该账号的长期 RT
//   acct_email_<uid> -- 该账号邮箱
//   acct_active -- 最近镜像的账号 uid
class AccountKeyedStore(private val prefs: AccountPrefs) {

  /**
   * Blank entries are skipped, so an empty value or stray commas yield an empty list.
   */
  private fun uids(): List<String> =
    (prefs.getString("acct_uids", "") ?: "").split(",").filter { it.isNotBlank() }

  // 镜像当前账号的 RT，同时把 uid 加入 acct_uids，并写 acct_email_<uid>。
  @Synchronized
  fun mirror(uid: String, email: String, refresh: String) {
    // A blank uid writes nothing, not even acct_active.
    if (uid.isBlank()) return
    // toSet drops duplicates and keeps first-seen order, so re-mirroring a uid does not repeat it.
    val list = (uids() + uid).toSet()
    prefs.edit()
      .putString("acct_uids", list.joinToString(","))
      .putString("acct_email_$uid", email)
      .putString("acct_rt_$uid", refresh)
      .putString("acct_active", uid)
      .apply()
  }

  // 枚举所有有 RT 的账号
  fun storedAccounts(): List<StoredAccount> =
    uids().mapNotNull { uid ->
      val rt = prefs.getString("acct_rt_$uid", null) ?: return@mapNotNull null
      val email = prefs.getString("acct_email_$uid", "") ?: ""
      // lastSeenAt is always 0 here. A missing email becomes "".
      StoredAccount(uid = uid, email = email, refreshToken = rt, lastSeenAt = 0L)
    }

  // 提交活跃槽：写 at / rt / uid / email / expires_at，然后刷新镜像。
  @Synchronized
  fun commitActiveSlot(
    uid: String, email: String, accessToken: String, refreshToken: String, expiresAt: Long
  ) {
    prefs.edit()
      .putString("access_token", accessToken)
      .putString("refresh_token", refreshToken)
      .putString("user_id", uid)
      .putString("user_email", email)
      .putLong("token_expires_at", expiresAt)
      .apply()
    // The active slot is applied first; the mirror is a separate edit.
    mirror(uid, email, refreshToken)
  }

  // 比对 expectedUid + expectedRefreshToken，仅两者全匹配才写新 token，否则返回 false。
  @Synchronized
  fun commitRefresh(
    expectedUid: String?, expectedRefreshToken: String, accessToken: String,
    refreshToken: String, expiresAt: Long
  ): Boolean {
    // Both must match. A null expectedUid matches only when user_id is absent.
    if (prefs.getString("user_id", null) != expectedUid
      || prefs.getString("refresh_token", null) != expectedRefreshToken) return false
    prefs.edit()
      .putString("access_token", accessToken)
      .putString("refresh_token", refreshToken)
      .putLong("token_expires_at", expiresAt)
      .apply()
    // The email comes from the active slot. A null expectedUid becomes "", which mirror ignores.
    mirror(expectedUid.orEmpty(), prefs.getString("user_email", "") ?: "", refreshToken)
    return true
  }

  // 删除某账号的镜像键，同步 acct_uids 列表。
  @Synchronized
  fun removeKeyed(uid: String) {
    // acct_active and the active-slot keys are left as they are.
    val newList = uids().filter { it != uid }
    prefs.edit()
      .putString("acct_uids", newList.joinToString(","))
      .remove("acct_email_$uid")
      .remove("acct_rt_$uid")
      .apply()
  }
}
