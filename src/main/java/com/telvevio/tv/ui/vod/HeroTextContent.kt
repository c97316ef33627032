package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width_3ABfNKs
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.getSp
import coil3.util.MetaRow
import com.telvevio.tv.ui.theme.Sable
import java.util.Locale
import kotlin.ProgressLine_6a0pyJM

/**
 * Hero text column. titleSize sets the title font in sp, and plotLines caps the plot's line count.
 */
class HeroTextContent(
    private val titleSize: Int,
    private val plotLines: Int,
) : Function3<HeroData, ComposerImpl, Int, Unit> {
    override fun invoke(
        data: HeroData,
        composer: ComposerImpl,
        changed: Int,
    ) {
        // Only data is tracked. Skipping requires data to be known unchanged and no forced run.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(data)) 4 else 2)
        }
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        Arrangement.Start
        // Column spacing is 8 between eyebrow, title, meta row, progress row and plot.
        val policy = columnMeasurePolicy(Arrangement.SpacedAligned(8f), Alignment.Start, composer, 6)
        val compoundKeyHash = composer.compoundKeyHash
        val localMap = composer.currentCompositionLocalScope()
        val materialized = composer.materializeModifier(Modifier)
        val constructor = ComposeUiNode.Constructor
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        AnchoredGroupPath.set_impl(composer, policy, setMeasurePolicy)
        val setLocals = ComposeUiNode.SetResolvedCompositionLocals
        AnchoredGroupPath.set_impl(composer, localMap, setLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written only on insert or when the remembered one differs.
        if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
            `Modifier$_CC`.m(compoundKeyHash, composer, compoundKeyHash, setKeyHash)
        }
        val setModifier = ComposeUiNode.SetModifier
        AnchoredGroupPath.set_impl(composer, materialized, setModifier)
        // Each optional piece has its own replace group so the slots stay aligned when that piece
        // is absent.
        composer.startReplaceGroup(1142262725)
        val eyebrow = data.eyebrow
        if (eyebrow != null) {
            // Locale.ROOT keeps the uppercase result the same on every device locale.
            Text__4IGK_g(
                eyebrow.uppercase(Locale.ROOT),
                null,
                Sable.Accent,
                getSp(11),
                null,
                FontWeight.Bold,
                null,
                getSp(2),
                null,
                null,
                0L,
                0,
                false,
                1,
                0,
                null,
                null,
                composer,
                12782976,
                3072,
                122706,
            )
        }
        composer.end(false)
        // The title's line height is four sp above its font size, e.g. titleSize 28 gives 28sp
        // text on 32sp lines.
        Text__4IGK_g(
            data.title,
            null,
            Sable.TextPrimary,
            getSp(titleSize),
            null,
            FontWeight.Bold,
            null,
            0L,
            null,
            null,
            getSp(titleSize + 4),
            2,
            false,
            2,
            0,
            null,
            null,
            composer,
            196992,
            3120,
            119762,
        )
        // Passes on only data's change bits, so MetaRow can skip when data is unchanged.
        MetaRow(data, composer, dirty and 0xe)
        composer.startReplaceGroup(1142279361)
        val progress = data.progress
        // The whole row, bar and label alike, appears only when progress is non-null. A label
        // without progress is never shown.
        if (progress != null) {
            // Progress bar with an optional label beside it.
            val rowPolicy = rowMeasurePolicy(
                Arrangement.SpacedAligned(10f),
                Alignment.CenterVertically,
                composer,
                54,
            )
            val rowKeyHash = composer.compoundKeyHash
            val rowLocalMap = composer.currentCompositionLocalScope()
            val rowModifier = composer.materializeModifier(Modifier)
            // A nested row node reuses the constructor and setters captured for the outer column.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, rowLocalMap, setLocals)
            if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                `Modifier$_CC`.m(rowKeyHash, composer, rowKeyHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, rowModifier, setModifier)
            // The bar is fixed at 200 wide so the label beside it starts at the same place on
            // every hero.
            ProgressLine_6a0pyJM(progress, Modifier.width_3ABfNKs(200f), 0f, composer, 48, 4)
            composer.startReplaceGroup(1427624193)
            val progressLabel = data.progressLabel
            if (progressLabel != null) {
                Text__4IGK_g(
                    progressLabel,
                    null,
                    Sable.TextSecondary,
                    getSp(12),
                    null,
                    null,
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
                    3456,
                    0,
                    131058,
                )
            }
            composer.end(false)
            // Closes the progress row node. The end(false) after it closes the optional group.
            composer.end(true)
        }
        composer.end(false)
        composer.startReplaceGroup(1142291189)
        val plot = data.plot
        if (plot != null) {
            // The plot uses 14sp text on 20sp lines and is capped at plotLines lines.
            Text__4IGK_g(
                plot,
                null,
                Sable.TextSecondary,
                getSp(14),
                null,
                null,
                null,
                0L,
                null,
                null,
                getSp(20),
                2,
                false,
                plotLines,
                0,
                null,
                null,
                composer,
                3456,
                54,
                119794,
            )
        }
        composer.end(false)
        // Closes the outer column node.
        composer.end(true)
    }
}
