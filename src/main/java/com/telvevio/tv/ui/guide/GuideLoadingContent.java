package com.telvevio.tv.ui.guide;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.ProgressIndicatorKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier$Companion;

import com.telvevio.tv.ui.theme.Sable;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Loading indicator and message shown while the guide is being loaded. */
public final class GuideLoadingContent implements Function2 {
    public static final GuideLoadingContent INSTANCE = new GuideLoadingContent();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        final ComposerImpl composer = (ComposerImpl) obj;
        // Bits 0-1 equal to 2 mean nothing changed. The body is skipped only when that holds and
        // the composer also allows skipping. Otherwise the body is emitted again.
        if ((((Number) obj2).intValue() & 3) != 2 || !composer.getSkipping()) {
            // A 36 dp spinner in the accent color.
            ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(3, 0, 438, Sable.Accent, 0L, composer, SizeKt.size_3ABfNKs(Modifier$Companion.$$INSTANCE, 36));
            TextKt.Text__4IGK_g("Loading channels and guide…", null, Sable.TextSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
