package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

// Popover content of the subagent roster panel: the roster list, a divider and the expanded summary bar.
@Composable
private fun ccSubagentRosterPanelContent(
  layoutDensity: Density,
  rosterPopoverShape: RoundedCornerShape,
  rosterPopoverMaxWidth: MutableState<IntSize>,
  agents: List<CCSubagentRosterAgent>,
  onToggle: () -> Unit,
) {
  // The cap is 55% of the screen height, e.g. 440.dp on an 800.dp screen, so a long roster scrolls
  // or clips instead of covering the screen.
  val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.55f).dp
  // The width comes from a pixel size and is converted with layoutDensity. The clip comes before
  // background so the white fill follows the rounded corners.
  Column(
    modifier =
      Modifier
        .width(with(layoutDensity) { rosterPopoverMaxWidth.value.width.toDp() })
        .heightIn(max = maxHeight)
        .clip(rosterPopoverShape)
        .background(Color.White)
        .border(0.5.dp, Color(0xFFE0E0E0), rosterPopoverShape),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // With fill = false the list only shrinks to fit under the height cap, so the divider and
    // summary stay visible, and a short list is not stretched.
    CCSubagentRosterOverlay(agents = agents, modifier = Modifier.weight(1f, fill = false))
    Box(
      Modifier
        .padding(horizontal = 12.dp)
        .fillMaxWidth()
        .height(0.5.dp)
        .background(Color(0xFFEDEDED)),
    )
    // In this panel the summary is always expanded, so it shows the down chevron.
    CCSubagentRosterSummary(
      agents = agents,
      expanded = true,
      onToggle = onToggle,
    )
  }
}

@Composable
private fun CCSubagentRosterSummary(
  agents: List<CCSubagentRosterAgent>,
  expanded: Boolean,
  onToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val running = CCSubagentRosterPolicy.runningCount(agents)
  val latest = CCSubagentRosterPolicy.latestActivity(agents)
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .height(28.dp)
        .clickable(role = Role.Button, onClick = onToggle)
        .padding(horizontal = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    CircularProgressIndicator(Modifier.size(10.dp), color = CCTerm.tan, strokeWidth = 1.dp)
    ReadingText(
      text = L10n.ccSubagentRosterSummary(running, null),
      color = CCTerm.fg,
      fontSize = 11.sp,
      maxLines = 1,
    )
    // With no latest activity the suffix is empty, but its weighted text still takes up the free
    // space, keeping the chevron at the end.
    val suffix = latest?.let { "·  $it" }.orEmpty()
    ReadingText(
      text = suffix,
      modifier = Modifier.weight(1f),
      color = Color(0xFF7A7A7A),
      fontSize = 11.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    Icon(
      imageVector = if (expanded) LucideIcons.ChevronDown else LucideIcons.ChevronUp,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = Color(0xFF7A7A7A),
    )
  }
}
