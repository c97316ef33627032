package com.telvevio.tv.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import coil3.util.UtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Restarts the SableButton composable with its captured arguments. */
public final class SableButtonLambda
implements Function2 {
    public final String text;
    public final Function0 onClick;
    public final Modifier modifier;
    public final ImageVector icon;
    public final boolean enabled;
    public final int changed;
    public final int defaults;

    public SableButtonLambda(String text, Function0 onClick, Modifier modifier, ImageVector icon, boolean enabled, int changed, int defaults) {
        this.text = text;
        this.onClick = onClick;
        this.modifier = modifier;
        this.icon = icon;
        this.enabled = enabled;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * Called by the runtime to recompose this button with the same arguments it was first given.
     */
    public final Object invoke(Object object, Object object2) {
        ComposerImpl composerImpl = (ComposerImpl)object;
        ((Integer)object2).getClass();
        // OR-ing in 1 forces the restarted call to run rather than skip. The updated flags tell
        // the callee that the captured arguments are unchanged.
        int flags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        boolean z = this.enabled;
        int defaultFlags = this.defaults;
        // The default mask is passed through unchanged, so parameters that were defaulted on the
        // first call stay defaulted.
        UtilsKt.SableButton(this.text, this.onClick, this.modifier, this.icon, z, composerImpl, flags, defaultFlags);
        return Unit.INSTANCE;
    }
}
