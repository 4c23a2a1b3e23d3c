/*
 * Checks the pure policy functions behind the settings screens by giving them hand-built inputs
 * and asserting their outputs, with no network or Android setup. Each test covers one policy:
 * two-factor error mapping, control-device grouping, login-device load state, security-event
 * picking and routing, activity paging, and the usage card's paint stage. The helper builders fix
 * every field except the ones a case varies, so each assertion isolates one rule.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.remote.MfaException
import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules under the settings jobs: two-factor errors, devices, security alerts, activity paging, usage paint. */
class SettingsRulesTest {

    @Test
    fun twoFactorFailuresMapToTypedErrors() {
        assertEquals(TwoFactorError.InvalidCode, twoFactorError(MfaException(TwoFactorError.InvalidCode)))
        // The message names no wait time, so the 30 seconds in RateLimited must come from
        // twoFactorError itself, not from parsing the body.
        assertEquals(TwoFactorError.RateLimited(30), twoFactorError(Exception("HTTP 429: {\"error\":\"slow_down\"}")))
        // A 401 is expected to become SessionExpired whatever text follows the status.
        assertEquals(TwoFactorError.SessionExpired, twoFactorError(Exception("HTTP 401: device_revoked")))
        // An IOException counts as a network failure, while an unrelated IllegalStateException is
        // expected to fall through to Server.
        assertEquals(TwoFactorError.Network, twoFactorError(IOException("reset")))
        assertEquals(TwoFactorError.Server, twoFactorError(IllegalStateException("boom")))
    }

    /**
     * Computers get one platform string and every other class gets another; version and the
     * remaining fields are fixed, so cases differ only by id, name, class and the current flag.
     */
    private fun device(id: String, name: String?, cls: String, current: Boolean = false) =
        LoginDevice(id, if (cls == "computer") "macos" else "android", name, "3.1.10", null, cls, isCurrentControlDevice = current)

    @Test
    fun controlDevicesGroupAndHideLeftoverComputers() {
        // Four entries have the computer class, but only the two with ids starting computer- are
        // expected in the computer groups; the ids bridge:old and mac-x appear in neither.
        val groups = ControlDevicePolicy.present(listOf(
            device("computer-a", "Mac-mini.local", "computer", current = true),
            device("computer-b", "Studio", "computer"),
            device("bridge:old", "Old", "computer"),
            device("mac-x", "Superseded", "computer"),
            device("phone-1", "Pixel", "phone"),
        ))
        assertEquals("computer-a", groups.currentComputer?.deviceId)
        assertEquals(listOf("computer-b"), groups.otherComputers.map { it.deviceId })
        assertEquals(listOf("phone-1"), groups.phonesAndTablets.map { it.deviceId })
        // The expected display name drops the .local suffix and turns the hyphen into a space, so
        // Mac-mini.local shows as Mac mini.
        assertEquals("Mac mini", ControlDevicePolicy.computerDisplayName(groups.currentComputer?.deviceName))
        // With no computer marked current, the only one is promoted; two stay a choice.
        val single = ControlDevicePolicy.present(listOf(device("computer-b", "Studio", "computer")))
        assertEquals("computer-b", single.currentComputer?.deviceId)
        // With two computers and neither marked current, needsComputerChoice is expected to be
        // true rather than one being promoted.
        assertTrue(ControlDevicePolicy.needsComputerChoice(ControlDevicePolicy.present(listOf(
            device("computer-b", "B", "computer"), device("computer-c", "C", "computer"),
        ))))
    }

    @Test
    fun loginDeviceLoadsKeepTheListAndRetryTimeoutsOnce() {
        // The state starts empty, and appliedSuccess records one id so that the later failure has
        // a shown list to keep.
        val shown = LoginDevicesLoadPolicy.appliedSuccess(LoginDevicesLoadPolicy.initial(emptyList()), listOf("a"))
        // A failure after a successful load keeps the shown ids and sets no error text, so a
        // failed refresh does not blank the list.
        val failed = LoginDevicesLoadPolicy.appliedFailure(shown, isZh = false)
        assertEquals(listOf("a"), failed.deviceIds)
        assertNull(failed.loadError)
        // Only a failure with nothing loaded surfaces the message; isZh false gives the English
        // wording.
        assertEquals("Couldn't load devices", LoginDevicesLoadPolicy.appliedFailure(LoginDevicesLoadPolicy.initial(emptyList()), false).loadError)
        // A socket timeout earns the single retry, but an IOException carrying an HTTP 500 message
        // does not.
        assertTrue(LoginDevicesLoadPolicy.shouldRetryOnce(SocketTimeoutException()))
        assertFalse(LoginDevicesLoadPolicy.shouldRetryOnce(IOException("HTTP 500")))
    }

    @Test
    fun securityAlertPicksThePinnedOrFirstOpenSignIn() {
        // By default each event is an open new_device_login whose device id is built from its own
        // id; for example, se_3 gets d-se_3.
        fun event(id: String, kind: String = "new_device_login", verdict: String? = null, deviceId: String? = "d-$id") =
            SecurityEvent(id, kind, deviceId, null, "android", "phone", 0L, verdict)
        val events = listOf(event("se_1", verdict = "me"), event("se_2", kind = "password_changed"), event("se_3"))
        // With nothing pinned, se_1 is passed over because it already has a verdict and se_2
        // because it is not a sign-in, so se_3 is the first open sign-in.
        assertEquals("se_3", SecurityEventPolicy.pick(events, null)?.id)
        // A pinned id wins even when that event is a password change rather than a sign-in.
        assertEquals("se_2", SecurityEventPolicy.pick(events, "se_2")?.id)
        // route on an already prefixed value gives a string from which eventId recovers se_9
        // again.
        assertEquals("se_9", SecurityEventPolicy.eventId(SecurityEventPolicy.route("security:se_9")))
        // An input without the security: prefix routes to the bare prefix with no id.
        assertEquals("security:", SecurityEventPolicy.route("abc"))
        // An event whose device id equals this device's id cannot be disowned; one naming another
        // device can.
        assertFalse(SecurityEventPolicy.canDisown(event("se_4", deviceId = "me"), thisDeviceId = "me"))
        assertTrue(SecurityEventPolicy.canDisown(event("se_5"), thisDeviceId = "me"))
    }

    /**
     * Device, status and timestamp are fixed; only the id and the kind vary, and kind defaults to
     * exec.
     */
    private fun item(id: String, kind: String = "exec") =
        ComputerLinkActivityItem(id, 1L, null, "done", null, ActivityDevice("c1", "Studio"), "agent", kind)

    @Test
    fun computerLinkActivityPagesMergeAndRefresh() {
        // The reload drops the item of kind unknown, and because the page carries a cursor of 100,
        // hasMore is set.
        val loaded = ComputerLinkActivityPolicy.reloaded(ComputerLinkActivityPage(listOf(item("1"), item("2", "unknown")), 100L))
        assertEquals(listOf("1"), loaded.items.map { it.id })
        assertTrue(loaded.hasMore)
        // Entering a refresh keeps the current items on screen while it raises the refreshing
        // flag.
        val refreshing = ComputerLinkActivityPolicy.reloading(loaded)
        assertTrue(refreshing.refreshing)
        assertEquals(loaded.items, refreshing.items)
        // A failed refresh clears refreshing and sets refreshFailed but keeps the items.
        val failed = ComputerLinkActivityPolicy.reloadFailed(refreshing)
        assertTrue(failed.refreshFailed)
        assertFalse(failed.refreshing)
        // A page whose cursor does not move back ends paging; duplicates are dropped.
        val paged = ComputerLinkActivityPolicy.pageLoaded(loaded.copy(loadingMore = true), 100L,
            ComputerLinkActivityPage(listOf(item("1"), item("3")), 100L))
        // Item 1 is already loaded, so only item 3 is appended, giving 1 then 3.
        assertEquals(listOf("1", "3"), paged.items.map { it.id })
        // The page's cursor is the same 100 that was requested, so nextBefore becomes null and no
        // further page is asked for.
        assertNull(paged.nextBefore)
        // loadingMore was set before the call and must be cleared when the page lands.
        assertFalse(paged.loadingMore)
    }

    @Test
    fun usageCardPaintsInStages() {
        // Short alias so that each paint case fits on one line.
        val p = AccountCloudFirstPaintPolicy
        // The heatmap stage cannot paint while data is still loading, so the card stays a
        // skeleton.
        assertEquals(AccountCloudUsagePaint.SKELETON, p.usagePaint(AccountCloudPaintStage.HEATMAP, AccountCloudLoadState.LOADING))
        // With no stage reached yet, loaded data still shows as a skeleton.
        assertEquals(AccountCloudUsagePaint.SKELETON, p.usagePaint(null, AccountCloudLoadState.LOADED))
        // A failed load shows the failure even with no stage, so failure takes precedence over the
        // stage.
        assertEquals(AccountCloudUsagePaint.FAILED, p.usagePaint(null, AccountCloudLoadState.FAILED))
        // The numbers stage with loaded data paints the numbers.
        assertEquals(AccountCloudUsagePaint.NUMBERS, p.usagePaint(AccountCloudPaintStage.NUMBERS, AccountCloudLoadState.LOADED))
        // The paint chosen for the heatmap stage with loaded data is one that showsHeatmap
        // accepts.
        assertTrue(p.showsHeatmap(p.usagePaint(AccountCloudPaintStage.HEATMAP, AccountCloudLoadState.LOADED)))
        // Month labels that would collide with the label to their right are dropped.
        assertEquals(listOf(4, null, 6), fitMonthLabels(listOf(4, 5, 6), 14f, 4f) { 12f })
    }
}
