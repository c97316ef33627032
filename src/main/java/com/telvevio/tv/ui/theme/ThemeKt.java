package com.telvevio.tv.ui.theme;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.material3.Typography;
import androidx.compose.material3.tokens.ColorDarkTokens;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.RecomposeScopeImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.SystemFontFamily;
import androidx.compose.ui.unit.DensityKt;

public abstract class ThemeKt {
    /**
     * Six text styles, all in the system sans-serif family, from 34 sp light down to 11 sp
     * semibold. Only one style sets a 20 sp line height, and two set letter spacing.
     */
    public static final Typography SableTypography = new Typography(new TextStyle(0L, DensityKt.getSp(34), FontWeight.Light, SystemFontFamily.SansSerif, DensityKt.getSp(-0.5d), 0, 0L, 16777049), new TextStyle(0L, DensityKt.getSp(26), FontWeight.SemiBold, SystemFontFamily.SansSerif, 0L, 0, 0L, 16777177), new TextStyle(0L, DensityKt.getSp(15), FontWeight.Medium, SystemFontFamily.SansSerif, 0L, 0, 0L, 16777177), new TextStyle(0L, DensityKt.getSp(14), FontWeight.Normal, SystemFontFamily.SansSerif, 0L, 0, DensityKt.getSp(20), 16646105), new TextStyle(0L, DensityKt.getSp(12), FontWeight.Normal, SystemFontFamily.SansSerif, 0L, 0, 0L, 16777177), new TextStyle(0L, DensityKt.getSp(11), FontWeight.SemiBold, SystemFontFamily.SansSerif, DensityKt.getSp(1), 0, 0L, 16777049), 13147);

    public static final void SableTheme(final ComposableLambdaImpl content, ComposerImpl composer, final int changed) {
        int dirty;
        composer.startRestartGroup(940775502);
        // Bits 1-2 of changed hold the content parameter's state. When they are 0, the caller did
        // not say, so the instance is compared here. 4 means changed and 2 means same.
        if ((changed & 6) == 0) {
            dirty = (composer.changedInstance(content) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Skips the theme body only when content is known to be unchanged and recomposition
        // permits skipping.
        if ((dirty & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Based on Material dark tokens, with the app palette overriding primary, background,
            // surface, error, outline and the related "on" colors. The error slot takes the Live
            // color.
            MaterialThemeKt.MaterialTheme(new ColorScheme(Sable.Accent, Sable.OnAccent, ColorDarkTokens.PrimaryContainer, ColorDarkTokens.OnPrimaryContainer, ColorDarkTokens.InversePrimary, ColorDarkTokens.Secondary, ColorDarkTokens.OnSecondary, ColorDarkTokens.SecondaryContainer, ColorDarkTokens.OnSecondaryContainer, ColorDarkTokens.Tertiary, ColorDarkTokens.OnTertiary, ColorDarkTokens.TertiaryContainer, ColorDarkTokens.OnTertiaryContainer, Sable.Bg, Sable.TextPrimary, Sable.Surface, Sable.TextPrimary, ColorDarkTokens.SurfaceVariant, ColorDarkTokens.OnSurfaceVariant, Sable.Accent, ColorDarkTokens.InverseSurface, ColorDarkTokens.InverseOnSurface, Sable.Live, ColorDarkTokens.OnError, ColorDarkTokens.ErrorContainer, ColorDarkTokens.OnErrorContainer, Sable.Line, ColorDarkTokens.OutlineVariant, ColorDarkTokens.Scrim, ColorDarkTokens.SurfaceBright, ColorDarkTokens.SurfaceDim, ColorDarkTokens.SurfaceContainer, ColorDarkTokens.SurfaceContainerHigh, ColorDarkTokens.SurfaceContainerHighest, ColorDarkTokens.SurfaceContainerLow, ColorDarkTokens.SurfaceContainerLowest), null, SableTypography, content, composer, ((dirty << 9) & 7168) | 384);
        }
        // A scope is returned only when this group can be recomposed on its own. The restart block
        // then re-enters SableTheme with the original flags.
        RecomposeScopeImpl endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.block = new ComposeCallbackLambda(content, changed, 0);
        }
    }
}
