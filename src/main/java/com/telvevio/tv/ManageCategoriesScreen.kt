/*
 * Lists each category of one kind with its item count and lets OK move a category in or out of
 * prefs.hidden. The screen keeps no selection of its own: each click builds a changed copy of
 * prefs and passes it to onSave, so the rows show whatever prefs the caller passes back. Focus
 * goes to the first row once counts arrive.
 */
package com.telvevio.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.CategoryPrefs
import com.telvevio.tv.ui.player.PlayerChrome
import com.telvevio.tv.ui.settings.SettingRow
import com.telvevio.tv.ui.settings.focusAfterDelay
import com.telvevio.tv.ui.theme.Sable

/**
 * The categories of one [kind] with their item [counts], in the order the provider lists them.
 * OK hides a shown category or shows a hidden one; every change is handed to [onSave] at once.
 */
@Composable
fun ManageCategoriesScreen(
    kind: CategoryKind,
    counts: List<Pair<String, Int>>,
    prefs: CategoryPrefs,
    loading: Boolean,
    onSave: (CategoryPrefs) -> Unit,
) {
    val first = remember { FocusRequester() }
    // The effect is keyed on counts.isEmpty(), so it runs again when the list goes from empty to
    // filled. It hands the first row's requester to focusAfterDelay only when there is a row to
    // focus.
    LaunchedEffect(counts.isEmpty()) { if (counts.isNotEmpty()) focusAfterDelay(first) }
    // LIVE counts show as "channels"; MOVIES and SERIES both show as "titles".
    val unit = if (kind == CategoryKind.LIVE) "channels" else "titles"
    PlayerChrome(
        title = when (kind) {
            CategoryKind.LIVE -> "Live TV groups"
            CategoryKind.MOVIES -> "Movie categories"
            CategoryKind.SERIES -> "Series categories"
        },
    ) {
        // With no categories, loading picks which message shows. The LazyColumn below is still
        // composed, just with no rows.
        if (counts.isEmpty()) {
            Text(if (loading) "Loading categories\u2026" else "No categories yet", color = Sable.TextSecondary, fontSize = 16.sp)
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            itemsIndexed(counts) { i, (name, count) ->
                val hidden = name in prefs.hidden
                // The new hidden set comes from prefs as it was at composition, and a name is
                // added only when it is absent. For example, if hidden holds only "News", OK on
                // News saves an empty hidden and OK on Sports saves News and Sports. A hidden row
                // shows "Hidden" in place of its count.
                SettingRow(
                    title = name,
                    value = if (hidden) "Hidden" else "$count $unit",
                    actionLabel = if (hidden) "OK to show" else "OK to hide",
                    onClick = { onSave(prefs.copy(hidden = if (hidden) prefs.hidden - name else prefs.hidden + name)) },
                    modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                )
            }
        }
    }
}
