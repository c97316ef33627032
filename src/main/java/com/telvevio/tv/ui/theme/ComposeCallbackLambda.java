package com.telvevio.tv.ui.theme;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import coil3.size.DimensionKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Restart callback shared by several composables; classId selects which one is recomposed. */
public final class ComposeCallbackLambda
implements Function2 {
    public final int classId;
    public final ComposableLambdaImpl content;
    public final int changed;

    public ComposeCallbackLambda(ComposableLambdaImpl content, int changed, int classId) {
        this.classId = classId;
        this.content = content;
        this.changed = changed;
    }

    /**
     * One class serves several composables to avoid a class per restart block. classId must match
     * the value the creating composable passes.
     */
    public final Object invoke(Object object, Object object2) {
        switch (this.classId) {
            // Any id other than 0, 1 or 2 recomposes DialogCard.
            default: {
                ComposableLambdaImpl composableLambdaImpl = this.content;
                ComposerImpl composer = (ComposerImpl)object;
                ((Integer)object2).getClass();
                // Forces the restart to execute instead of skipping, as in every branch.
                int flags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
                DimensionKt.DialogCard(composableLambdaImpl, composer, flags);
                return Unit.INSTANCE;
            }
            case 2: {
                ComposableLambdaImpl composableLambdaImpl = this.content;
                ComposerImpl composer = (ComposerImpl)object;
                ((Integer)object2).getClass();
                int flags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
                DimensionKt.Buttons(composableLambdaImpl, composer, flags);
                return Unit.INSTANCE;
            }
            case 1: {
                ComposableLambdaImpl composableLambdaImpl = this.content;
                ComposerImpl composer = (ComposerImpl)object;
                ((Integer)object2).getClass();
                int flags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
                DimensionKt.CenterMessage(composableLambdaImpl, composer, flags);
                return Unit.INSTANCE;
            }
            // Id 0 falls through to the SableTheme restart below. ThemeKt creates this lambda with
            // id 0.
            case 0: 
        }
        ComposableLambdaImpl composableLambdaImpl = this.content;
        ComposerImpl composer = (ComposerImpl)object;
        ((Integer)object2).getClass();
        int flags = AnchoredGroupPath.updateChangedFlags(this.changed | 1);
        ThemeKt.SableTheme(composableLambdaImpl, composer, flags);
        return Unit.INSTANCE;
    }
}
