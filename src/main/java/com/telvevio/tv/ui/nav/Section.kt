package com.telvevio.tv.ui.nav

/** Seções da tela inicial. */
enum class Section { Live, Movies, Series, Search }
