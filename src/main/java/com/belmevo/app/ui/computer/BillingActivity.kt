package com.belmevo.app.ui.computer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.util.L10n

/**
 * Stand-in for the token purchase screen that the "Buy tokens" button opens. Billing is not
 * rebuilt in this build: the stand-in offers no purchase and grants nothing, so the account stays
 * unpaid.
 */
class BillingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(L10n.buyTokens)
                Text(if (L10n.isZh()) "此版本不提供购买。" else "Purchases are not available in this build.")
                TextButton(onClick = { finish() }) { Text(L10n.btnDismiss) }
            }
        }
    }
}
