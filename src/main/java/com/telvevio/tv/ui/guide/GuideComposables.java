package com.telvevio.tv.ui.guide;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class GuideComposables {
    /**
     * Held once as a static so every composition reuses the same lambda instance and its fixed
     * key.
     */
    public static final ComposableLambdaImpl loadingContent = new ComposableLambdaImpl(-2008874503, GuideLoadingContent.INSTANCE, false);
}
