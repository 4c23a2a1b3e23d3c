/*
 * Gives the membership composables one entry point to the cloud API and the account store. It also
 * combines the voice streaming, voice capture and BLE recording flags into one quiet check.
 * Callers pair each list or consume call with current to ignore responses for an account that is
 * no longer active.
 */
package com.belmevo.app.ui.membership

import androidx.lifecycle.ViewModel

import com.belmevo.app.ble.BleManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.voice.StreamingVoiceManager
import com.belmevo.app.voice.StreamingVoicePhase
import com.belmevo.app.voice.VoiceCaptureManager

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

/** Lists and consumes membership arrivals for a subscription account. */
@HiltViewModel
class MembershipArrivalViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore,
    private val streaming: StreamingVoiceManager,
    private val voice: VoiceCaptureManager,
    private val ble: BleManager,
) : ViewModel() {
    val accountState: StateFlow<AccountSubscriptionState> = accounts.state

    suspend fun list(account: SubscriptionAccount): JSONObject = api.membershipArrivals(account)

    /**
     * False for a signed-out account or when the store now holds a different account.
     */
    fun current(account: SubscriptionAccount): Boolean = account.userId != null && account == accounts.state.value.account

    fun voiceQuiet(): Boolean = streaming.state.value.phase == StreamingVoicePhase.IDLE &&
        !voice.isRecording.value && !ble.isDeviceRecording.value

    /**
     * A null API result stays null, and a malformed object makes parse throw to the caller.
     */
    suspend fun consume(id: String, account: SubscriptionAccount): MembershipArrival? =
        api.consumeMembershipArrival(id, account)?.let(MembershipArrival::parse)
}
