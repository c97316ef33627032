/*
 * Acts as one of two callbacks chosen by classId: classId 0 takes a key string and starts premium
 * activation through performPremiumAction, and any other classId takes a LazyListScope and adds
 * one episode card per list entry. The public constructors fix classId and store their arguments
 * in the untyped f0–f5 fields, which invoke casts back to the types its branch expects, so a
 * field's meaning depends on classId.
 */
package com.telvevio.tv.premium

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telvevio.tv.data.Episode
import com.telvevio.tv.data.Series
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.ui.vod.EpisodeCardItems
import com.telvevio.tv.ui.vod.PlayRequest
import com.telvevio.tv.ui.vod.VodUiState
import com.telvevio.tv.ui.vod.VodViewModel
import kotlinx.coroutines.CoroutineScope

class KeyActivationOrEpisodeRow private constructor(
    val classId: Int,
    val f0: Any?,
    val f1: Any?,
    val f2: MutableState<Any?>,
    val f3: MutableState<Any?>,
    val f4: Any?,
    val f5: Any?,
) : (Any?) -> Any? {

    /**
     * Activation form with classId 0: the manager, scope, busy and error states, toast and sheet
     * go to f0 through f5 in that order.
     */
    public constructor(
        manager: LicenseManager,
        scope: CoroutineScope,
        busy: MutableState<Any?>,
        error: MutableState<Any?>,
        toast: ToastState,
        sheet: MutableState<Any?>,
    ) : this(0, manager, scope, busy, error, toast, sheet)

    // The row builder keeps its state in f2/f3, the view model in f4 and the callback in f5.
    public constructor(
        list: ArrayList<Any?>,
        series: Series,
        onPlay: (Any?) -> Any?,
        model: VodViewModel,
        uiState: MutableState<Any?>,
        focusedEpisode: MutableState<Any?>,
    ) : this(1, list, series, uiState, focusedEpisode, model, onPlay)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> {
                val key = value as String
                val licenseManager = f0 as LicenseManager
                // The key is captured in the call lambda, so activation uses the string given to
                // this invocation, while the busy, error, toast and sheet states are passed
                // through.
                performPremiumAction(
                    scope = f1 as CoroutineScope,
                    busy = f2,
                    err = f3,
                    notice = f4 as ToastState,
                    sheet = f5 as MutableState<Any?>,
                    progressText = "Activating…",
                    call = {
                        activateLicenseKey(licenseManager, key)
                    },
                    successNotice = "Premium unlocked. Thank you!",
                )
                return Unit
            }
            else -> {
                // Any classId other than 0 lands here, so the argument must be a
                // LazyListScope.
                val content = value as LazyListScope
                val keyLambda = { episode: Any? -> (episode as Episode).key }
                val list = f0 as ArrayList<Any?>
                val size = list.size
                // Index i maps to the key of list[i], which must be an Episode.
                val key = { index: Int -> keyLambda(list[index]) }
                val contentType = { _: Int -> null }
                val series = f1 as Series
                val model = f4 as VodViewModel
                val uiState = f2 as MutableState<VodUiState>
                val focusedEpisode = f3 as MutableState<Episode?>
                val onPlay = f5 as (PlayRequest) -> Unit
                // A single EpisodeCardItems instance serves every item and is handed the item
                // scope and index.
                val itemContent = EpisodeCardItems(list, series, onPlay, model, uiState, focusedEpisode)
                // One item is added per list element, and the fixed key keeps the composable
                // item of an episode in place when the list changes.
                content.items(size, key = key, contentType = contentType) { itemContent(this, it) }
                return Unit
            }
        }
    }
}
