/*
 * Renders the premium screen of a TV app. A left column shows a headline for the current tier,
 * then either perks, trial text or key details with the tier's buttons, or the on-screen key
 * entry, followed by progress and error lines. A right column shows a QR code for the buy link
 * when the tier isn't PREMIUM and a link is present. Data comes in through PremiumState and
 * actions go out through LicenseManager. PremiumScreen owns the entering, busy and error flags,
 * and the trial, remove and activate actions all pass through its local perform helper.
 */
package com.telvevio.tv.premium

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.compose.BackHandler
import com.telvevio.tv.ui.components.SableButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.telvevio.tv.ui.theme.Sable
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import com.telvevio.tv.ui.components.ToastHost
import com.telvevio.tv.ui.components.rememberToast

/**
 * Premium screen: the current tier, its perks or key details, the tier's
 * actions, on-screen key entry and a QR code that leads to the shop.
 */
@Composable
fun PremiumScreen(state: PremiumState, manager: LicenseManager) {
  val scope = rememberCoroutineScope()
  val toast = rememberToast()
  // entering switches the left column between key entry and the tier's actions; busy holds the
  // running action's label and is null when idle; error holds the message drawn in red.
  var entering by remember { mutableStateOf(false) }
  var busy by remember { mutableStateOf<String?>(null) }
  var error by remember { mutableStateOf<String?>(null) }

  // The Unit key makes refresh run once each time the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { manager.refresh() }
  // Keyed on the notice value, so each new notice is copied into error once and then cleared on
  // the manager; a null notice does nothing.
  LaunchedEffect(state.notice) {
    state.notice?.let {
      error = it
      manager.clearNotice()
    }
  }

  // Runs one action at a time; [label] is shown while it runs, [success] is toasted when it is done.
  fun perform(label: String, action: suspend () -> LicenseResult, success: String) {
    // busy is set synchronously, before the coroutine starts, so a second press in the same frame
    // already sees it and is dropped.
    if (busy != null) return
    busy = label
    error = null
    // An exception thrown by the action becomes the error text. A LicenseResult.Error keeps the
    // key entry open and shows its message. Any other result shows a toast and leaves key entry.
    scope.launch {
      runCatching { action() }
        .onSuccess { r ->
          if (r is LicenseResult.Error) { error = r.message; return@onSuccess }
          toast.show(success)
          entering = false
        }
        .onFailure { error = it.message }
      // Reached after success, an Error result or an exception, so the buttons work again in every
      // case.
      busy = null
    }
  }

  val tier = state.tier
  val info = state.info

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Sable.BackgroundGradient),
    contentAlignment = Alignment.TopStart,
  ) {
    Row(
      modifier = Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 44.dp),
      horizontalArrangement = Arrangement.spacedBy(48.dp),
      verticalAlignment = Alignment.Top,
    ) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
          "SABLE PREMIUM",
          color = Sable.Accent,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
          letterSpacing = 3.sp,
        )
        // The TRIAL headline uses timeLeft, which returns an empty string when trialEndsAt is
        // null. That leaves just "Premium trial · ".
        Text(
          when (tier) {
            Tier.FREE -> "Go Premium for ${info.price}"
            Tier.TRIAL -> "Premium trial · ${timeLeft(state.trialEndsAt)}"
            Tier.PREMIUM -> "You're Premium. Thank you!"
          },
          color = Sable.TextPrimary,
          fontSize = 30.sp,
          fontWeight = FontWeight.Bold,
        )

        // While entering is true, KeyEntry replaces the tier text and the buttons; the progress
        // and error lines below still render.
        if (entering) {
          KeyEntry(
            busy = busy != null,
            onChange = { key ->
              perform("Checking your key…", { manager.activate(key) }, "Premium activated, thank you!")
            },
            onCancel = {
              entering = false
              error = null
            },
          )
        } else {
          when (tier) {
            Tier.FREE -> {
              Perk("One-time purchase, no subscription")
              Perk("No more reminders between screens")
              Perk("No watermark on the guide, movies or series")
              Perk("Supports an independent developer and future updates")
            }
            Tier.TRIAL -> Body(
              "Everything's unlocked while the trial runs. Enter a key any time to keep " +
                "Premium when it ends.",
            )
            Tier.PREMIUM -> {
              // A key of "DEBUG" gets the simulated-Premium text. Otherwise the key is shown with
              // its expiry as a medium-style date in the default locale, or "lifetime" when
              // keyExpiresAt is null.
              val key = state.key
              Body(
                if (key == "DEBUG") {
                  "Developer mode: Premium is simulated on this build."
                } else {
                  "Key $key" +
                    (state.keyExpiresAt?.let {
                      " · valid until ${
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))
                      }"
                    } ?: " · lifetime")
                },
              )
              Body(
                "No reminders, no watermark. To move Premium to another device, " +
                  "remove it here first so the slot frees up.",
                muted = true,
              )
            }
          }

          Spacer(Modifier.height(6.dp))
          ActionButtons(
            state = state,
            manager = manager,
            busy = busy != null,
            onEnterKey = {
              entering = true
              error = null
            },
            onTrial = {
              perform("Starting your trial…", { manager.startTrial() }, "Your trial has started.")
            },
            onRemove = {
              perform("Removing Premium…", { manager.deactivate() }, "Premium removed from this device.")
            },
          )
        }

        // The spinner row appears only while busy holds a label.
        busy?.let { msg ->
          Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            CircularProgressIndicator(
              modifier = Modifier.size(18.dp),
              color = Sable.Accent,
              strokeWidth = 2.dp,
            )
            Text(msg, color = Sable.TextSecondary, fontSize = 14.sp)
          }
        }
        error?.let { Text(it, color = Sable.Live, fontSize = 14.sp, lineHeight = 20.sp) }

        // An unconfigured manager only adds this note; the buttons above are still shown.
        if (!manager.configured) {
          Body("Premium isn't available in this build.", muted = true)
        }
      }

      // The QR column is hidden for PREMIUM or when buyUrl is blank; it stays visible during key
      // entry.
      if (tier != Tier.PREMIUM && info.buyUrl.isNotBlank()) {
        Column(
          modifier = Modifier.width(280.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Spacer(Modifier.height(30.dp))
          Box(
            modifier = Modifier
              .size(220.dp)
              .clip(RoundedCornerShape(18.dp))
              .background(Color.White)
              .padding(14.dp),
            contentAlignment = Alignment.TopStart,
          ) {
            QrCode(info.buyUrl, Modifier.fillMaxSize())
          }
          Text("Scan with your phone to buy", color = Sable.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
          Text(
            info.buyUrl.removePrefix("https://").removePrefix("http://"),
            color = Sable.Accent,
            fontSize = 13.sp,
          )
          Text(
            "Your key arrives by email. Then choose Enter license key.",
            color = Sable.TextMuted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
          )
        }
      }
    }

    ToastHost(toast, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))
  }

  // Back is intercepted only during key entry, so it leaves entry and clears the error. Because
  // KeyEntry leaves composition, the typed characters are discarded. At other times back goes to
  // the default handling.
  BackHandler(enabled = entering) {
    entering = false
    error = null
  }
}

/**
 * The actions for the current tier; the main one takes focus whenever the tier changes.
 */
@Composable
fun ActionButtons(
  state: PremiumState,
  manager: LicenseManager,
  busy: Boolean,
  onEnterKey: () -> Unit,
  onTrial: () -> Unit,
  onRemove: () -> Unit,
) {
  // The focus requester is attached to whichever button is primary for the tier.
  val focus = remember { FocusRequester() }
  // requestFocus throws when no node carries the requester, as for PREMIUM with the DEBUG key, so
  // runCatching swallows that case.
  LaunchedEffect(state.tier) { runCatching { focus.requestFocus() } }
  // Presses are ignored while an action is running.
  val guard: (() -> Unit) -> () -> Unit = remember(busy) { { action -> { if (!busy) action() } } }

  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      when (state.tier) {
        Tier.FREE -> {
          SableButton(
            "Enter license key",
            guard(onEnterKey),
            primary = true,
            modifier = Modifier.focusRequester(focus),
          )
          // A null trialAvailable, not yet known, still shows the trial button; only an explicit
          // false hides it.
          if (state.info.trialsEnabled && state.trialAvailable != false) {
            SableButton("Try free for ${state.info.trialDays} days", guard(onTrial))
          }
        }
        Tier.TRIAL -> {
          SableButton("Enter license key", guard(onEnterKey), primary = true, modifier = Modifier.focusRequester(focus))
        }
        Tier.PREMIUM -> {
          // A DEBUG key gets no button, so nothing can be removed and nothing holds focus.
          if (state.key != "DEBUG") {
            SableButton(
              "Remove from this device",
              guard(onRemove),
              primary = true,
              modifier = Modifier.focusRequester(focus),
            )
          }
        }
      }
    }
  }
}

/**
 * Shows the typed key as twelve cells after the fixed SBL prefix, a keyboard built from KEY_ROWS
 * and the edit buttons. The typed string stays local until Activate passes it to onChange.
 */
@Composable
fun KeyEntry(busy: Boolean, onChange: (String) -> Unit, onCancel: () -> Unit) {
  // Held in remember, so it lives only while KeyEntry stays in composition; reopening entry starts
  // from an empty string.
  val chars = remember { mutableStateOf("") }
  val focus = remember { FocusRequester() }
  // Puts focus on the first key cap when entry opens, so the remote can type at once.
  LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

  // 12 characters, shown as SBL–XXXX–XXXX–XXXX.
  val entered = chars.value
  // getOrNull pads to twelve cells, with null drawn as "_". For example, "AB" gives A, B and ten
  // blanks. chunked(4) then makes three groups, each preceded by a dash.
  val cells = (0 until 12).map { i -> entered.getOrNull(i) }
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text("SBL", color = Sable.TextMuted, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    cells.chunked(4).forEach { group ->
      Text("–", color = Sable.TextMuted, fontSize = 26.sp, modifier = Modifier.padding(horizontal = 6.dp))
      group.forEach { ch ->
        Text(
          ch?.toString() ?: "_",
          color = if (ch == null) Sable.Line else Sable.Accent,
          fontSize = 26.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = FontFamily.Monospace,
          modifier = Modifier.width(20.dp),
        )
      }
    }
  }
  Text("Type the 12 characters after SBL from your purchase email.", color = Sable.TextMuted, fontSize = 13.sp)

  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // KEY_ROWS holds 30 characters, so the keyboard has three rows of ten; the set leaves out 0,
    // 1, I, L, O and U.
    KEY_ROWS.forEachIndexed { rowIndex, row ->
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each cap appends its character only while fewer than 12 are typed. remember(c) keeps the
        // click lambda stable per character. Only the first cap of the first row takes the focus
        // requester.
        row.forEachIndexed { index, c ->
          KeyCap(
            label = c.toString(),
            onClick = remember(c) { { if (chars.value.length < 12) chars.value += c } },
            modifier = if (rowIndex == 0 && index == 0) Modifier.focusRequester(focus) else Modifier,
          )
        }
      }
    }
    Spacer(Modifier.height(4.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      // dropLast on an empty string returns an empty string, so Delete with nothing typed does
      // nothing.
      SableButton("⌫  Delete", { chars.value = chars.value.dropLast(1) })
      SableButton("Clear", { chars.value = "" })
      // The label counts what is missing: 9 typed shows "Activate (3 more)". The press is dropped
      // while busy; otherwise the current string, of any length, is passed on.
      SableButton(
        if (entered.length == 12) { "Activate" } else { "Activate (${12 - entered.length} more)" },
        onClick = { if (!busy) onChange(chars.value) },
        primary = true,
      )
      SableButton("Cancel", onCancel)
    }
  }
}

/**
 * A square keyboard cap that fills with the accent gradient while focused.
 */
@Composable
fun KeyCap(label: String, onClick: () -> Unit, modifier: Modifier) {
  // The same interaction source is passed to clickable, so remote focus on the cap drives these
  // colours. indication is null, so the gradient is the only focus marker.
  val src = remember { MutableInteractionSource() }
  val focused by src.collectIsFocusedAsState()
  val shape = RoundedCornerShape(10.dp)
  Box(
    contentAlignment = Alignment.Center,
    modifier = modifier
      .size(44.dp)
      .clip(shape)
      .background(
        if (focused) Sable.AccentGradient else SolidColor(Sable.Surface),
      )
      .border(1.dp, if (focused) Color.Transparent else Sable.Line, shape)
      .clickable(
        interactionSource = src,
        indication = null,
        onClick = onClick,
      ),
  ) {
    Text(
      label,
      color = if (focused) Sable.OnAccent else Sable.TextPrimary,
      fontSize = 18.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = FontFamily.Monospace,
    )
  }
}

/**
 * One perk line: a small gradient dot followed by the text.
 */
@Composable
fun Perk(text: String) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    Box(
      modifier = Modifier
        .size(8.dp)
        .clip(CircleShape)
        .background(Sable.AccentGradient),
    )
    Text(text, color = Sable.TextSecondary, fontSize = 16.sp)
  }
}

/**
 * Paragraph text; muted selects the dimmer colour for secondary notes.
 */
@Composable
fun Body(text: String, muted: Boolean = false) {
  Text(text, color = if (muted) Sable.TextMuted else Sable.TextSecondary, fontSize = 15.sp, lineHeight = 22.sp)
}

/**
 * Returns an empty string when there is no end time. A time already past is clamped to zero,
 * giving "0 hours left".
 */
fun timeLeft(endsAt: Long?): String {
  if (endsAt == null) return ""
  val ms = (endsAt - System.currentTimeMillis()).coerceAtLeast(0)
  // Both counts round up, so a partial day or hour counts as a whole one.
  val days = ((ms + 86_399_999L) / 86_400_000L).toInt()
  val hours = ((ms + 3_599_999L) / 3_600_000L).toInt()
  // Under one day the rounded-up hours are shown: 90 minutes gives "2 hours left". From one day
  // on, days are shown: 36 hours gives "2 days left".
  return if (ms < 86_400_000L) "$hours hour${if (hours == 1) "" else "s"} left" else "$days days left"
}

/**
 * Draws [text] as a QR code without a quiet zone; draws nothing if it can't be encoded.
 */
@Composable
fun QrCode(text: String, modifier: Modifier) {
  // Width and height 0 let the writer pick its smallest size, one module per matrix cell. MARGIN 0
  // drops the quiet zone, and the white padded Box around the code supplies that border. Encoding
  // runs again only when text changes, and a failure returns before anything is drawn.
  val matrix = remember(text) {
    runCatching {
      QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    }.getOrNull()
  } ?: return
  Canvas(modifier = modifier) {
    // Cell size comes from the width alone, which assumes a square canvas. For example, a
    // 25-module matrix on 192 pixels gives 7.68-pixel cells.
    val cell = size.width / matrix.width
    for (y in 0 until matrix.height) {
      for (x in 0 until matrix.width) {
        if (matrix.get(x, y)) {
          drawRect(Color.Black, topLeft = Offset(x * cell, y * cell), size = Size(cell, cell))
        }
      }
    }
  }
}

// Characters of the on-screen keyboard, ten per row.
val KEY_ROWS = "23456789ABCDEFGHJKMNPQRSTVWXYZ".chunked(10)
