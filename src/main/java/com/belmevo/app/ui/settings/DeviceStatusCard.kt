/*
 * Renders a full-width status card for one BLE device: an artwork header with a silent-mode
 * toggle, a tappable name and status row that opens device management, serial and battery rows, a
 * BLE row and, when allowed, a shutdown button. All data comes in as parameters, and every user
 * action goes back out through callbacks. The only local state is two remembered values, which
 * drive a confirm dialog and then a result dialog, in that order. BatteryRow works out the battery
 * text and voltage, and both it and the serial row draw through DeviceStatusRow.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ble.BleConnectionState
import com.belmevo.app.ble.ShutdownResult
import com.belmevo.app.ui.components.RingSceneView
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.util.Locale

/** Quanemex device status — full-width card.
  * Artwork region chosen by [artwork]:
  *   - "ring"  → 3D RingSceneView
  *   - "pin"   → pin image
  *   - other   → Lucide RadioTower icon
  */
@Composable
fun DeviceStatusCard(
	bleState: BleConnectionState,
	batteryPercent: Int?,
	batteryMillivolts: Int?,
	isCharging: Boolean,
	bleDeviceName: String?,
	activeDeviceName: String?,
	serial: String?,
	deviceCount: Int,
	otherHolderLabel: String? = null,
	onManageDevices: () -> Unit,
	onShutdown: () -> ShutdownResult,
	softwareShutdownSupported: Boolean = false,
	artwork: String = "unknown",
	silent: Boolean = false,
	onSilentChanged: (Boolean) -> Unit,
	modifier: Modifier = Modifier
) {
	// Observed so the card recomposes when the app language changes
	val language by L10n.languageFlow.collectAsState()
	// Only CONNECTED counts as connected; every other BleConnectionState is treated the same way
	// throughout the card.
	val connected = bleState == BleConnectionState.CONNECTED

	// Set true by the shutdown row and set false by confirm, cancel or dismiss, so the confirm
	// dialog never stays open after a choice.
	var showShutdownDialog by remember { mutableStateOf(false) }
	// A non-null value shows the result dialog. It is set only by the confirm button and cleared
	// by OK or dismiss.
	var shutdownResultMsg by remember { mutableStateOf<String?>(null) }

	Box(
		modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
			.background(Brush.verticalGradient(listOf(QuanemexColors.surface, QuanemexColors.surfaceLight))),
		contentAlignment = Alignment.TopStart
	) {
		Column(
			modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
			verticalArrangement = Arrangement.spacedBy(8.dp),
			horizontalAlignment = Alignment.Start
		) {
			// ── Visual header (artwork + silent toggle) ──
			Box(modifier = Modifier.fillMaxWidth().height(140.dp), contentAlignment = Alignment.Center) {
				// Matched exactly, so any other string, including the default "unknown" or a
				// different letter case, falls through to the generic icon.
				when (artwork) {
					"ring" -> RingSceneView(modifier = Modifier.fillMaxWidth().height(140.dp))
					"pin" -> Image(
						painter = painterResource(R.drawable.quanemex_pin),
						contentDescription = null,
						contentScale = ContentScale.Fit,
						modifier = Modifier.fillMaxWidth().height(140.dp)
					)
					else -> Icon(LucideIcons.radioTower, null, Modifier.size(56.dp), QuanemexColors.textTertiary)
				}
				// Sits in the same Box as the artwork and is aligned to the top end, so it
				// overlays the artwork. The toggle keeps no state of its own: the icon flips only
				// after the caller passes the new value back in as silent.
				IconToggleButton(
					checked = silent,
					onCheckedChange = onSilentChanged,
					modifier = Modifier.align(Alignment.TopEnd).padding(end = 8.dp)
				) {
					Icon(
						if (silent) LucideIcons.bellOff else LucideIcons.bell,
						L10n.hwSilentMode,
						tint = QuanemexColors.textSecondary
					)
				}
			}

			// Another holder is shown only while this device is not connected here; when
			// connected, otherHolderLabel is ignored even if set.
			val otherConnected = !connected && otherHolderLabel != null
			// Priority is connected, then held elsewhere, then disconnected. For example,
			// connected with a label present still gives the success colour.
			val statusColor = when {
				connected -> QuanemexColors.success
				otherConnected -> QuanemexColors.warning
				else -> QuanemexColors.textTertiary
			}

			// ── Tappable header (tap → manage devices) ──
			Row(
				modifier = Modifier.fillMaxWidth()
					.clickable(onClick = onManageDevices)
					.padding(horizontal = 8.dp),
				horizontalArrangement = Arrangement.spacedBy(8.dp),
				verticalAlignment = Alignment.CenterVertically
			) {
				// Falls back to the localized default name when no active name is given. Kotlin's
				// uppercase() is locale-invariant, so the casing does not change with the device
				// language.
				Text(
					(activeDeviceName ?: L10n.hwQuanemexClip).uppercase(),
					fontWeight = FontWeight.SemiBold, fontSize = 16.sp, letterSpacing = 2.sp,
					color = QuanemexColors.textPrimary,
					maxLines = 1
				)

				Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
					Box(Modifier.size(6.dp).clip(CircleShape).background(statusColor))
					Text(
						when {
							connected -> L10n.hwConnected
							// Appends the holder label after a middle dot, for example
							// "<using-on-another> · Tablet" when the label is "Tablet".
							otherConnected -> "${L10n.deviceUsingOnAnother} · $otherHolderLabel"
							else -> L10n.hwDisconnected
						},
						fontSize = 12.sp,
						color = if (otherConnected) QuanemexColors.textSecondary else statusColor,
						maxLines = 1
					)
				}

				// The weighted spacer takes the leftover width, which pushes the device count and
				// chevron to the right edge.
				Spacer(Modifier.weight(1f))

				// Hidden for zero or one device. With a deviceCount of 3 it reads "3 <devices>".
				if (deviceCount > 1) {
					Text("$deviceCount ${L10n.hwDevices}", fontSize = 11.sp, color = QuanemexColors.textTertiary)
				}

				Icon(LucideIcons.AutoMirrored.chevronRight, null, Modifier.size(12.dp), QuanemexColors.textTertiary)
			}

			// ── Device info rows ──
			Column(
				modifier = Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
				horizontalAlignment = Alignment.Start
			) {
				HorizontalDivider(thickness = 0.5.dp, color = QuanemexColors.divider)

				// Skips the row for a null, empty or whitespace-only serial. The check also
				// smart-casts serial to String for the call.
				if (!serial.isNullOrBlank()) {
					DeviceStatusRow(LucideIcons.hash, L10n.hwSerial, serial)
				}

				// Always drawn, even with no battery data, in which case it shows a dash.
				BatteryRow(batteryMillivolts, batteryPercent, isCharging)
			}

			HorizontalDivider(
				modifier = Modifier.padding(horizontal = 8.dp),
				thickness = 0.5.dp, color = QuanemexColors.divider
			)

			// ── BLE + Shutdown (icon + label + right monospace status) ──
			Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
				// Icon + title (left), state + name (right)
				Row(
					modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
					horizontalArrangement = Arrangement.spacedBy(6.dp),
					verticalAlignment = Alignment.CenterVertically
				) {
					// The icon is green only when connected; otherwise it stays grey, while the
					// dot beside the status turns the warning colour.
					Icon(LucideIcons.radioTower, null, Modifier.size(13.dp),
						if (connected) QuanemexColors.success else QuanemexColors.textTertiary)
					Text("BLE", fontSize = 13.sp, color = QuanemexColors.textTertiary)
					Spacer(Modifier.weight(1f))
					Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
						Box(Modifier.size(6.dp).clip(CircleShape).background(
							if (connected) QuanemexColors.success else QuanemexColors.warning))
						// Parsed as if connected then (bleDeviceName ?: default) else offline, so
						// a missing BLE name still shows a connected label.
						Text(
							if (connected) bleDeviceName ?: L10n.hwDeviceConnected
							else L10n.hwDeviceOffline,
							fontSize = 12.sp,
							color = if (connected) QuanemexColors.success else QuanemexColors.textSecondary,
							fontFamily = FontFamily.Monospace
						)
					}
				}

				// Both conditions are required, so the button disappears as soon as the link
				// drops, even while supported.
				if (connected && softwareShutdownSupported) {
					Row(
						modifier = Modifier
							.padding(horizontal = 8.dp, vertical = 0.dp)
							.fillMaxWidth()
							.clip(RoundedCornerShape(8.dp))
							.background(QuanemexColors.error.copy(alpha = 0.08f))
							.clickable(onClick = { showShutdownDialog = true })
							.padding(vertical = 8.dp),
						horizontalArrangement = Arrangement.Center,
						verticalAlignment = Alignment.CenterVertically
					) {
						Icon(LucideIcons.power, null, Modifier.size(13.dp), QuanemexColors.error)
						Spacer(Modifier.width(6.dp))
						Text(L10n.hwShutdown, fontSize = 13.sp, color = QuanemexColors.error)
					}
				}
			}
		}
	}

	// Confirm closes this dialog before calling onShutdown, which runs synchronously in the click
	// handler. Its result becomes the message that opens the second dialog. Because the when is
	// used as an expression, it must cover every ShutdownResult value, so adding a value needs a
	// message here.
	if (showShutdownDialog) {
		AlertDialog(
			onDismissRequest = { showShutdownDialog = false },
			confirmButton = {
				TextButton(onClick = {
					showShutdownDialog = false
					shutdownResultMsg = when (onShutdown()) {
						ShutdownResult.SENT -> L10n.hwShutdownSent
						ShutdownResult.NOT_READY -> L10n.hwShutdownNotReady
						ShutdownResult.NO_CONNECTION -> L10n.hwShutdownNoConnection
					}
				}) { Text(L10n.hwShutdownConfirm, color = QuanemexColors.error) }
			},
			dismissButton = {
				TextButton(onClick = { showShutdownDialog = false }) {
					Text(L10n.cancel)
				}
			},
			title = { Text(L10n.hwShutdownConfirmTitle, fontWeight = FontWeight.Medium, color = QuanemexColors.textPrimary) },
			text = {
				Text(
					L10n.hwShutdownConfirmMessage,
					color = QuanemexColors.textSecondary
				)
			},
			containerColor = QuanemexColors.surfaceLight
		)
	}

	// Result of the shutdown request
	shutdownResultMsg?.let { msg ->
		AlertDialog(
			onDismissRequest = { shutdownResultMsg = null },
			confirmButton = {
				TextButton(onClick = { shutdownResultMsg = null }) {
					Text(L10n.ok)
				}
			},
			title = {
				Text(
					L10n.hwShutdown,
					fontWeight = FontWeight.Medium,
					color = QuanemexColors.textPrimary
				)
			},
			text = { Text(msg) },
			containerColor = QuanemexColors.surfaceLight
		)
	}
}

/**
 * Builds the battery row from the raw readings. The percentage is trusted only when the millivolt
 * reading is positive. For example, 3850 mV at 72% while charging gives "72% <charging>" with
 * detail "3.85V". With 0 mV at 72% not charging, the value is "—" and there is no voltage.
 * Charging with no usable percentage shows the charging label alone. Voltage is formatted with
 * Locale.US so the decimal separator is always a dot, and the !! runs only after the positive
 * check, so it cannot meet null.
 */
@Composable
private fun BatteryRow(batteryMillivolts: Int?, batteryPercent: Int?, isCharging: Boolean) {
	val displayPct = if ((batteryMillivolts ?: 0) > 0 && batteryPercent != null) batteryPercent else null
	val value = when {
		isCharging && displayPct != null -> "$displayPct% ${L10n.hwCharging}"
		isCharging -> L10n.hwCharging
		displayPct != null -> "$displayPct%"
		else -> "—"
	}
	val voltage = if ((batteryMillivolts ?: 0) > 0) String.format(Locale.US, "%.2fV", batteryMillivolts!! / 1000.0) else null
	DeviceStatusRow(LucideIcons.batteryFull, L10n.hwBattery, value, voltage)
}

/**
 * Lays out icon and label on the left; the weighted spacer pushes the optional monospace detail
 * and the value to the right edge. When detail is null, both the detail and its 8 dp gap are left
 * out, so the value sits flush right on its own.
 */
@Composable
private fun DeviceStatusRow(icon: ImageVector, label: String, value: String, detail: String? = null) {
	Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
		Icon(icon, null, Modifier.width(16.dp).size(12.dp), QuanemexColors.textTertiary)
		Spacer(Modifier.width(4.dp))
		Text(label, fontSize = 13.sp, color = QuanemexColors.textTertiary)
		Spacer(Modifier.weight(1f))
		if (detail != null) {
			Text(detail, fontSize = 11.sp, color = QuanemexColors.textTertiary, fontFamily = FontFamily.Monospace)
			Spacer(Modifier.width(8.dp))
		}
		Text(value, fontSize = 12.sp, color = QuanemexColors.textSecondary, fontFamily = FontFamily.Monospace)
	}
}
