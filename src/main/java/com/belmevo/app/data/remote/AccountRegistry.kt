/*
 * Holds accounts in memory by uid, along with the active uid. Writes replace entries with copies
 * that carry a new lastSeenAt, and switchable sorts on that value, newest first.
 */
package com.belmevo.app.data.remote

// 已知账号注册表，按 uid 保存各账号的刷新令牌与最近出现时间。
class AccountRegistry(
  private val accounts: MutableMap<String, StoredAccount> = mutableMapOf(),
  // 当前活跃账号的 uid；移除该账号时清空。
  var activeUid: String? = null,
) {
  // 返回 registry 中所有条目，不论是否当前活跃。
  fun all(): List<StoredAccount> = accounts.values.toList()

  fun account(uid: String): StoredAccount? = accounts[uid]

  // 存入或更新 [uid] 的邮箱、刷新令牌与最近出现时间。
  fun upsert(uid: String, email: String, refreshToken: String, now: Long) {
    // Copying an existing entry keeps any other fields it has, while an unknown uid gets a new
    // StoredAccount.
    accounts[uid] = (accounts[uid]?.copy(email = email, refreshToken = refreshToken, lastSeenAt = now))
      ?: StoredAccount(uid = uid, email = email, refreshToken = refreshToken, lastSeenAt = now)
  }

  // 仅当 [uid] 已存在时更新其刷新令牌与最近出现时间。
  fun updateRefreshToken(uid: String, refreshToken: String, now: Long) {
    // Unlike upsert, an unknown uid is a no-op here.
    accounts[uid]?.let { accounts[uid] = it.copy(refreshToken = refreshToken, lastSeenAt = now) }
  }

  fun remove(uid: String) {
    accounts.remove(uid)
    if (activeUid == uid) activeUid = null
  }

  // 除 [excluding] 外的账号，按最近出现时间降序。
  fun switchable(excluding: String?): List<StoredAccount> =
    accounts.values
      .filter { it.uid != excluding }
      .sortedByDescending { it.lastSeenAt }
}
