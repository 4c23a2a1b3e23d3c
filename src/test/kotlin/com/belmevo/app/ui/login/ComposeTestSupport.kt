package com.belmevo.app.ui.login

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() launches androidx.activity.ComponentActivity, which the app's manifest
 * doesn't declare: this registers it with Robolectric's package manager first, and installs the
 * in-memory AndroidKeyStore that the application's startup (run on the main looper) needs. Use as
 * `@get:Rule val rules = composeRules(compose)`.
 */
fun composeRules(compose: ComposeContentTestRule): TestRule = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        TestAndroidKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)

fun newComposeRule(): ComposeContentTestRule = createComposeRule()
