package com.telvevio.tv.data

import android.content.Context
import java.io.File

/** The application context, set by SableApp.onCreate. */
lateinit var appContext: Context

/** The library folder (filesDir/library) that holds the playlist, guide and their saved copies. */
lateinit var dir: File
