/*
 * Shows an error block indented from the left: a title, a body and one primary "Try again" button
 * that calls onAction.
 */
package com.telvevio.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.theme.Sable

/** A failure: what went wrong, the reason, and "Try again". */
@Composable
fun Message(title: String, body: String, onAction: () -> Unit) {
    Column(Modifier.padding(start = 56.dp, top = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, color = Sable.TextPrimary, fontSize = 18.sp)
        Text(body, color = Sable.TextSecondary, fontSize = 14.sp)
        // Primary, so at rest it carries the accent outline and stands out as the only action.
        SableButton("Try again", onAction, primary = true)
    }
}
