package com.telvevio.tv.ui.vod

import androidx.collection.internal.Lock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.FillWholeMaxSize
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding_qDBjuR0
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.getSp
import coil3.compose.AsyncImage_10Xjiaw
import coil3.util.TitlePlaceholder
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.ui.theme.Sable
import kotlin.ProgressLine_6a0pyJM

/**
 * Resume tile content: artwork with a label block that always carries a progress bar.
 */
class ResumeCardContent(
    private val entry: ResumeEntry,
) : Function4<BoxScope, Boolean, ComposerImpl, Int, Unit> {
    override fun invoke(
        scope: BoxScope,
        focused: Boolean,
        composer: ComposerImpl,
        changed: Int,
    ) {
        // focused is never read here, so only scope's change state decides whether to skip.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((dirty and 0x83) == 0x82 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        TitlePlaceholder(entry.title, composer, 0)
        // The backdrop is preferred and the poster is the fallback. With neither, only the
        // placeholder shows.
        val art = entry.backdropUrl ?: entry.posterUrl
        composer.startReplaceGroup(990568929)
        if (art != null) {
            AsyncImage_10Xjiaw(art, entry.title, FillWholeMaxSize, composer, 1573248)
        }
        composer.end(false)
        // Bottom label block over a dark gradient: title, optional subtitle and progress.
        val labelModifier = with(scope) { Modifier.align(Alignment.BottomStart) }
            .fillMaxWidth(1f)
            .background(
                Lock.verticalGradient_8A_3gB4(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(0.85f),
                    ),
                ),
            )
            .padding_qDBjuR0(10f, 18f, 10f, 8f)
        // The gradient sits before the padding, so it also fills the 18 top inset and fades in
        // above the title.
        Arrangement.Start
        val policy = columnMeasurePolicy(Arrangement.SpacedAligned(5f), Alignment.Start, composer, 6)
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
        // The key hash is written only on insert or when the remembered one differs.
        if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
            `Modifier$_CC`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
        }
        AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.SetModifier)
        Text__4IGK_g(
            entry.title,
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
        // The subtitle is optional and wrapped in its own group. Title and progress are always
        // emitted.
        composer.startReplaceGroup(-402458456)
        val subtitle = entry.subtitle
        if (subtitle != null) {
            Text__4IGK_g(
                subtitle,
                null,
                Sable.TextSecondary,
                getSp(11),
                null,
                null,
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
                3456,
                3120,
                120818,
            )
        }
        composer.end(false)
        ProgressLine_6a0pyJM(entry.progress, Modifier.fillMaxWidth(1f), 3f, composer, 432, 0)
        // Closes the label column node.
        composer.end(true)
    }
}
