/*
 * Shows a bottom sheet listing model families built from the given models, filtered by a search
 * query, with a check beside the family of the current selection. Tapping a family builds a
 * concrete model id from that family plus the current selection's effort and fast settings, then
 * reports it through onPick. The query lives only in this composable, and the family list is
 * recomputed only when the models list changes. The sheet closes through onDismiss, from either
 * the Done button or the sheet's own dismiss request.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CursorModelPickerSheet(
    models: List<CursorOfficialModel>,
    selectedId: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val L = L10n
    // Falls back to the first model when selectedId is null or matches nothing, so an unknown id
    // still gets a checkmark and supplies effort and fast to pick; selected is null only when
    // models is empty.
    val selected = models.find { it.id == selectedId } ?: models.firstOrNull()
    var query by remember { mutableStateOf("") }

    val families = remember(models) { CursorModelCatalogPolicy.families(models) }
    // Not remembered, so filtering reruns on every recomposition, including after each keystroke
    // in the search field.
    val filtered = CursorModelCatalogPolicy.filterFamilies(families, query)

    // Keeps the current effort/fast settings, clamped to what the chosen family supports
    fun pick(family: CursorModelFamily) {
        // With no selection, effort is passed as null and fast as false, so clamp works from those
        // defaults.
        val clamped = CursorModelCatalogPolicy.clamp(
            family,
            selected?.effort,
            selected?.fast == true
        )
        // When composeId yields null the tap is ignored and onPick is not called.
        val id = CursorModelCatalogPolicy.composeId(
            family.familyId,
            clamped.effort,
            clamped.fast,
            models
        ) ?: return
        onPick(id)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = QuanemexColors.background
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(L.cursorSelectModel, color = QuanemexColors.textPrimary, fontSize = 17.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text(L.done) }
            }
            // With no models, the search field and family list are replaced by the empty-catalog
            // message, whose text is chosen using L.isZh.
            if (models.isEmpty()) {
                Text(
                    CursorModelCatalogPolicy.catalogCopy(CursorModelCatalogPhase.EMPTY, L.isZh),
                    color = QuanemexColors.textTertiary,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                )
            } else {
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text(L.cursorModel) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                )
                Column(
                    Modifier.verticalScroll(rememberScrollState())
                ) {
                    filtered.forEach { family ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { pick(family) }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            Arrangement.SpaceBetween,
                            Alignment.CenterVertically
                        ) {
                            Text(family.familyLabel, color = QuanemexColors.textPrimary)
                            // Comparing familyId rather than id marks the family even when the
                            // selected model is a different effort or fast variant within it.
                            if (family.familyId == selected?.familyId) {
                                Icon(LucideIcons.check, contentDescription = null)
                            }
                        }
                    }
                }
            }
        }
    }
}
