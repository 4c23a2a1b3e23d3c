/*
 * Groups fifteen limit categories into one non-nullable, typed value and builds it from a JSON
 * string by handing the text to FastClawNamedCodec.
 */
package com.belmevo.app.data.remote.generated

/**
 * As a data class, two instances compare equal only when every limit group is equal, and copy can
 * replace one group while keeping the rest.
 */
data class FastClawAdvertisedLimits(
    val bootstrapHistory: FastClawAdvertisedLimitsBootstrapHistory,
    val cancel: FastClawAdvertisedLimitsCancel,
    val conversationCreate: FastClawAdvertisedLimitsConversationCreate,
    val conversationMutation: FastClawAdvertisedLimitsConversationMutation,
    val createRetry: FastClawAdvertisedLimitsCreateRetry,
    val durableStorage: FastClawAdvertisedLimitsDurableStorage,
    val messageText: FastClawAdvertisedLimitsMessageText,
    val mutationStatus: FastClawAdvertisedLimitsMutationStatus,
    val offlineOutbox: FastClawAdvertisedLimitsOfflineOutbox,
    val preCreateCancel: FastClawAdvertisedLimitsPreCreateCancel,
    val replay: FastClawAdvertisedLimitsReplay,
    val slowConsumer: FastClawAdvertisedLimitsSlowConsumer,
    val sse: FastClawAdvertisedLimitsSse,
    val turns: FastClawAdvertisedLimitsTurns,
    val wireAttempts: FastClawAdvertisedLimitsWireAttempts,
) {
    companion object {
        /**
         * Passes the fixed name "FastClawAdvertisedLimits" together with the target class, so the
         * codec receives both the label and the type to build.
         */
        fun decode(json: String): FastClawAdvertisedLimits =
            FastClawNamedCodec.decodeNamed("FastClawAdvertisedLimits", json, FastClawAdvertisedLimits::class.java)
    }
}
