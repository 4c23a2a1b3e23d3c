package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Branches are tried top to bottom and the first match wins, so an id containing both "claude" and
 * "gpt" gets the Anthropic badge.
 */
private fun providerBadge(modelId: String?, label: String): ProviderBadge {
    // A null model id becomes empty, so only the label can match. Both sides are lowercased, so
    // keyword checks ignore case.
    val m = modelId.orEmpty().lowercase()
    val l = label.lowercase()

    // A keyword matches when it appears in either the model id or the label.
    fun has(vararg values: String): Boolean = values.any { value -> m.contains(value) || l.contains(value) }

    // With no match, the fallback badge uses the label's first character uppercased, or "?" for an
    // empty label, in grey.
    return when {
        // These use exact equality, so only the bare names match here. Longer ids fall through to
        // the keyword checks.
        m == "belmevo-ai" || l == "quanemex ai" -> ProviderBadge(R.drawable.logo_belmevo, "N", Color(0xFFDC2929))
        m == "hermes" || l == "hermes" -> ProviderBadge(R.drawable.logo_hermes, "H", Color(0xFF6B6B6B))
        has("anthropic", "claude") -> ProviderBadge(R.drawable.logo_anthropic, "A", Color(0xFFD18C5C))
        has("openai", "gpt", "o1-", "o3-", "chatgpt") -> ProviderBadge(R.drawable.logo_openai, "O", Color(0xFF4BBF94))
        has("minimax") -> ProviderBadge(R.drawable.logo_minimax, "M", Color(0xFF4D4DCC))
        has("baidu", "ernie") -> ProviderBadge(R.drawable.logo_baidu, "B", Color(0xFF2E6BDE))
        has("tencent", "hunyuan") -> ProviderBadge(R.drawable.logo_tencent, "T", Color(0xFF12A6F5))
        has("qwen", "alibaba", "tongyi") -> ProviderBadge(R.drawable.logo_alibaba, "Q", Color(0xFF6B4FC7))
        has("google", "gemini", "gemma") -> ProviderBadge(null, "G", Color(0xFF4285F4))
        has("mistral", "mixtral", "devstral") -> ProviderBadge(null, "M", Color(0xFFFF5700))
        has("meta", "llama") -> ProviderBadge(null, "L", Color(0xFF0078F2))
        has("deepseek") -> ProviderBadge(null, "D", Color(0xFF4C6BDE))
        has("kimi", "moonshot") -> ProviderBadge(null, "K", Color(0xFF333333))
        has("grok", "xai") -> ProviderBadge(null, "X", Color.Black)
        has("glm", "zhipu", "chatglm") -> ProviderBadge(null, "Z", Color(0xFF3366F2))
        has("doubao", "bytedance", "volcengine", "豆包", "seed") -> ProviderBadge(null, "豆", Color(0xFF0094FF))
        else -> ProviderBadge(null, label.firstOrNull()?.uppercase() ?: "?", Color(0xFF9E9E9E))
    }
}

/**
 * 只读模式订阅条。
 */
@Composable
fun ReadOnlySubscriptionBanner(
    showSubscriptionOffer: Boolean,
    subscriptionStatus: String?,
    canManageSubscription: Boolean,
    subscriptionPhase: String,
    onSubscribe: () -> Unit,
    onManageSubscription: () -> Unit,
    onRefreshSubscription: () -> Unit,
) {
    // Any phase other than "loading" counts as settled.
    val isLoading = subscriptionPhase == "loading"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(QuanemexColors.surfaceLight)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An offer takes priority over the loading text. A null status after loading shows the
        // retry text, which pairs with the refresh action below.
        val message = when {
            showSubscriptionOffer -> L10n.chatReadOnlySubscribePrompt
            isLoading -> L10n.subscriptionChecking
            subscriptionStatus == null -> L10n.subscriptionRetry
            else -> subscriptionStatus
        }
        Text(
            text = message,
            color = QuanemexColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // No button while the status is still loading and there is nothing to offer or manage.
        if (showSubscriptionOffer || canManageSubscription || !isLoading) {
            Button(
                onClick = when {
                    showSubscriptionOffer -> onSubscribe
                    canManageSubscription -> onManageSubscription
                    else -> onRefreshSubscription
                },
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.brand),
            ) {
                val buttonText = when {
                    showSubscriptionOffer -> L10n.chatReadOnlySubscribeButton
                    canManageSubscription -> L10n.managePayment
                    else -> L10n.subscriptionRetry
                }
                Text(buttonText, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
