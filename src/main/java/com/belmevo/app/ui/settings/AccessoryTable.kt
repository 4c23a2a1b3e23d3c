/*
 * Renders one accessory as a settings card and provides a dialog for editing its user-set
 * metadata. AccessoryTable gets the card's sections from AccessoryFactBuilder. It keeps the
 * section whose id is "actions" pinned at the bottom and places the rest behind a collapsible
 * details header. AccessorySection draws each section's rows after visibleAccessoryRows filters
 * them, so action rows appear only when the caller lists their action as visible.
 * AccessoryMetadataEditor keeps local copies of the editable fields, keyed on the peripheral
 * address, and returns them through onSave only when Save is pressed.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.accessory.AccessoryConnectionState
import com.belmevo.app.accessory.AccessoryFactAction
import com.belmevo.app.accessory.AccessoryFactBuilder
import com.belmevo.app.accessory.AccessoryFactKind
import com.belmevo.app.accessory.AccessoryFactRow
import com.belmevo.app.accessory.AccessoryFactSection
import com.belmevo.app.accessory.AccessoryRecord
import com.belmevo.app.accessory.AccessoryStatusSnapshot
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Draws a header (name, model, selection tag, connection dot), then the optional detail sections,
 * then the actions section. By default every action is visible. actionLabels overrides the text of
 * action rows per action. firmwareRow, when given, replaces the row with id "system.firmware"
 * inside the detail sections. onAction receives the action of whichever action row is tapped.
 */
@Composable
fun AccessoryTable(
    record: AccessoryRecord,
    statuses: List<AccessoryStatusSnapshot>,
    isSelected: Boolean,
    visibleActions: Set<AccessoryFactAction> = AccessoryFactAction.entries.toSet(),
    actionLabels: Map<AccessoryFactAction, String> = emptyMap(),
    firmwareRow: @Composable (() -> Unit)? = null,
    onAction: (AccessoryFactAction) -> Unit,
) {
    // Sections are rebuilt on every recomposition from the record and statuses; the flag asks the
    // builder for Chinese text when L10n reports Chinese.
    val sections = AccessoryFactBuilder.sections(record, statuses, L10n.isZh())
    val detailSections = sections.filterNot { it.id == "actions" }
    // If several sections carried the id "actions", filterNot would drop all of them from the
    // details, but only the first would be drawn at the bottom.
    val actionsSection = sections.firstOrNull { it.id == "actions" }
    // Keyed on the peripheral address, so the flag survives recomposition for the same accessory
    // but starts collapsed again when the card is reused for a different address.
    var detailsExpanded by remember(record.peripheralAddress) { mutableStateOf(false) }
    // The details header is shown only if at least one detail section would draw a row. For
    // example, a section holding only action rows whose actions are all hidden counts as empty, so
    // a toggle that opens nothing is never offered.
    val hasVisibleDetailRows = detailSections.any { it.visibleAccessoryRows(visibleActions).isNotEmpty() }
    // A selected card gets a thicker border (1.5dp instead of 1dp) tinted with the accent colour
    // at 45% alpha; otherwise the plain divider colour is used.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
        border = BorderStroke(if (isSelected) 1.5.dp else 1.dp, if (isSelected) QuanemexColors.accent.copy(alpha = 0.45f) else QuanemexColors.divider),
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(AccessoryFactBuilder.displayName(record), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = QuanemexColors.textPrimary)
                    Text(record.model, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = QuanemexColors.textTertiary)
                }
                // The tag and its 10dp spacer come before the status dot, so the dot stays at the
                // right edge whether or not the card is selected.
                if (isSelected) {
                    Text(
                        if (L10n.isZh()) "当前" else "CURRENT",
                        modifier = Modifier.padding(top = 2.dp),
                        fontSize = 10.sp,
                        color = QuanemexColors.accent,
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                }
                // The 7dp dot uses the success colour only for CONNECTED; every other connection
                // state falls back to the tertiary text colour.
                Box(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .size(7.dp).clip(CircleShape)
                        .background(if (record.connectionState == AccessoryConnectionState.CONNECTED) QuanemexColors.success else QuanemexColors.textTertiary),
                )
            }
            if (hasVisibleDetailRows) {
                HorizontalDivider(color = QuanemexColors.divider, thickness = 0.5.dp)
                // The whole row, at least 44dp tall, toggles the expanded flag.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable { detailsExpanded = !detailsExpanded }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        L10n.deviceDetails,
                        modifier = Modifier.weight(1f),
                        color = QuanemexColors.textSecondary,
                        fontSize = 14.sp,
                    )
                    // The content description reports the current state rather than the action, so
                    // screen readers announce "Expanded" or "Collapsed".
                    Icon(
                        if (detailsExpanded) LucideIcons.chevronUp else LucideIcons.chevronDown,
                        contentDescription = if (detailsExpanded) if (L10n.isZh()) "已展开" else "Expanded" else if (L10n.isZh()) "已折叠" else "Collapsed",
                        modifier = Modifier.size(18.dp),
                        tint = QuanemexColors.textSecondary,
                    )
                }
                if (detailsExpanded) {
                    // firmwareRow is passed only here, so the override never applies to rows in
                    // the actions section.
                    detailSections.forEach { section ->
                        AccessorySection(section, visibleActions, actionLabels, onAction, firmwareRow)
                    }
                }
            }
            // The actions section sits outside the expansion and stays visible while details are
            // collapsed. AccessorySection still draws nothing for it if filtering removes every
            // row.
            actionsSection?.let {
                AccessorySection(it, visibleActions, actionLabels, onAction)
            }
        }
    }
}

/**
 * Draws one section as a divider, an uppercased title and its rows. It returns before drawing
 * anything when filtering leaves no rows, so an empty section leaves no stray divider or title.
 */
@Composable
private fun AccessorySection(
    section: AccessoryFactSection,
    visibleActions: Set<AccessoryFactAction>,
    actionLabels: Map<AccessoryFactAction, String>,
    onAction: (AccessoryFactAction) -> Unit,
    firmwareRow: @Composable (() -> Unit)? = null,
) {
    val rows = section.visibleAccessoryRows(visibleActions)
    if (rows.isEmpty()) return
    HorizontalDivider(color = QuanemexColors.divider, thickness = 0.5.dp)
    Text(
        section.title.uppercase(),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 5.dp),
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        color = QuanemexColors.textTertiary,
    )
    // Inset dividers go only between rows; the first row is already separated by the divider above
    // the title.
    rows.forEachIndexed { index, row ->
        if (index > 0) HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = QuanemexColors.divider.copy(alpha = 0.65f), thickness = 0.5.dp)
        // The firmware override is checked before the row kind, so it wins whatever kind that row
        // has. The caller's composable gets the same 16dp/10dp padding as value rows.
        if (row.id == "system.firmware" && firmwareRow != null) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                firmwareRow()
            }
        } else if (row.kind == AccessoryFactKind.VALUE) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(row.label, modifier = Modifier.weight(1f), fontSize = 13.sp, color = QuanemexColors.textSecondary)
                // Label and value split the width equally, with the value right-aligned; a null
                // value shows an em dash.
                Text(row.value ?: "—", modifier = Modifier.weight(1f), fontSize = 13.sp, fontFamily = FontFamily.Monospace, color = QuanemexColors.textPrimary, textAlign = TextAlign.End)
            }
        } else {
            // Any kind other than VALUE is drawn as a tappable row. DESTRUCTIVE rows use the error
            // colour and all others use the accent colour.
            val color = if (row.kind == AccessoryFactKind.DESTRUCTIVE) QuanemexColors.error else QuanemexColors.accent
            // A row with a null action still reacts to clicks, but the tap calls nothing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable { row.action?.let(onAction) }
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The caller's label for the row's action is used when one exists. A null action
                // or a missing map entry falls back to the row's own label.
                Text(row.action?.let(actionLabels::get) ?: row.label, modifier = Modifier.weight(1f), color = color, fontSize = 14.sp)
                Icon(LucideIcons.AutoMirrored.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
            }
        }
    }
}

// Value rows are always shown; action rows only when their action is visible.
private fun AccessoryFactSection.visibleAccessoryRows(visibleActions: Set<AccessoryFactAction>): List<AccessoryFactRow> =
    rows.filter { row ->
        row.kind == AccessoryFactKind.VALUE || row.action in visibleActions
    }

/**
 * Dialog for the name, user number, note and label-sharing switch, with the device id, model and
 * firmware shown read-only below.
 */
@Composable
fun AccessoryMetadataEditor(
    record: AccessoryRecord,
    onDismiss: () -> Unit,
    onSave: (String?, String?, String?, Boolean) -> Unit,
) {
    // Seeded from the record once per peripheral address, so typed edits survive recomposition.
    // Later changes to the same record do not reseed the fields unless the address changes.
    var customName by remember(record.peripheralAddress) { mutableStateOf(record.customName ?: "") }
    var userNumber by remember(record.peripheralAddress) { mutableStateOf(record.userNumber ?: "") }
    var note by remember(record.peripheralAddress) { mutableStateOf(record.note ?: "") }
    var shareSessionLabels by remember(record.peripheralAddress) { mutableStateOf(record.shareSessionLabels) }
    // Save sends blank fields (empty or whitespace only) as null, so clearing a field clears the
    // stored value; non-blank text is sent untrimmed. onSave runs before onDismiss. Cancel or an
    // outside tap only dismisses, and the edits are dropped.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = {
            onSave(customName.ifBlank { null }, userNumber.ifBlank { null }, note.ifBlank { null }, shareSessionLabels)
            onDismiss()
        }, content = { Text(if (L10n.isZh()) "保存" else "Save") }) },
        dismissButton = { TextButton(onClick = onDismiss, content = { Text(if (L10n.isZh()) "取消" else "Cancel") }) },
        title = { Text(if (L10n.isZh()) "编辑配件" else "Edit accessory") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The keyboard is asked to capitalise each word, as a hint for names.
                OutlinedTextField(value = customName, onValueChange = { customName = it }, label = { Text(if (L10n.isZh()) "名称" else "Name") }, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words), singleLine = true)
                OutlinedTextField(value = userNumber, onValueChange = { userNumber = it }, label = { Text(if (L10n.isZh()) "用户编号" else "User number") }, singleLine = true)
                // The note field is multi-line, growing from 2 to 5 visible lines before it
                // scrolls.
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text(if (L10n.isZh()) "备注" else "Note") }, minLines = 2, maxLines = 5)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (L10n.isZh()) "向硬件共享会话标签" else "Share session labels with hardware",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        color = QuanemexColors.textSecondary,
                    )
                    Switch(checked = shareSessionLabels, onCheckedChange = { shareSessionLabels = it })
                }
                HorizontalDivider(color = QuanemexColors.divider)
                // A missing device id shows an em dash; model and firmware are shown as they are.
                ReadOnlyLine("Device ID", record.deviceId ?: "—")
                ReadOnlyLine(if (L10n.isZh()) "型号" else "Model", record.model)
                ReadOnlyLine(if (L10n.isZh()) "固件" else "Firmware", record.firmwareVersion)
            }
        },
        containerColor = QuanemexColors.surfaceLight,
    )
}

/**
 * Splits the width equally between the label and a monospace value; unlike table value rows, the
 * value stays left-aligned.
 */
@Composable
private fun ReadOnlyLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 12.sp, color = QuanemexColors.textTertiary)
        Text(value, modifier = Modifier.weight(1f), fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = QuanemexColors.textSecondary)
    }
}
