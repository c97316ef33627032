package com.telvevio.tv.ui.vod

import androidx.collection.internal.Lock
import androidx.compose.foundation.background
import androidx.compose.foundation.background_bw27NRU
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.FillWholeMaxSize
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding_3ABfNKs
import androidx.compose.foundation.layout.padding_VpY3zN4
import androidx.compose.foundation.shape.RoundedCornerShape_0680j_4
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.getSp
import coil3.compose.AsyncImage_10Xjiaw
import coil3.util.TitlePlaceholder
import com.telvevio.tv.data.Episode
import com.telvevio.tv.ui.theme.Sable
import kotlin.ProgressLine_6a0pyJM

/**
 * Content for one focusable episode tile: the image, a scrim, the episode number and a label
 * block.
 */
class EpisodeCardContent(
    private val episode: Episode,
    private val fallbackArt: String?,
    private val progress: Float?,
) : Function4<BoxScope, Boolean, ComposerImpl, Int, Unit> {
    override fun invoke(
        scope: BoxScope,
        focused: Boolean,
        composer: ComposerImpl,
        changed: Int,
    ) {
        // Scope and focused are checked only when the caller leaves their state unknown. A changed
        // value adds 4 or 32, and an unchanged one adds 2 or 16.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(focused)) 32 else 16)
        }
        // Skips only when scope and focused are both known to be unchanged, nothing forces a run,
        // and the composer allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val title: String = episode.title
        // Emitted first so it lies beneath the image. With no art, only the placeholder shows.
        TitlePlaceholder(title, composer, 0)
        // Episode still first, falling back to the supplied art.
        val art = episode.stillUrl ?: fallbackArt
        // The conditional image sits in its own group so the slots that follow line up whether or
        // not art exists.
        composer.startReplaceGroup(-329879435)
        if (art != null) {
            AsyncImage_10Xjiaw(art, title, FillWholeMaxSize, composer, 1573248)
        }
        composer.end(false)
        // Scrim: gradient from transparent at the top to a dark band at the bottom, darker when
        // not focused.
        Box(
            FillWholeMaxSize.background(
                Lock.verticalGradient_8A_3gB4(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(
                            if (focused) {
                                // The focused tile gets the lighter scrim so its artwork reads
                                // brighter.
                                0.55f
                            } else {
                                0.75f
                            },
                        ),
                    ),
                ),
            ),
            composer,
            0,
        )
        // Episode number pill, top-start.
        val gap = 5f
        // Shows "E" followed by the number, e.g. 3 becomes "E3". The gap value of 5 doubles as the
        // pill's corner radius and the spacing in the label column.
        Text__4IGK_g(
            "E" + episode.number,
            with(scope) { Modifier.align(Alignment.TopStart) }
                .padding_3ABfNKs(8f)
                .clip(RoundedCornerShape_0680j_4(gap))
                .background_bw27NRU(Sable.Accent)
                .padding_VpY3zN4(6f, 2f),
            Sable.OnAccent,
            getSp(11),
            null,
            FontWeight.Bold,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            200064,
            0,
            131024,
        )
        // Lower "label" block: episode title + optional watch progress.
        val labelModifier = with(scope) { Modifier.align(Alignment.BottomStart) }
            .fillMaxWidth(1f)
            .padding_3ABfNKs(10f)
        Arrangement.Start
        // The steps from here to the matching end(true) build the label column node: create or
        // reuse it, then set its policy, locals, key hash and modifier.
        val policy = columnMeasurePolicy(Arrangement.SpacedAligned(gap), Alignment.Start, composer, 6)
        val compoundKeyHash = composer.compoundKeyHash
        val localMap = composer.currentCompositionLocalScope()
        val materialized = composer.materializeModifier(labelModifier)
        val constructor = ComposeUiNode.Constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
        AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written only on insert or when it differs from the remembered one, which
        // avoids needless node updates.
        if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
            `Modifier$_CC`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
        }
        AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.SetModifier)
        Text__4IGK_g(
            episode.title,
            null,
            Sable.TextPrimary,
            getSp(13),
            null,
            FontWeight.SemiBold,
            null,
            0L,
            null,
            null,
            0L,
            2,
            false,
            1,
            0,
            null,
            null,
            composer,
            200064,
            3120,
            120786,
        )
        // Progress draws only when it is above 0, so null or 0 shows no bar.
        composer.startReplaceGroup(-1100574832)
        val watched = progress
        if (watched != null && watched > 0f) {
            ProgressLine_6a0pyJM(watched, Modifier.fillMaxWidth(1f), 3f, composer, 432, 0)
        }
        composer.end(false)
        // Closes the label column node opened by startReusableNode.
        composer.end(true)
    }
}
