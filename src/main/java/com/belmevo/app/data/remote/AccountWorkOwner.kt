/*
 * Ties coroutines to the account that is current when they start, and cancels them once that
 * account stops being current or work is paused. launch and run both check the account under the
 * object's lock, stamp the coroutine context with an AccountRequestOwner and a Ticket holding the
 * current revision, and record the job in jobs. requireCurrent compares that ticket against the
 * live revision, so invalidate, which bumps the revision and cancels recorded jobs, makes every
 * earlier ticket fail.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns the coroutines tied to the current account; invalidating cancels all of them. */
internal class AccountWorkOwner(
    private val scope: CoroutineScope,
    internal val current: () -> SubscriptionAccount,
) {
    /**
     * Marks a coroutine with the owner and revision it was admitted under; requireCurrent rejects
     * it once either of them no longer matches.
     */
    private class Ticket(val owner: AccountWorkOwner, val revision: Long) :
        AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Ticket>
    }

    private var paused = false
    internal var revision = 0L
        private set
    internal val jobs = linkedSetOf<Job>()

    @Synchronized
    fun accepts(account: SubscriptionAccount): Boolean = !paused && account.userId != null &&
        current() == account

    @Synchronized fun pause() {
        paused = true
        invalidate()
    }

    /**
     * Returns null without launching when paused, when the account has no userId, or when it is
     * not the current account.
     */
    fun launch(account: SubscriptionAccount = current(), block: suspend CoroutineScope.() -> Unit): Job? {
        val job = synchronized(this) {
            if (paused || account.userId == null || current() != account) return null
            // Lazy start lets the job enter jobs and get its removal handler under the lock before
            // its body can run.
            scope.launch(
                AccountRequestOwner(account) + Ticket(this, revision),
                start = CoroutineStart.LAZY,
            ) {
                requireCurrent()
                block()
            }.also { candidate ->
                jobs += candidate
                candidate.invokeOnCompletion { synchronized(this@AccountWorkOwner) { jobs -= candidate } }
            }
        }
        job.start()
        return job
    }

    suspend fun <T> run(
        account: SubscriptionAccount? = null,
        block: suspend CoroutineScope.() -> T,
    ): T = coroutineScope {
        val inherited = coroutineContext[AccountRequestOwner.Key]
        val owned = inherited?.resolve(account, current()) ?: (account ?: current())
        val job = coroutineContext.job
        val ticket = synchronized(this@AccountWorkOwner) {
            if (!accepts(owned)) throw CancellationException("account_work_owner_changed")
            // Registering the caller's scope job lets invalidate cancel this work, and the finally
            // block below always unregisters it.
            jobs += job
            Ticket(this@AccountWorkOwner, revision)
        }
        try {
            withContext(AccountRequestOwner(owned) + ticket) {
                requireCurrent()
                // Checked again after block, so a result produced after an account change is not
                // returned.
                block().also { requireCurrent() }
            }
        } finally {
            synchronized(this@AccountWorkOwner) { jobs -= job }
        }
    }

    suspend fun requireCurrent(): SubscriptionAccount {
        coroutineContext.ensureActive()
        val ticket = coroutineContext[Ticket.Key]
            ?: throw CancellationException("account_work_owner_missing")
        val owner = coroutineContext[AccountRequestOwner.Key]
            ?: throw CancellationException("account_work_owner_missing")
        synchronized(this) {
            if (paused || ticket.owner !== this || ticket.revision != revision) {
                throw CancellationException("account_work_owner_changed")
            }
            return owner.resolve(null, current())
        }
    }

    @Synchronized fun invalidate() {
        revision++
        jobs.toList().forEach { it.cancel() }
    }

    suspend fun pauseAndJoin() {
        val snapshot = synchronized(this) {
            pause()
            jobs.toList()
        }
        // Joins outside the lock so that completion handlers, which take the lock, can finish.
        snapshot.joinAll()
    }

    @Synchronized fun resume() {
        // revision is not reset, so tickets issued before the pause stay invalid.
        paused = false
    }
}
