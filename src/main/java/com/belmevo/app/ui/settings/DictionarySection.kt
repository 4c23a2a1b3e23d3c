/*
 * Renders the settings card that lists the user's custom dictionary words with add,
 * select-from-history, retry and upgrade actions, plus dialogs for adding a word and editing its
 * "Often heard as" aliases. DictionaryWordsPane collects words, aliases, subscription and quota
 * state from DictionarySectionViewModel. It derives the word cap from the subscription and passes
 * rows and actions into the shared DictionaryPane card. Taps flow back as view-model calls (add,
 * delete, addAlias, removeAlias, refreshSubscription, upgradeTapped). URLs the view model emits on
 * openBillingUrl are opened by an effect that collects for the pane's lifetime. Which dialog is
 * open is held in two remembered local states, so it survives recomposition but not leaving the
 * composition.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import android.net.Uri
import android.content.Intent
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.local.DictionaryAliases
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.remote.RemoteDictationQuotaRow
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Stateful entry point whose state comes from the Hilt-provided view model unless one is passed
 * in. In selection mode the hint text switches and the whole action section is hidden, while the
 * word list and the alias editor keep working. onEnterSelection is invoked only by the Select from
 * History button, and leaving selection mode is up to the caller.
 */
@Composable
fun DictionaryWordsPane(
    modifier: Modifier = Modifier,
    isWordSelectionMode: Boolean = false,
    onEnterSelection: () -> Unit = {},
    viewModel: DictionarySectionViewModel = hiltViewModel(),
) {
    // Each flow is read with collectAsState, so every emission recomposes this pane and the
    // derived values below are recomputed from the latest snapshot.
    val words by viewModel.words.collectAsState()
    // Aliases keyed by canonical word.
    val aliases by viewModel.aliases.collectAsState()
    // Supplies isEntitled, the plan name, phase and canSubscribe, all of which are read further
    // down.
    val subscriptionState by viewModel.subscriptionState.collectAsState()
    // Dictation quota row; null keeps the row hidden.
    val dictationQuota by viewModel.dictationQuota.collectAsState()

    // Word-record cap: 200 when entitled, 20 on the free plan, null while the
    // plan is unknown (drives the retry row below).
    val wordLimit: Int? = when {
        // Entitlement is checked before the plan name, so an entitled subscription whose plan
        // still reads "free" gets 200, not 20.
        subscriptionState.isEntitled -> 200                                    // entitled
        subscriptionState.subscription?.plan == "free" -> 20                   // free plan
        else -> null                                                           // unknown → retry row
    }
    // False both at the cap and while the plan is unknown. For example, on the free plan 19 words
    // gives 19 < 20, so true; 20 words gives false; and more than 20 words also stays false.
    val canAdd: Boolean = wordLimit != null && words.size < wordLimit
    // Word whose "Often heard as" editor is open, or null when closed.
    var heardAsWord by remember { mutableStateOf<String?>(null) }
    // Whether the manual add-word dialog is shown.
    var showAddDialog by remember { mutableStateOf(false) }

    // Opens the subscription checkout URL emitted by the view model.
    val context = LocalContext.current
    // Recompose on language toggle.
    val lang by L10n.languageFlow.collectAsState()
    // Keyed on Unit, so collection starts once when the pane enters composition, is not restarted
    // by recomposition, and is cancelled when the pane leaves. The context captured at first
    // launch is the one used for every URL.
    LaunchedEffect(Unit) {
        viewModel.openBillingUrl.collect { url ->
            OpenBillingUrl(context, url)
        }
    }

    // The header, action section and word list all go through the shared card. isEmpty is passed
    // so the card can widen the gap above the empty placeholder.
    DictionaryPane(
        title = L10n.dictSectionTitle,
        hintText = if (isWordSelectionMode) L10n.dictSelectHistoryHint else L10n.dictBoost,
        countBadge = if (wordLimit != null) {
            "${words.size}/$wordLimit"
        } else {
            // With no known cap the badge shows the bare count, for example "7" instead of "7/20".
            words.size.toString()
        },
        isEmpty = words.isEmpty(),
        modifier = modifier,
        actionButtonSection = {
            // The action section is hidden in selection mode.
            if (!isWordSelectionMode) {
                // The divider and spacer always lead the section, and exactly one of the retry
                // button or Select from History follows them.
                Column {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = QuanemexColors.divider,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    when {
                        // Shown only when canAdd is true, so the spacer after the button
                        // disappears along with it.
                        canAdd -> {
                            AddButton(onClick = { showAddDialog = true })
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                        // Add is hidden at the limit or while the plan is unknown.
                        else -> Unit
                    }
                    when {
                        // Plan unknown: offer a retry instead of Select from History.
                        wordLimit == null -> {
                            // Any phase other than "error" is labelled as still checking. Both
                            // labels trigger the same refreshSubscription call.
                            TextButton(
                                onClick = { viewModel.refreshSubscription() },
                            ) {
                                Text(
                                    text = if (subscriptionState.phase == "error") {
                                        L10n.subscriptionRetry
                                    } else {
                                        L10n.subscriptionChecking
                                    },
                                )
                            }
                        }
                        else -> {
                            // Shown whenever a cap is known, including at the cap, so history
                            // selection stays reachable when Add is hidden.
                            SelectFromHistoryButton(onClick = onEnterSelection)
                        }
                    }
                    // The quota row and the upgrade row below are independent and can both show at
                    // once; both of their upgrade taps go to upgradeTapped.
                    dictationQuota?.let { row ->
                        Spacer(modifier = Modifier.height(8.dp))
                        DictationQuotaRow(
                            row = row,
                            onUpgrade = { viewModel.upgradeTapped() },
                        )
                    }
                    // canSubscribe is read straight from the subscription state, not derived from
                    // wordLimit.
                    if (subscriptionState.canSubscribe) {
                        Spacer(modifier = Modifier.height(8.dp))
                        UpgradeRow(onClick = { viewModel.upgradeTapped() })
                    }
                }
            }
        },
    ) {
        // An empty list swaps the rows for the placeholder.
        if (words.isEmpty()) {
            EmptyWords()
        } else {
            Column {
                // Dividers go only between rows, so n words give n - 1 dividers.
                words.forEachIndexed { index, word ->
                    if (index > 0) {
                        HorizontalDivider(
                            thickness = 0.5.dp,
                            color = QuanemexColors.divider,
                        )
                    }
                    // A word with no entry in the alias map gets an empty list, which hides its
                    // alias line. Delete and the alias editor are addressed by the word string
                    // itself.
                    WordRow(
                        word = word,
                        aliases = aliases[word] ?: emptyList(),
                        onEditAliases = { heardAsWord = word },
                        onDelete = { viewModel.delete(word) },
                    )
                }
            }
        }
    }

    // If the selected word was just deleted, close the editor; otherwise
    // show the alias dialog for it.
    heardAsWord?.let { word ->
        if (!words.contains(word)) {
            // Clearing the state here means the next recomposition skips the dialog. This covers a
            // word that was deleted from the list while its editor was open.
            heardAsWord = null
        } else {
            // Aliases are re-read from the collected map on each recomposition, so adds and
            // removes made through the view model appear in the open dialog once the map flow
            // emits. The result of addAlias becomes the dialog's rejection.
            HeardAsDialog(
                word = word,
                aliases = aliases[word] ?: emptyList(),
                onAdd = { alias -> viewModel.addAlias(word, alias) },
                onRemove = { alias -> viewModel.removeAlias(word, alias) },
                onDismiss = { heardAsWord = null },
            )
        }
    }

    if (showAddDialog) {
        // The dialog is composed only while showAddDialog is true, so its remembered input is
        // dropped on close and each opening starts empty.
        AddWordDialog(
            onDismiss = { showAddDialog = false },
            onSubmit = { value ->
                // Empty input still dismisses the dialog.
                if (value.isNotEmpty()) viewModel.add(value)
                showAddDialog = false
            },
        )
    }
}

/**
 * Placeholder shown in place of the list when there are no words. The icon has no content
 * description, so only the text is announced.
 */
@Composable
private fun EmptyWords() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = LucideIcons.BookOpen,
            contentDescription = null,
            tint = QuanemexColors.textTertiary.copy(alpha = 0.4f),
            modifier = Modifier.size(28.dp),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = L10n.dictNoEntries,
            fontSize = 13.sp,
            color = QuanemexColors.textTertiary,
        )
    }
}

@Composable
private fun WordRow(
    word: String,
    aliases: List<String>,
    onEditAliases: () -> Unit,
    onDelete: () -> Unit,
) {
    // Single-line word with its aliases, followed by the "Often heard as" and Remove actions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width the two actions leave. Combined with
        // single-line ellipsis on the word and alias line, long entries never push the actions out
        // of the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = word,
                fontSize = 15.sp,
                color = QuanemexColors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // For example, aliases ["tree", "three"] render as the label followed by ": tree,
            // three".
            if (aliases.isNotEmpty()) {
                Text(
                    text = L10n.dictOftenHeardAs + ": " + aliases.joinToString(", "),
                    fontSize = 12.sp,
                    color = QuanemexColors.textTertiary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The same localized label serves as this row action and as the prefix of the alias line
        // above.
        Text(
            text = L10n.dictOftenHeardAs,
            color = QuanemexColors.brand,
            fontSize = 13.sp,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .clickable(onClick = onEditAliases)
                .padding(horizontal = 4.dp, vertical = 4.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = L10n.dictRemove,
            // Tertiary grey demotes the destructive action below the brand-tinted "Often heard as" action.
            color = QuanemexColors.textTertiary,
            fontSize = 13.sp,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .clickable(onClick = onDelete)
                .padding(horizontal = 4.dp, vertical = 4.dp),
        )
    }
}

/**
 * Tinted full-width pill styled the same as SelectFromHistoryButton; only the icon and label
 * differ.
 */
@Composable
private fun AddButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(QuanemexColors.brand.copy(alpha = 0.08f))
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = LucideIcons.CirclePlus,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = QuanemexColors.brand,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = L10n.dictAddWord,
            fontSize = 14.sp,
            color = QuanemexColors.brand,
        )
    }
}

/**
 * Same pill styling as AddButton, with the book icon and the history label.
 */
@Composable
private fun SelectFromHistoryButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(QuanemexColors.brand.copy(alpha = 0.08f))
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = LucideIcons.BookOpen,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = QuanemexColors.brand,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = L10n.dictSelectFromHistory,
            fontSize = 14.sp,
            color = QuanemexColors.brand,
        )
    }
}

/**
 * Full-width clickable row: a sparkle icon, a label that takes the remaining width, and a trailing
 * chevron.
 */
@Composable
private fun UpgradeRow(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = LucideIcons.Sparkles,
            contentDescription = null,
            tint = QuanemexColors.brand,
            modifier = Modifier.size(13.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // This 200 is written separately from the entitled cap in DictionaryWordsPane, so changing
        // that cap leaves this text unchanged.
        Text(
            text = "${L10n.dictUpgradeForMore} 200 ${L10n.dictWords}",
            fontSize = 13.sp,
            color = QuanemexColors.brand,
            modifier = Modifier.weight(1f),
        )
        Icon(
            imageVector = LucideIcons.AutoMirrored.ChevronRight,
            contentDescription = null,
            tint = QuanemexColors.brand,
            modifier = Modifier.size(14.dp),
        )
    }
}

/**
 * Dictation quota row: unlimited, or the free minutes left plus an Upgrade
 * link on the free tier.
 */
@Composable
private fun DictationQuotaRow(
    row: RemoteDictationQuotaRow,
    onUpgrade: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = LucideIcons.Mic,
            contentDescription = null,
            tint = QuanemexColors.textSecondary,
            modifier = Modifier.size(15.dp),
        )
        val d = L10n.RemoteDictation
        // The when is used as an expression, so it must cover every RemoteDictationQuotaRow case.
        // A minutesLeft of 0 or below shows the used-up text, while for example 3 gives
        // quotaFreeLeft(3).
        val text = when (row) {
            RemoteDictationQuotaRow.Unlimited -> d.quotaUnlimited
            is RemoteDictationQuotaRow.Free ->
                if (row.minutesLeft > 0) d.quotaFreeLeft(row.minutesLeft) else d.quotaFreeUsedUp
        }
        Text(
            text = text,
            fontSize = 13.sp,
            color = QuanemexColors.textSecondary,
            modifier = Modifier.weight(1f),
        )
        // Only the free tier gets the Upgrade link; an unlimited row shows text alone.
        if (row is RemoteDictationQuotaRow.Free) {
            Text(
                text = d.upgrade,
                color = QuanemexColors.brand,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onUpgrade)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * Dialog for editing a word's "Often heard as" aliases: the existing aliases
 * with Remove actions, an input while fewer than 5 exist, a rejection or
 * cap-reached hint, and Cancel / Save.
 */
@Composable
private fun HeardAsDialog(
    word: String,
    aliases: List<String>,
    onAdd: (String) -> DictionaryAliases.Rejection?,
    onRemove: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Input and rejection reset when the word changes.
    var input by remember(word) { mutableStateOf("") }
    // Both states are keyed on word, so switching the edited word resets them. The rejection holds
    // the last result of onAdd until typing, a removal or a successful add clears it.
    var rejection by remember(word) { mutableStateOf<DictionaryAliases.Rejection?>(null) }

    // The cap of 5 is also passed to dictHeardAsFull in both hint branches below, so the three
    // values must agree. With 5 aliases, the input and Save are hidden and the cap hint is shown.
    val atCap = aliases.size >= 5
    // Whitespace-only input disables Save; for example, "  " trims to empty. onAdd still receives
    // the untrimmed input.
    val canSubmit = input.trim().isNotEmpty() && !atCap

    // Dismissing by back press or an outside tap calls onDismiss, the same as Cancel, and anything
    // typed is discarded.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(QuanemexColors.surfaceLight)
                .padding(20.dp),
        ) {
            // The title joins the word and the localized label with a middle dot.
            Text(
                text = "$word · ${L10n.dictOftenHeardAs}",
                fontSize = 17.sp,
                color = QuanemexColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Existing aliases, each with a Remove action.
            aliases.forEach { alias ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = alias,
                        fontSize = 15.sp,
                        color = QuanemexColors.textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = L10n.dictRemove,
                        color = QuanemexColors.textTertiary,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clickable {
                                // Clearing the rejection drops a stale hint, such as a FULL
                                // message after a removal has made room.
                                onRemove(alias)
                                rejection = null
                            }
                            .padding(horizontal = 4.dp, vertical = 4.dp),
                    )
                }
            }
            // Input hidden at the cap; the hint below explains why.
            if (!atCap) {
                // Each edit truncates the text to 40 characters and clears any rejection, so a
                // shown hint always refers to the last submitted text.
                Spacer(modifier = Modifier.height(8.dp))
                // Input is clamped to 40 characters.
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        input = it.take(40)
                        rejection = null
                    },
                    placeholder = { DictionaryInputPlaceholder() },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = QuanemexColors.accent,
                        unfocusedBorderColor = QuanemexColors.divider,
                    ),
                )
            }
            // The rejection reason takes priority; otherwise show the
            // cap-reached hint when the word is full.
            val hintText = when (rejection) {
                // The cases are checked against the enum plus null. EMPTY and TOO_LONG show no
                // hint. With no rejection and 5 aliases, the cap hint is shown anyway.
                DictionaryAliases.Rejection.IS_WORD -> L10n.dictHeardAsIsWord
                DictionaryAliases.Rejection.DUPLICATE -> L10n.dictHeardAsDuplicate
                DictionaryAliases.Rejection.FULL -> L10n.dictHeardAsFull(5)
                DictionaryAliases.Rejection.EMPTY, DictionaryAliases.Rejection.TOO_LONG -> null
                null -> if (atCap) L10n.dictHeardAsFull(5) else null
            }
            // The spacer and hint are laid out only when there is text to show.
            hintText?.let {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = it,
                    fontSize = 12.sp,
                    color = QuanemexColors.textSecondary,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onDismiss) {
                    DictionaryCancelLabel()
                }
                // Save and its spacer are hidden at the cap, leaving Cancel alone.
                if (!atCap) {
                    Spacer(modifier = Modifier.width(8.dp))
                    TextButton(
                        onClick = {
                            rejection = onAdd(input)
                            if (rejection == null) {
                                // The input is cleared only when onAdd returns null, so rejected
                                // text stays in the field next to its hint.
                                input = ""
                            }
                        },
                        enabled = canSubmit,
                    ) {
                        // Disabled Save drops to tertiary grey.
                        Text(
                            text = L10n.dictSave,
                            color = if (canSubmit) QuanemexColors.brand else QuanemexColors.textTertiary,
                        )
                    }
                }
            }
        }
    }
}

/** Opens the checkout page the view model hands over in the browser. */
private fun OpenBillingUrl(context: Context, url: String) {
    // runCatching catches whatever startActivity throws, such as ActivityNotFoundException when no
    // app can view the URL, so a failed open has no visible effect.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

@Composable
private fun DictionaryInputPlaceholder() = `ComposableSingletons$DictionarySection`.heardAsPlaceholder()

/**
 * Declared on RowScope because TextButton content runs in a RowScope; the receiver is passed on to
 * closeText. Both dialogs use this for their Cancel button.
 */
@Composable
private fun RowScope.DictionaryCancelLabel() = `ComposableSingletons$DictionarySection`.closeText(this)

/**
 * The card shared by the dictionary and voice-history panes: a title line with an optional subtitle
 * or count badge, an optional hint, header controls, the body and an action section at the bottom.
 */
@Composable
internal fun DictionaryPane(
    title: String,
    isEmpty: Boolean,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    hintText: String? = null,
    countBadge: String? = null,
    headerControls: @Composable ColumnScope.() -> Unit = {},
    actionButtonSection: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Everything stacks in one column inside a 12dp-rounded surface with 16dp padding. The body
    // and the action section come last, separated by a fixed 8dp gap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                color = QuanemexColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            (countBadge ?: subtitle)?.takeIf { it.isNotEmpty() }?.let {
                // Only one of badge and subtitle shows: countBadge wins when it is non-null,
                // otherwise the subtitle is used. An empty string shows nothing.
                Text(text = it, color = QuanemexColors.textTertiary, fontSize = 13.sp)
            }
        }
        hintText?.let {
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = it, color = QuanemexColors.textSecondary, fontSize = 12.sp)
        }
        // headerControls runs in the card's ColumnScope below the hint, so callers can use
        // column-scoped modifiers.
        headerControls()
        // For example, an empty body gets 16dp above it and a populated list gets 8dp.
        Spacer(modifier = Modifier.height(if (isEmpty) 16.dp else 8.dp))
        content()
        Spacer(modifier = Modifier.height(8.dp))
        actionButtonSection()
    }
}

/** Dialog for adding one dictionary word by hand; input is clamped to 40 characters. */
@Composable
internal fun AddWordDialog(
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Holds the raw text as typed; trimming happens only in the derived value, so the field shows
    // exactly what was entered.
    var input by remember { mutableStateOf("") }
    // Recomputed on every recomposition. For example, "  hello " submits "hello", while "   "
    // keeps Save disabled.
    val value = input.trim()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(QuanemexColors.surfaceLight)
                .padding(20.dp),
        ) {
            Text(
                text = L10n.dictAddCustomWord,
                fontSize = 17.sp,
                color = QuanemexColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = L10n.dictAddWordDesc, fontSize = 13.sp, color = QuanemexColors.textSecondary)
            Spacer(modifier = Modifier.height(12.dp))
            // Each change is clamped to 40 characters before trimming, so leading spaces count
            // toward the limit.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it.take(40) },
                placeholder = { Text(L10n.dictEnterWord, color = QuanemexColors.textTertiary) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = QuanemexColors.accent,
                    unfocusedBorderColor = QuanemexColors.divider,
                ),
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { DictionaryCancelLabel() }
                Spacer(modifier = Modifier.width(8.dp))
                // onSubmit receives the trimmed value, and only while it is non-empty. This dialog
                // never closes itself on Save, so the caller has to hide it.
                TextButton(onClick = { onSubmit(value) }, enabled = value.isNotEmpty()) {
                    Text(
                        text = L10n.dictSave,
                        color = if (value.isNotEmpty()) QuanemexColors.brand else QuanemexColors.textTertiary,
                    )
                }
            }
        }
    }
}

