package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the remote control cluster: lays out the four cells in rows or columns, depending on the
// layout flag, and places the footer at the bottom start of the cluster.
@Composable
fun RemoteControlClusterBody(
    metrics: RemoteChromeMetrics,
    columnsFirst: Boolean,
    cell: @Composable (Int) -> Unit,
    footer: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // With one track, chunked(4) yields a single group [0,1,2,3]; otherwise two groups [0,1]
        // and [2,3]. So the cells form one line of four, or a two-by-two grid.
        val columns = (0..3).chunked(if (metrics.tracks == 1) 4 else 2)
        val body =
            Modifier
                .remoteChrome(RoundedCornerShape((metrics.button / 2.0 + metrics.padding).dp))
                .padding(metrics.padding.dp)
        if (columnsFirst) {
            Row(
                modifier = body,
                horizontalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                verticalAlignment = Alignment.Top,
            ) {
                columns.forEach { column ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                        horizontalAlignment = Alignment.Start,
                    ) { column.forEach { index -> cell(index) } }
                }
            }
        } else {
            Column(
                modifier = body,
                verticalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                columns.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(metrics.spacing.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { index -> cell(index) }
                    }
                }
            }
        }
        Box(
            modifier = Modifier.align(Alignment.BottomStart)
                .offset(x = (-metrics.button - 12.0 - (if (columnsFirst) 60 else 0)).dp)
                .padding(bottom = metrics.padding.dp),
        ) {
            footer()
        }
    }
}
