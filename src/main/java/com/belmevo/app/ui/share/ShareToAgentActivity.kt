/*
 * Runs the chooser that appears when content is shared into the app, and opens the main app once
 * the share is handled. At creation it reads the shared URIs and any shortcut target from the
 * intent. A share with no files but a resolved target is handed to the view model and finished
 * without showing UI. Otherwise the view model is started and its state drives the Compose screen,
 * whose callbacks feed selection and confirmation back to it.
 */
package com.belmevo.app.ui.share

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.belmevo.app.MainActivity
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.ui.theme.QuanemexTheme
import com.belmevo.app.util.L10n
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Agent chooser for incoming shares.
 *
 * Collects the shared files, lets the user pick a target and confirm a prompt, then opens the
 * app. A share that already names a target and carries no files goes straight to that target.
 */
@AndroidEntryPoint
class ShareToAgentActivity : Hilt_ShareToAgentActivity() {

    /**
     * Injected by Hilt before onCreate runs; here it is only read for the language preference.
     */
    @Inject lateinit var prefs: PreferencesManager

    private val viewModel: ShareToAgentViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Follow the in-app language choice so strings respect it.
        lifecycleScope.launch {
            // collectLatest re-applies the language each time the preference emits, for as long as
            // the lifecycle scope lives.
            prefs.language.collectLatest { code -> L10n.setLanguage(code) }
        }

        // Back is routed through viewModel.cancel() before finishing, so it takes the same path as
        // the screen's cancel action.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.cancel()
                finish()
            }
        })

        // Both values come from the launching intent and are read once, before any UI is set.
        val uris = ShareFileStaging.sharedUris(this, intent)
        val directTarget = ShareShortcuts.targetIdFrom(intent)
        // No files, but a target was resolved — go straight there.
        if (uris.isEmpty() && directTarget != null) {
            // The view model is told about the target first, then the app is opened and this
            // activity finishes without ever calling setContent.
            viewModel.openTargetOnly(directTarget)
            openApp()
            finish()
            return
        }
        // directTarget may still be null here, and uris may be empty when no target was found.
        viewModel.start(uris, directTarget)

        setContent {
            QuanemexTheme {
                // Reading state through collectAsState recomposes the screen on every new
                // view-model state.
                val s = viewModel.state.collectAsState().value
                ShareToAgentScreen(
                    state = s,
                    onSelect = viewModel::select,
                    onConfirm = { text ->
                        if (viewModel.confirm(text)) {
                            // The app opens and the chooser closes only when confirm returns true,
                            // so a rejected confirmation leaves the user on the screen.
                            openApp()
                            finish()
                        }
                    },
                    onCancel = {
                        viewModel.cancel()
                        finish()
                    },
                    onOpenApp = {
                        openApp()
                        finish()
                    },
                    modifier = Modifier
                        .systemBarsPadding()
                        .imePadding(),
                )
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start go out from this chooser's context, and
     * REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of stacking a
     * new one.
     */
    private fun openApp() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }
}
