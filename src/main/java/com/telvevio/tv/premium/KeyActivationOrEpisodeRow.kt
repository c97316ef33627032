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

/**
 * A single class serves two callbacks, chosen by classId: 0 activates a license key, anything else
 * fills a lazy list of series rows.
 */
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
     * Key activation: the manager sits in f0, the scope in f1, the busy and error states in f2/f3,
     * the toast in f4 and the sheet in f5.
     */
    public constructor(
        manager: LicenseManager,
        scope: CoroutineScope,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        state2: ToastState,
        state3: MutableState<Any?>,
    ) : this(0, manager, scope, state, state1, state2, state3)

    // The row builder keeps its state in f2/f3, the view model in f4 and the callback in f5.
    public constructor(
        list: ArrayList<Any?>,
        series: Series,
        function: (Any?) -> Any?,
        model: VodViewModel,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
    ) : this(1, list, series, state, state1, model, function)

    /**
     * Both branches return Unit, so callers may ignore the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p0: Any?): Any? {
        when (classId) {
            0 -> {
                // The argument must be the entered key as a String; any other type throws
                // ClassCastException.
                val key = p0 as String
                val licenseManager = f0 as LicenseManager
                // The key is captured in the call block, so each invocation activates the key it
                // was given.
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
                val content = p0 as LazyListScope
                val keyLambda = { episode: Any? -> (episode as Episode).key }
                val list = f0 as ArrayList<Any?>
                // The item count is read once, so items added to the list later are not shown
                // until this runs again.
                val size = list.size
                val key = { index: Int -> keyLambda(list[index]) }
                val contentType = { _: Int -> null }
                val series = f1 as Series
                val model = f4 as VodViewModel
                val state = f2 as MutableState<VodUiState>
                val state1 = f3 as MutableState<Episode?>
                val function = f5 as (PlayRequest) -> Unit
                val itemContent = EpisodeCardItems(list, series, function, model, state, state1)
                // One item is added per list element, and the fixed key keeps the composable
                // item of an episode in place when the list changes.
                content.items(size, key = key, contentType = contentType) { itemContent(this, it) }
                return Unit
            }
        }
    }
}
