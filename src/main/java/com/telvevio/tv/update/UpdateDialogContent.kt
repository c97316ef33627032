/*
 * Fills the update dialog card with a title, text and buttons for each UpdateState. It only reads
 * state and mandatory, and clicks go back to UpdateViewModel through later, startUpdate and
 * closeDialog. When mandatory is true, the Later and Close buttons are left out, so users are
 * steered toward updating. The permission step opens Android's settings screens straight from its
 * click handler, with a fallback screen if the first cannot be opened.
 */
package com.telvevio.tv.update

import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvevio.tv.BuildConfig
import com.telvevio.tv.ui.components.Body
import com.telvevio.tv.ui.components.Buttons
import com.telvevio.tv.ui.components.DialogCard
import com.telvevio.tv.ui.components.Eyebrow
import com.telvevio.tv.ui.components.Notes
import com.telvevio.tv.ui.components.Title
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.components.ProgressLine

@Composable
internal fun UpdateDialogContent(
    state: UpdateState,
    model: UpdateViewModel,
    mandatory: Boolean,
) {
    DialogCard {
        when (state) {
            // Idle adds nothing, so the card stays empty.
            UpdateState.Idle -> Unit
            is UpdateState.Checking -> {
                Title("Checking for updates…")
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Sable.Accent,
                    strokeWidth = 3.dp,
                )
            }
            is UpdateState.UpToDate -> {
                Title("You're up to date")
                Body("Sable Player 0.1.3 is the latest version.")
                Buttons { first ->
                    SableButton(
                        label = "Got it",
                        onClick = { model.later() },
                        modifier = first,
                        primary = true,
                    )
                }
            }
            is UpdateState.Available -> {
                Eyebrow(if (mandatory) "UPDATE REQUIRED" else "UPDATE AVAILABLE")
                Title("Sable Player ${state.info.versionName}")
                // The size is divided by 1,048,576 to give whole megabytes. A null size gives an
                // empty string, so the body ends right after the installed version.
                val sizeTxt = state.info.sizeBytes
                    ?.let { " Download size ${it / (1024 * 1024)} MB." } ?: ""
                // The mandatory text leaves out the download size even when it is known.
                Body(
                    if (mandatory) {
                        "This update is needed to keep Sable Player working. " +
                            "You have ${BuildConfig.VERSION_NAME}."
                    } else {
                        "You have ${BuildConfig.VERSION_NAME}.$sizeTxt"
                    },
                )
                // The notes block appears only when the release info carries notes.
                state.info.notes?.let { Notes(it) }
                // The modifier handed in as first goes on the leading primary button.
                Buttons { first ->
                    SableButton(
                        label = "Update now",
                        onClick = { model.startUpdate() },
                        modifier = first,
                        primary = true,
                    )
                    // Without Later, a mandatory update offers only Update now.
                    if (!mandatory) {
                        SableButton(
                            label = "Later",
                            onClick = { model.later() },
                        )
                    }
                }
            }
            is UpdateState.NeedsPermission -> {
                // The context is read here during composition because the click lambda runs
                // outside it and cannot read LocalContext.
                val ctx = androidx.compose.ui.platform.LocalContext.current
                // remember keeps this flag across recompositions while the permission branch stays
                // shown. It starts false again if the branch leaves composition and returns.
                val triedInstall = androidx.compose.runtime.remember {
                    androidx.compose.runtime.mutableStateOf(false)
                }
                Eyebrow("ONE-TIME STEP")
                Title("Allow Sable Player to install updates")
                Body(
                    "Android needs your OK before an app can install its own " +
                        "updates. Turn on \"Allow from this source\" for Sable " +
                        "Player, then come back and choose Continue.",
                )
                // The manufacturer match ignores case, so the first path is shown on those devices
                // and the generic Android path everywhere else.
                Body(
                    if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
                        "On Fire TV: Settings → My Fire TV → Developer options → " +
                            "Install unknown apps → Sable Player → On."
                    } else {
                        "If the setting doesn't open: Settings → Apps → " +
                            "Special app access → Install unknown apps → " +
                            "Sable Player."
                    },
                    dim = true,
                )
                // Open settings is the primary button here, and Continue is secondary.
                Buttons { first ->
                    SableButton(
                        label = "Open settings",
                        onClick = {
                            triedInstall.value = true
                            runCatching {
                                // The package URI opens the install-unknown-apps switch for this
                                // app alone. FLAG_ACTIVITY_NEW_TASK lets the start succeed even
                                // when ctx is not an Activity.
                                ctx.startActivity(
                                    android.content.Intent(
                                        android.provider.Settings
                                            .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        android.net.Uri.parse(
                                            "package:${ctx.packageName}",
                                        ),
                                    ).addFlags(
                                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK,
                                    ),
                                )
                            }.onFailure {
                                // Fall back to the general security settings
                                // when the direct screen can't be opened.
                                runCatching {
                                    // This start is wrapped too, so a failure of both intents is
                                    // swallowed and the tap never crashes the dialog.
                                    ctx.startActivity(
                                        android.content.Intent(
                                            android.provider.Settings
                                                .ACTION_SECURITY_SETTINGS,
                                        ).addFlags(
                                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK,
                                        ),
                                    )
                                }
                            }
                        },
                        modifier = first,
                        primary = true,
                    )
                    // Continue calls startUpdate again without checking the permission here.
                    SableButton(
                        label = "Continue",
                        onClick = { model.startUpdate() },
                    )
                }
            }
            is UpdateState.Downloading -> {
                Eyebrow("UPDATING")
                Title("Downloading ${state.info.versionName}…")
                // A null progress draws an empty bar and shows the text "Downloading…" instead of
                // a percentage.
                val p = state.progress
                ProgressLine(
                    (p ?: 0f),
                    Modifier.fillMaxWidth(),
                    6.dp,
                )
                // Progress is read as a fraction, so 0.437 becomes 43.7 and is truncated to 43%.
                Body(
                    if (p != null) "${(p * 100).toInt()}%" else "Downloading…",
                    dim = true,
                )
            }
            is UpdateState.Installing -> {
                Eyebrow("UPDATING")
                Title("Installing…")
                Body(
                    "Choose Install on the next screen. Sable Player will " +
                        "restart on the new version.",
                )
                // The spinner keeps moving while the system installer takes over.
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Sable.Accent,
                    strokeWidth = 3.dp,
                )
            }
            is UpdateState.Failed -> {
                Eyebrow("UPDATE")
                Title("Something went wrong")
                // The failure message is shown as given.
                Body(state.message)
                Buttons { first ->
                    // Retrying needs the release info; without it Close
                    // takes the first slot and the primary style.
                    if (state.info != null) {
                        SableButton(
                            label = "Try again",
                            onClick = { model.startUpdate() },
                            modifier = first,
                            primary = true,
                        )
                    }
                    // With info present, Close sits second with plain styling. Without info, Close
                    // takes first and the primary style. With mandatory and no info, no button is
                    // drawn.
                    if (!mandatory) {
                        SableButton(
                            label = "Close",
                            onClick = { model.closeDialog() },
                            modifier = if (state.info != null) {
                                Modifier
                            } else {
                                first
                            },
                            primary = state.info == null,
                        )
                    }
                }
            }
        }
    }
}
