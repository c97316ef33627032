/*
 * Renders settings composables inside SableTheme and drives them through merged semantics nodes.
 * It clicks nodes by text and types into fields by their index among nodes that accept SetText.
 * Results are checked by building a second SourceStore on the same application and reading its
 * values, which shows that changes were persisted. show() must run first in each test, because it
 * assigns the root that every query reads. The tests cover saving an Xtream source, hiding and
 * showing a live category, and settings rows that change preferences or call their callbacks.
 */
package com.telvevio.tv.ui.settings

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.telvevio.tv.ManageCategoriesScreen
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.CategoryPrefs
import com.telvevio.tv.data.LiveSort
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.ui.LibraryInfo
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.theme.SableTheme
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class SettingsTest {
    /**
     * A new store for each test instance; the test's later stores reread the same application
     * storage.
     */
    private val store = SourceStore(RuntimeEnvironment.getApplication())
    private lateinit var root: ViewRootForTest

    /**
     * Ten 20 ms steps, 200 ms of looper time per call.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun show(content: @Composable () -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SableTheme { content() } }
        idle()
        // The root is read after idling, from the first child of the content view's first child.
        root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
    }

    /**
     * rootSemanticsNode belongs to the merged tree, so a clickable row carries the texts of its
     * children.
     */
    private fun nodes(n: SemanticsNode = root.semanticsOwner.rootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { nodes(it) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }

    private fun click(text: String) {
        // Picks the first node that is both clickable and carries the text; this needs no climb to
        // a parent because of merging.
        nodes().first { SemanticsActions.OnClick in it.config && text in it.texts() }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun type(field: Int, text: String) {
        // Counts nodes that accept SetText in tree order; this test uses 0 for server, 1 for
        // username and 2 for password.
        nodes().filter { SemanticsActions.SetText in it.config }[field].config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    @Test
    fun xtreamSourceIsSavedAndAnEmptyServerRefused() {
        show { SourcesScreen(store.source.value, onSave = { store.saveSource(it) }, onBack = null) }
        click("Xtream Codes")
        type(1, "user")
        type(2, "secret")
        // Saving with an empty server must show the error and leave the store unconfigured.
        click("Save")
        assertTrue("Enter the server, username and password" in texts())
        assertFalse(store.source.value.isConfigured)

        // The surrounding spaces are expected to be trimmed, since the saved server below has
        // none.
        type(0, " http://127.0.0.1:8089 ")
        click("Save")
        // A fresh store reads what was written to storage, not the first store's in-memory value.
        val saved = SourceStore(RuntimeEnvironment.getApplication()).source.value
        assertEquals(SourceType.XTREAM, saved.type)
        assertEquals(listOf("http://127.0.0.1:8089", "user", "secret"), listOf(saved.server, saved.username, saved.password))
    }

    @Test
    fun hidingACategoryPersistsItAndShowingBringsItBack() {
        show {
            val prefs by store.categoryPrefs.collectAsState()
            // Two live categories with counts; the callback writes each change of prefs back to
            // the store.
            ManageCategoriesScreen(CategoryKind.LIVE, listOf("News" to 3, "Sports" to 2), prefs[CategoryKind.LIVE] ?: CategoryPrefs(), false) {
                store.saveCategoryPrefs(CategoryKind.LIVE, it)
            }
        }
        // The first click hides News, and the second click below shows it again.
        click("News")
        assertEquals(setOf("News"), SourceStore(RuntimeEnvironment.getApplication()).categoryPrefs.value[CategoryKind.LIVE]!!.hidden)
        assertTrue("Hidden" in texts())
        click("News")
        // Reads the test's own store, which shows that the change also reached its in-memory flow.
        assertEquals(emptySet<String>(), store.categoryPrefs.value[CategoryKind.LIVE]!!.hidden)
    }

    @Test
    fun settingsRowsChangePreferencesAndCallTheirActions() {
        // Gives the source a playlist URL before the settings screen is shown.
        store.saveSource(store.source.value.copy(playlistUrl = "http://127.0.0.1:8089/list.m3u"))
        var checks = 0
        var cleared = 0
        show {
            val live by store.livePrefs.collectAsState()
            val refresh by store.refreshPrefs.collectAsState()
            SettingsScreen(
                store.source.value, live, Instant.now(), TimeFormat(true),
                onSave = store::saveLivePrefs, onOpenSources = {}, onManageCategories = {},
                onClearRecentSearches = { cleared++ }, updateStatus = "Version 1.0", onCheckUpdates = { checks++ },
                premiumLabel = "Free", onOpenPremium = {}, refreshPrefs = refresh, library = LibraryInfo(0, 0),
                update = null, onSaveRefreshPrefs = store::saveRefreshPrefs, onUpdatePlaylist = {}, onIndexGuide = {},
            )
        }
        // No refresh has happened yet, so the status reads never.
        assertTrue("Last updated never" in texts())
        // Each of these rows is clicked once from its default; the assertions below give the
        // result of that single click.
        click("Channel order")
        click("Auto-update playlist")
        click("Guide with playlist")
        click("Version")
        click("Search history")
        // Rereads preferences from storage through a new store.
        val reread = SourceStore(RuntimeEnvironment.getApplication())
        assertEquals(LiveSort.NUMBER, reread.livePrefs.value.sort)
        assertEquals(48, reread.refreshPrefs.value.playlistHours)
        assertFalse(reread.refreshPrefs.value.epgWithPlaylist)
        // The refresh row's label shows the new 48-hour interval.
        assertTrue("Every 48 hours" in texts())
        // The Version row calls onCheckUpdates and the Search history row calls
        // onClearRecentSearches, each exactly once.
        assertEquals(1 to 1, checks to cleared)
    }
}
