/*
 * Shows the connected-apps sheet as one of four panels chosen from ConnectedAppsStore state: the
 * permissions panel, one app's detail, the list of connections, or the searchable directory. The
 * sheet collects the store's state flow and holds three pieces of UI state that the panels share.
 * These are the connection form being edited, the connection awaiting removal confirmation, and
 * whether permissions are open; dialogs for the first two are drawn above whichever panel is
 * shown. Every change goes back through store calls, mostly store.run with an action map or
 * store.permissionAction with a JSON proposal, and the panels redraw from the new state. The
 * form's submit and close logic sits in plain functions so the dialog's buttons can share it.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Connected apps: browse and search the app directory, connect an account (OAuth in the browser,
 * or a token form), see and remove connections, and manage each connection's tool permissions
 * and pending operations.
 */
@Composable
fun ConnectedAppsSheet(
    store: ConnectedAppsStore,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    // The State itself is passed to the detail and connected-list panels so they read the latest
    // value; current is the snapshot used for this composition's choices.
    val state = store.state.collectAsState()
    val current = state.value
    // A non-null value opens ConnectionFormDialog: an empty ConnectionForm for a custom endpoint,
    // one with an app, or one for editing. Dismissing the dialog sets it back to null.
    val form = remember { mutableStateOf<ConnectionForm?>(null) }
    // The connection whose removal confirmation dialog is showing, or null when no dialog is open.
    val removing = remember { mutableStateOf<ConnectedAppConnection?>(null) }
    // A local flag rather than store state; while true, the permissions panel replaces every other
    // panel, even a selected app.
    var permissions by remember { mutableStateOf(false) }
    val zh = L10n.isZh()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Keyed on Unit, so store.open() runs once each time the sheet enters composition.
    LaunchedEffect(Unit) { store.open() }
    // Leaving for the browser and coming back without a callback cancels the sign-in.
    DisposableEffect(lifecycle) {
        // Only ON_STOP and ON_RESUME are forwarded to the store; other lifecycle events are
        // ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> store.noteAppStopped()
                Lifecycle.Event.ON_RESUME -> store.noteAppResumed()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // The effect's disposal result is built from the same lifecycle and observer that were
        // just added.
        AppPermissionsDisposable(lifecycle, observer)
    }

    // Panels are tried in a fixed order: permissions, then the selected app, then the connected
    // list when showsConnected is set, and otherwise the directory.
    Column(modifier.fillMaxSize().background(QuanemexColors.background)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.ConnectedApps.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss, content = s.doneText)
        }
        StatusBanners(store, current, onDismiss)
        // The selected id is resolved against the current catalog; an id missing from the catalog
        // gives null, so the sheet falls through to the list or the directory.
        val selected = current.selectedAppId?.let { id -> current.snapshot.catalog.find { it.id == id } }
        when {
            permissions -> PermissionsPanel(store, current) { permissions = false }
            selected != null -> AppDetail(store, selected, state, form, removing, zh)
            current.showsConnected -> ConnectedList(store, state, form, removing) { permissions = true }
            else -> Directory(store, current, form, zh)
        }
    }

    // The form dialog is drawn outside the panel column, so it stays open whichever panel is
    // underneath.
    form.value?.let { ConnectionFormDialog(it, store) { form.value = null } }
    // Confirming runs the "remove" action for the connection's id and closes the dialog at once,
    // without waiting for the store's result; progress then shows through the card's "removing"
    // activity.
    removing.value?.let { connection ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = s.removeTitle,
            text = s.removeMessage,
            confirmButton = {
                TextButton(onClick = {
                    store.run(mapOf("action" to "remove", "id" to connection.id), connection.id)
                    removing.value = null
                }, content = s.disconnectText)
            },
            dismissButton = { TextButton(onClick = { removing.value = null }, content = s.cancelText) },
        )
    }
}

/**
 * Notices stacked above the panel, each driven by one state field; several can show at once.
 */
@Composable
private fun StatusBanners(store: ConnectedAppsStore, state: ConnectedAppsState, onDismiss: () -> Unit) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    Column(Modifier.padding(horizontal = 16.dp)) {
        // A signed-out note is only informational; the panels below are still drawn.
        if (state.account.userId == null) Text(L10n.ConnectedApps.signedOut, color = QuanemexColors.textSecondary)
        // state.error holds an error key, which errorText turns into a message; the icon button
        // clears it through the store.
        state.error?.let { key ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(errorText(key), color = QuanemexColors.error, fontSize = 13.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = DismissErrorAction(store), content = s.dismissErrorIcon)
            }
        }
        if (state.refreshFailed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Which message appears depends on whether data was ever loaded. When it was, the
                // sheet says refresh failed over the older data; otherwise it says the service is
                // unavailable. Retry calls store.refresh in both cases.
                Text(if (state.loaded) L10n.ConnectedApps.refreshFailed else L10n.ConnectedApps.unavailable, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = store::refresh, content = s.bannerRetryText)
            }
        }
        // A non-null pending value means an authorization is in progress, and the user can cancel
        // it from here.
        if (state.pending != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L10n.ConnectedApps.authorizing, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { store.cancelAuthorization() }, content = s.cancelAuthText)
            }
        }
        // Both buttons first clear the completed notice. One then opens the connected list; the
        // other closes the whole sheet.
        state.completed?.let { connection ->
            Column {
                Text(L10n.ConnectedApps.connected(connection.name), fontWeight = FontWeight.Medium)
                Row {
                    TextButton(onClick = {
                        store.dismissCompleted()
                        store.showConnected(true)
                    }, content = s.viewConnectionText)
                    TextButton(onClick = {
                        store.dismissCompleted()
                        onDismiss()
                    }, content = s.backToConversationText)
                }
            }
        }
    }
}

/**
 * Maps the error keys used by the store and by connection errors to localized text. Any other key
 * falls back to the generic failure message.
 */
private fun errorText(key: String): String = when (key) {
    "apps_oauth_expired" -> L10n.ConnectedApps.expired
    "apps_authorization_cancelled" -> L10n.ConnectedApps.cancelled
    "apps_authorization_denied" -> L10n.ConnectedApps.denied
    "apps_auth_busy" -> L10n.ConnectedApps.authBusy
    "apps_loopback_only" -> L10n.ConnectedApps.computerExplanation
    "apps_invalid_url" -> L10n.ConnectedApps.invalidURL
    "apps_token_required" -> L10n.ConnectedApps.tokenRequired
    "apps_provider_unavailable" -> L10n.ConnectedApps.providerUnavailable
    "apps_invalid_catalog" -> L10n.ConnectedApps.invalidCatalog
    "apps_tool_unavailable" -> L10n.ConnectedApps.toolUnavailable
    "apps_unavailable" -> L10n.ConnectedApps.unavailable
    else -> L10n.ConnectedApps.failed
}

/**
 * Browsable catalog: a search field, category chips, a recommended section, the filtered apps, and
 * a way to add a custom endpoint.
 */
@Composable
private fun Directory(store: ConnectedAppsStore, state: ConnectedAppsState, form: MutableState<ConnectionForm?>, zh: Boolean) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    val catalog = state.snapshot.catalog
    // Filtering by query and category is left to ConnectedAppsPolicy.matches; the full catalog
    // stays in the snapshot.
    val shown = catalog.filter { ConnectedAppsPolicy.matches(it, state.query, state.category) }
    // Recommendations appear only with an empty query and the "all" category. For example, typing
    // "git" or picking any other category hides the section.
    val recommended = if (state.query.isBlank() && state.category == "all") ConnectedAppsPolicy.recommended(catalog, state.snapshot.connections) else emptyList()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            OutlinedTextField(
                value = state.query,
                onValueChange = ConnectedAppsSetQueryAction(store),
                label = s.searchPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // "all" is a built-in chip outside the snapshot's categories; its id is the same
                // literal the recommendation check above compares with.
                item { FilterChip(selected = state.category == "all", onClick = { store.selectCategory("all") }, label = { Text(L10n.ConnectedApps.all) }) }
                items(state.snapshot.categories, key = { it.id }) { category ->
                    FilterChip(selected = state.category == category.id, onClick = { store.selectCategory(category.id) }, label = { Text(category.title(zh)) })
                }
            }
        }
        if (state.snapshot.connections.isNotEmpty()) {
            // The shortcut to the connected list appears only when at least one connection exists,
            // and shows how many.
            item { TextButton(onClick = { store.showConnected(true) }) { Text(L10n.ConnectedApps.connectedCount(state.snapshot.connections.size)) } }
        }
        if (state.loading) item(content = s.loadingItem)
        if (recommended.isNotEmpty()) {
            item(content = s.recommendedHeader)
            // Recommended rows are keyed with an "r/" prefix because the same app can also appear
            // in the full list below, and lazy-list keys must be unique.
            items(recommended, key = { "r/${it.id}" }) { app -> AppRow(app, zh) { store.selectApp(app.id) } }
            item(content = s.spacerItem)
        }
        items(shown, key = { it.id }) { app -> AppRow(app, zh) { store.selectApp(app.id) } }
        // The no-results row waits for loaded, so an empty list during the first load does not
        // claim there are no matches.
        if (state.loaded && shown.isEmpty()) item(content = s.noResultsItem)
        // A ConnectionForm with no app makes the dialog a custom-endpoint form.
        item { TextButton(onClick = { form.value = ConnectionForm() }, content = s.addCustomContent) }
        item { Text(L10n.ConnectedApps.footer, fontSize = 12.sp, color = QuanemexColors.textTertiary) }
    }
}

/**
 * One tappable catalog row showing the logo when one exists, the name, and a summary of up to two
 * lines.
 */
@Composable
private fun AppRow(app: ConnectedAppDefinition, zh: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    // The logo is loaded once per app id and kept across recompositions; a null result simply
    // shows no image.
    val logo = remember(app.id) { loadAppLogo(app.id, context) }
    Row(
        Modifier.fillMaxWidth().background(QuanemexColors.surface, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        logo?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(28.dp).padding(end = 8.dp)) }
        Column(Modifier.weight(1f)) {
            Text(app.name, fontWeight = FontWeight.Medium)
            Text(app.summary(zh), fontSize = 12.sp, color = QuanemexColors.textSecondary, maxLines = 2)
        }
    }
}

/**
 * Detail of one catalog app: its description and documentation link, the accounts already
 * connected to it, and a connect action or a note that it needs a computer.
 */
@Composable
private fun AppDetail(
    store: ConnectedAppsStore,
    app: ConnectedAppDefinition,
    state: State<ConnectedAppsState>,
    form: MutableState<ConnectionForm?>,
    removing: MutableState<ConnectedAppConnection?>,
    zh: Boolean,
) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    val uriHandler = LocalUriHandler.current
    // Accounts are this app's connections, filtered from the snapshot on every composition.
    val accounts = state.value.snapshot.connections.filter { it.appId == app.id }
    // The account-row content is rebuilt only when one of its keys changes, including the filtered
    // account list, which is compared by equality.
    val rows = remember(form, app, removing, state, accounts) { ConnectionItemContent(accounts, store, form, app, removing, state) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { TextButton(onClick = { store.selectApp(null) }) { s.backIcon(); Text(L10n.ConnectedApps.browse) } }
        item {
            Column {
                Text(app.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(app.summary(zh), color = QuanemexColors.textSecondary)
                Text(L10n.ConnectedApps.detailLead, fontSize = 12.sp, color = QuanemexColors.textTertiary)
                // openUri is wrapped in runCatching, so a link that cannot be opened is ignored
                // rather than thrown.
                if (app.url.isNotBlank()) TextButton(onClick = { runCatching { uriHandler.openUri(app.url) } }, content = s.documentationText)
            }
        }
        if (accounts.isNotEmpty()) item { Text(L10n.ConnectedApps.accounts, fontWeight = FontWeight.Medium) }
        // Rows are keyed by connection id and drawn by the remembered content at each index.
        items(accounts.size, key = { accounts[it].id }) { index -> rows(this, index) }
        item {
            // Apps that need a computer show an explanation instead of a connect button.
            if (app.requiresComputer) {
                Column {
                    Text(L10n.ConnectedApps.computerOnly, fontWeight = FontWeight.Medium)
                    Text(L10n.ConnectedApps.computerExplanation, fontSize = 12.sp, color = QuanemexColors.textSecondary)
                }
            } else {
                // Apps with "token" auth open the form for that app so a token can be typed. Any
                // other app calls store.connect directly. The button is disabled while the app's
                // id is in state.busy.
                TextButton(
                    onClick = { if (app.auth == "token") form.value = ConnectionForm(app) else store.connect(app) },
                    enabled = app.id !in state.value.busy,
                    content = s.connectContent,
                )
            }
        }
    }
}

/**
 * List of every connection across apps, each with its app name underneath, plus an entry into the
 * permissions panel.
 */
@Composable
private fun ConnectedList(
    store: ConnectedAppsStore,
    state: State<ConnectedAppsState>,
    form: MutableState<ConnectionForm?>,
    removing: MutableState<ConnectedAppConnection?>,
    onPermissions: () -> Unit,
) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    val connections = state.value.snapshot.connections
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L10n.ConnectedApps.yourApps, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                TextButton(onClick = { store.showConnected(false) }, content = s.browseText)
            }
        }
        if (connections.isEmpty()) item { Text(L10n.ConnectedApps.noneAdded, color = QuanemexColors.textSecondary) }
        items(connections, key = { it.id }) { connection ->
            val app = state.value.snapshot.catalog.find { it.id == connection.appId }
            ConnectionCard(connection, state.value, store, EditConnectionAction(connection, state, form), RemoveRowAction(connection, removing))
            if (app != null) Text(app.name, fontSize = 11.sp, color = QuanemexColors.textTertiary)
        }
        // Managing permissions is offered only when there is at least one connection; tapping it
        // sets the sheet's permissions flag.
        if (connections.isNotEmpty()) item { TextButton(onClick = onPermissions, content = s.managePermissionsText) }
    }
}

/** One connected account: its state, tools and activity, with retry and disconnect. */
@Composable
internal fun ConnectionCard(
    connection: ConnectedAppConnection,
    state: ConnectedAppsState,
    store: ConnectedAppsStore,
    onEdit: (ConnectedAppConnection) -> Unit,
    onRemove: () -> Unit,
) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    // activity holds the in-flight operation for this connection, keyed by its id, or null when
    // none is running.
    val activity = state.activity[connection.id]
    Column(Modifier.fillMaxWidth().background(QuanemexColors.surface, RoundedCornerShape(12.dp)).clickable { onEdit(connection) }.padding(12.dp)) {
        Text(connection.label.ifBlank { connection.name }, fontWeight = FontWeight.Medium)
        // An in-flight activity wins, then a stale flag, then verified availability, then the
        // stored state. For example, a stale connection that was verified shows "last known", and
        // state "expired" shows "needs login".
        val status = when {
            activity == "connecting" -> L10n.ConnectedApps.connecting
            activity == "verifying" -> L10n.ConnectedApps.verifying
            activity == "removing" -> L10n.ConnectedApps.removing
            connection.stale -> L10n.ConnectedApps.lastKnown
            connection.verifiedAvailable -> L10n.ConnectedApps.available
            connection.state == "needs_login" || connection.state == "expired" -> L10n.ConnectedApps.needsLogin
            connection.state == "failed" -> L10n.ConnectedApps.connectionFailed
            else -> L10n.ConnectedApps.disconnected
        }
        Text("$status · ${L10n.ConnectedApps.tools(connection.toolCount)}", fontSize = 12.sp, color = QuanemexColors.textSecondary)
        connection.error?.takeIf { it.isNotBlank() }?.let { Text(errorText(it), fontSize = 12.sp, color = QuanemexColors.error) }
        Row {
            // Retry appears only for connections that are not verified, do not use token auth, and
            // have nothing in flight; it re-runs "authorize".
            if (!connection.verifiedAvailable && connection.auth != "token" && activity == null) {
                TextButton(onClick = { store.run(mapOf("action" to "authorize", "id" to connection.id), connection.id) }, content = s.cardRetryText)
            }
            // Disconnect stays visible but is disabled while any activity runs for the connection.
            TextButton(onClick = onRemove, enabled = activity == null, content = s.cardDisconnectText)
        }
    }
}

/**
 * Dialog for adding a custom endpoint, connecting a catalog app, or editing an existing
 * connection; submit and close go through the action objects built below.
 */
@Composable
private fun ConnectionFormDialog(form: ConnectionForm, store: ConnectedAppsStore, onDismiss: () -> Unit) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    val custom = form.app == null
    // Fields start from the edited connection, else from the catalog app, else empty.
    val name = remember { mutableStateOf(form.connection?.name ?: form.app?.name.orEmpty()) }
    val endpoint = remember { mutableStateOf(form.connection?.url.orEmpty()) }
    val label = remember { mutableStateOf(form.connection?.label.orEmpty()) }
    // The token always starts empty, even when editing; an existing token is never shown.
    val token = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // The auth method comes from the connection, else from the app, else defaults to "oauth".
    var method by remember { mutableStateOf(form.connection?.auth ?: form.app?.auth ?: "oauth") }
    // Both the dismiss request and Cancel go through this action, so a typed token is cleared on
    // every way of closing.
    val close = remember(onDismiss, token) { ConnectionFormCloseAction(onDismiss, token) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (custom) L10n.ConnectedApps.custom else form.app?.name.orEmpty()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Name, endpoint and auth method can be edited only for a new custom connection;
                // an edit or a catalog app keeps them fixed.
                if (custom && form.connection == null) {
                    OutlinedTextField(name.value, { name.value = it }, label = s.appNameLabel, singleLine = true)
                    OutlinedTextField(endpoint.value, { endpoint.value = it }, label = s.endpointLabel, singleLine = true)
                    Text(L10n.ConnectedApps.authentication, fontSize = 12.sp)
                    listOf("oauth" to L10n.ConnectedApps.oauth, "token" to L10n.ConnectedApps.token, "none" to L10n.ConnectedApps.noAuth).forEach { (value, text) ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { method = value }) {
                            RadioButton(selected = method == value, onClick = { method = value })
                            Text(text)
                        }
                    }
                }
                OutlinedTextField(label.value, { label.value = it }, label = s.accountLabel, singleLine = true)
                // The token field, and the app's hint when it has one, show only for the "token"
                // method.
                if (method == "token") {
                    OutlinedTextField(token.value, { token.value = it }, label = s.tokenLabel, singleLine = true)
                    form.app?.hint(L10n.isZh())?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 12.sp, color = QuanemexColors.textTertiary) }
                }
                // Validation messages come from the submit function and stay until a later submit
                // replaces them.
                if (error.value.isNotEmpty()) Text(error.value, color = QuanemexColors.error, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = ConnectionFormSubmitAction(method, form, store, token, error, name, endpoint, label, onDismiss),
                content = s.connectText,
            )
        },
        dismissButton = { TextButton(onClick = close, content = s.formCancelText) },
    )
}

/**
 * Checks the form and runs its action: a new connection is added (then authorised by the store),
 * an existing token connection gets its new token, any other existing one is authorised again.
 */
internal fun connectionFormDialogSubmit(
    method: String,
    form: ConnectionForm,
    store: ConnectedAppsStore,
    tokenDelegate: MutableState<String>,
    errorDelegate: MutableState<String>,
    nameDelegate: MutableState<String>,
    endpointDelegate: MutableState<String>,
    labelDelegate: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // The token and label are trimmed before both validation and sending, so a token of spaces
    // counts as empty.
    val token = tokenDelegate.value.trim()
    val label = labelDelegate.value.trim()
    val connection = form.connection
    // A form without a catalog app is treated as app id "custom".
    val appId = form.app?.id ?: "custom"
    // A token is required for the "token" method whether adding or editing, and this is checked
    // before the action is chosen.
    if (method == "token" && token.isEmpty()) {
        errorDelegate.value = L10n.ConnectedApps.tokenRequired
        return
    }
    // An edited token connection sends "setToken", any other edit sends "authorize", and a new
    // connection sends "add". For example, editing connection id "c1" with token " abc " sends
    // setToken for "c1" with token "abc".
    val action = when {
        connection != null && method == "token" -> mapOf("action" to "setToken", "id" to connection.id, "token" to token, "label" to label)
        connection != null -> mapOf("action" to "authorize", "id" to connection.id)
        else -> {
            // A custom add needs a non-blank name and an endpoint that passes
            // ConnectedAppsPolicy.validCustomURL. Either failure shows the invalid-URL message and
            // sends nothing.
            if (appId == "custom" && (nameDelegate.value.isBlank() || !ConnectedAppsPolicy.validCustomURL(endpointDelegate.value.trim()))) {
                errorDelegate.value = L10n.ConnectedApps.invalidURL
                return
            }
            // The name and url entries are null unless the app is custom, and the token entry is
            // null unless the method is "token".
            mapOf(
                "action" to "add",
                "appId" to appId,
                "auth" to method,
                "label" to label,
                "name" to nameDelegate.value.trim().takeIf { appId == "custom" },
                "url" to endpointDelegate.value.trim().takeIf { appId == "custom" },
                "token" to token.takeIf { method == "token" },
            )
        }
    }
    // The second argument is the edited connection's id, otherwise the app id, which is "custom"
    // for every custom endpoint.
    store.run(action, connection?.id ?: appId)
    // The typed token is cleared once the action is handed to the store, so it does not stay in
    // the form state.
    tokenDelegate.value = ""
    onDismiss()
}

/** Closing the form forgets a typed token. */
internal fun connectionFormDialogClose(onDismiss: () -> Unit, tokenDelegate: MutableState<String>) {
    tokenDelegate.value = ""
    onDismiss()
}

/**
 * Permission settings for each connection (on or off, and a mode), the tool dialog for one
 * connection, and pending operations awaiting approval or denial.
 */
@Composable
private fun PermissionsPanel(store: ConnectedAppsStore, state: ConnectedAppsState, onBack: () -> Unit) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    // The scope lets the refresh buttons call the suspending refreshPermissions; the
    // LaunchedEffect also loads once when the panel opens.
    val scope = rememberCoroutineScope()
    // The policy whose tool dialog is open, or null when the dialog is closed.
    var toolsFor by remember { mutableStateOf<AppConnectionPolicy?>(null) }
    LaunchedEffect(Unit) { store.refreshPermissions() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { TextButton(onClick = onBack) { s.backIcon(); Text(L10n.ConnectedApps.yourApps) } }
        item(content = { TextButton(onClick = { scope.launch { store.refreshPermissions() } }, content = s.permissionsTitleText) })
        state.permissionMessage?.let { message ->
            item {
                Column {
                    Text(message, color = QuanemexColors.error, fontSize = 12.sp)
                    TextButton(onClick = { scope.launch { store.refreshPermissions() } }, content = s.permissionsRetryText)
                }
            }
        }
        // The loading line shows only while there is neither an approval status nor an error
        // message.
        if (state.approvalStatus == null && state.permissionMessage == null) item { Text(L10n.ConnectedApps.permissionsLoading) }
        items(state.permissionPolicies, key = { it.connectionId }) { policy ->
            Column(Modifier.fillMaxWidth().background(QuanemexColors.surface, RoundedCornerShape(12.dp)).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(policy.label.ifBlank { policy.name }, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    // Each change sends the proposal built by policy.proposal; the switch and the
                    // mode chips are disabled while a permission change is busy.
                    Switch(checked = policy.enabled, enabled = !state.permissionBusy, onCheckedChange = { store.permissionAction(policy.proposal(enabled = it)) })
                }
                Row {
                    val autoLabel: @Composable () -> Unit = { Text(L10n.ConnectedApps.permissionAuto) }
                    listOf("auto" to autoLabel, "ask" to s.permissionAskText, "read" to s.permissionReadText).forEach { (mode, text) ->
                        FilterChip(selected = policy.mode == mode, enabled = !state.permissionBusy, onClick = { store.permissionAction(policy.proposal(mode = mode)) }, label = text)
                    }
                }
                TextButton(onClick = { toolsFor = policy }) { Text(L10n.ConnectedApps.manage) }
            }
        }
        // Pending operations exist only once an approval status has loaded.
        state.approvalStatus?.pending?.let { pending ->
            items(pending, key = { it.detailKey }) { operation ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text("${operation.connectionName} · ${operation.tool}", fontWeight = FontWeight.Medium)
                    // Shows the full fetched arguments when present, otherwise the preview.
                    Text(state.permissionArguments[operation.detailKey] ?: operation.argumentsPreview, fontSize = 12.sp)
                    Row {
                        // Each click copies target by reparsing its string before adding "action",
                        // so the object shared by the row's buttons is never changed by one of
                        // them.
                        val target = JSONObject().put("id", operation.id).put("version", operation.version)
                        // The fetch button appears only when the preview was truncated and the
                        // full arguments are not yet stored under detailKey; detailKey is passed
                        // along with the request.
                        if (operation.argumentsTruncated && operation.detailKey !in state.permissionArguments) {
                            TextButton(onClick = { store.permissionAction(JSONObject(target.toString()).put("action", "permissionArguments"), operation.detailKey) }, content = s.approvalArgumentsText)
                        }
                        TextButton(onClick = { store.permissionAction(JSONObject(target.toString()).put("action", "approvePending")) }, content = s.approvalAllowText)
                        TextButton(onClick = { store.permissionAction(JSONObject(target.toString()).put("action", "denyPending")) }, content = s.approvalDenyText)
                    }
                }
            }
        }
    }
    toolsFor?.let { policy -> ToolPermissionsDialog(store, policy) { toolsFor = null } }
}

/**
 * Paged tool list for one connection, where each tool can be set to "ask" or "disabled".
 */
@Composable
private fun ToolPermissionsDialog(store: ConnectedAppsStore, policy: AppConnectionPolicy, onDismiss: () -> Unit) {
    val s = `ComposableSingletons$ConnectedAppsSheet`
    // A stack of page offsets with the current page on top. Next pushes the page's nextOffset and
    // Previous pops it; for example [0] becomes [0, 20] and then returns to [0].
    var offsets by remember { mutableStateOf(listOf(0)) }
    var page by remember { mutableStateOf<AppToolPolicyPage?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Reloads whenever the top offset changes. The page and the failure flag are cleared first so
    // the loading text shows, and a thrown error leaves the page null with failed set.
    LaunchedEffect(offsets.last()) {
        page = null
        failed = false
        page = runCatching { store.permissionTools(policy, offsets.last()) }.onFailure { failed = true }.getOrNull()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(policy.label.ifBlank { policy.name }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val current = page
                when {
                    failed -> Text(L10n.ConnectedApps.permissionToolsUnavailable)
                    current == null -> Text(L10n.ConnectedApps.permissionToolsLoading)
                    current.tools.isEmpty() -> Text(L10n.ConnectedApps.noPermissionTools)
                    else -> current.tools.forEach { tool ->
                        Column {
                            Text(tool.name, fontWeight = FontWeight.Medium)
                            Row {
                                // Choosing a mode sends the proposal and closes the dialog right
                                // away, without waiting for the result.
                                listOf("ask" to s.toolPermissionAskText, "disabled" to s.permissionDisabledText).forEach { (mode, text) ->
                                    FilterChip(selected = tool.mode == mode, onClick = {
                                        store.permissionAction(policy.proposal(tool = tool, toolMode = mode))
                                        onDismiss()
                                    }, label = text)
                                }
                            }
                        }
                    }
                }
                Row {
                    // Previous appears only after at least one Next; Next appears only when the
                    // loaded page reports a nextOffset, so it is hidden while a page is loading.
                    if (offsets.size > 1) TextButton(onClick = { offsets = offsets.dropLast(1) }, content = s.previousPageText)
                    page?.nextOffset?.let { next -> TextButton(onClick = { offsets = offsets + next }, content = s.nextPageText) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = s.doneText) },
    )
}
