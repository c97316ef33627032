/*
 * Tracks whether this device has Premium by exchanging JSON with a license server, storing the
 * server's signed verdicts in SharedPreferences and turning them into a PremiumState flow. The
 * public suspend calls (refresh, activate, deactivate, startTrial) take one mutex and do their
 * network work on Dispatchers.IO through post. Any verdict that passes verify is saved, and
 * recompute then runs. compute is where the state is built: it re-verifies the stored payloads and
 * compares their expiry times with the highest clock value ever seen, so stored signed data, not
 * the last network result, decides the tier. Callers get one shared instance from get.
 */
package com.telvevio.tv.premium

import android.content.Context
import com.telvevio.tv.data.postJson
import com.telvevio.tv.BuildConfig
import com.telvevio.tv.data.string
import com.telvevio.tv.data.url
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID

/**
 * Talks to the license server for Premium.
 *
 *   - Verdicts come as {payload, signature} pairs and are verified against a
 *     public key baked into the app.
 *   - Every payload carries the device id it was issued for, so a copied
 *     record can't be used on another device.
 *   - Anything that can't be verified is treated as "no Premium".
 */
class LicenseManager(private val context: Context) {

    /**
     * Shared by every method: the stored license and trial records, the key, the clock high-water
     * mark, the pending notice, the cached info and the fallback id.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("sable_license", Context.MODE_PRIVATE)

    /** The server's public key (X.509 SPKI, base64). No secret here — it only verifies. */
    private val publicKey: PublicKey? = runCatching {
        // If decoding or parsing fails, publicKey is null, which makes configured false and makes
        // verify reject every payload.
        KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(LICENSE_PUBLIC_KEY, Base64.DEFAULT)))
    }.getOrNull()

    /** Premium is "on" only when the store URL is real and a key is baked in. */
    val configured: Boolean =
        publicKey != null && !LICENSE_API_URL.contains("YOUR-SITE")

    /** Stable, privacy-safe device id. Never the raw ANDROID_ID. */
    val deviceId: String = run {
        // A blank ANDROID_ID, or that one excluded value, falls back to a random UUID that is
        // saved on first use, so later runs reuse the same id.
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?: prefs.getString("fallback_id", null)
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("fallback_id", it).apply()
            }
        // SHA-256 of "sable:" plus the raw id gives 32 bytes, which is 64 hex characters, cut to
        // the first 40. verify accepts a payload only if its deviceId equals exactly this string.
        MessageDigest.getInstance("SHA-256")
            .digest("sable:$raw".toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(40)
    }

    /** A human-readable label for this device, sent along with activations and trials. */
    val deviceName: String = run {
        // The read is wrapped in runCatching, so a throw is treated the same as no name.
        val tv = runCatching {
            Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull()
        val model = Build.MODEL.orEmpty()
        val make = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.titlecase(Locale.getDefault()) }
        // Examples: name "Den" with model "Box 4" gives "Den · Box 4". With no name, manufacturer
        // "maker" and model "Maker Box 4" gives "Maker Box 4", and model "Box 4" gives "Maker Box
        // 4".
        val thing = when {
            !tv.isNullOrBlank() && tv != model -> "$tv · $model"
            model.startsWith(make, ignoreCase = true) -> model
            else -> "$make $model"
        }
        thing.take(60)
    }

    /**
     * The first state is built at once from what is already stored, so collectors see a cached
     * Premium or trial before any network call.
     */
    internal val _state = MutableStateFlow(compute(null))
    val state: StateFlow<PremiumState> = _state.asStateFlow()

    private val mutex = Mutex()
    /**
     * Kept only in memory, so it starts at 0 in each process and the first refresh is throttled
     * only by freshReplyInHand.
     */
    private var lastAttempt = 0L

    // ---- Public surface ---------------------------------------------------

    /** Re-run every check that is due (throttled). Safe to call freely. */
    suspend fun refresh(force: Boolean = false) {
        if (!configured) return
        mutex.withLock {
            val now = System.currentTimeMillis()
            val lastCheck = prefs.getLong(K_LAST_CHECK, 0L)
            // Negative when the clock is earlier than the stored check time, which falls outside
            // the 0-until range below.
            val sinceCheck = now - lastCheck

            // A recent check with a known trial answer is enough. Time moving
            // backwards here means the clock was turned back — check again.
            val freshReplyInHand = sinceCheck in 0 until 20 * HOUR &&
                _state.value.trialAvailable != null

            // Example: if the last attempt was 10 minutes ago, nothing runs. If it was 30 minutes
            // ago but the last good check was 5 hours ago and the trial answer is known, nothing
            // runs. If that check was 21 hours ago, the checks run.
            val due = force ||
                (now - lastAttempt >= 15 * MINUTE && !freshReplyInHand)
            if (!due) return@withLock
            // Set before the network calls, so a failed attempt still throttles the next 15
            // minutes.
            lastAttempt = now

            // The three calls run one after another, and each failure is caught on its own so one
            // failure doesn't skip the rest. Only fetchInfo decides whether K_LAST_CHECK moves.
            withContext(Dispatchers.IO) {
                // Only record the check time when the info fetch succeeded.
                val infoOk = runCatching { fetchInfo() }.isSuccess

                runCatching { checkLicense() }
                    .onFailure { Log.w(TAG, "License check failed", it) }
                runCatching { checkTrial(starting = false) }
                    .onFailure { Log.w(TAG, "Trial check failed", it) }
                if (infoOk) prefs.edit().putLong(K_LAST_CHECK, now).apply()
            }
            // Publishes whatever the checks stored; it runs even when all of them failed.
            recompute()
        }
    }

    /** Activate a paid key. Returns a message for the UI either way. */
    suspend fun activate(rawKey: String): LicenseResult {
        if (!configured) return LicenseResult.Error("Premium isn't set up in this build yet.")
        // A key that can't be normalized is rejected before any network call.
        val key = normalizeKey(rawKey)
            ?: return LicenseResult.Error("Keys look like SBL-XXXX-XXXX-XXXX (12 letters and numbers).")
        // Holding the mutex keeps this from writing the stored records at the same time as refresh
        // or the other calls.
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                try {
                    val body = JSONObject().put("key", key).put("deviceName", deviceName)
                    val resp = post("activate", body)
                    if (resp.optBoolean("ok")) {
                        // If ok comes back but the payload fails verify or its kind isn't license,
                        // nothing is stored and the user sees the verification message.
                        if (storeLicense(key, resp.getJSONObject("license"))) LicenseResult.Ok
                        else LicenseResult.Error("The server's reply couldn't be verified. Make sure this app is up to date.")
                    } else {
                        LicenseResult.Error(reasonText(resp))
                    }
                } catch (_: Throwable) {
                    // Any throwable, including a bad JSON reply or a missing license object, ends
                    // up as this connection message.
                    LicenseResult.Error("Couldn't reach the Premium server. Check your internet connection and try again.")
                }
            }.also { recompute() }
        }
    }

    /** Free this device's slot on the key, then drop Premium here. */
    suspend fun deactivate(): LicenseResult {
        // With no stored key this returns Ok at once, with no network call and no recompute.
        val key = prefs.getString(K_LICENSE_KEY, null) ?: return LicenseResult.Ok
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                try {
                    // The reply body is not read; any reply that post can parse as JSON counts as
                    // success.
                    post("deactivate", JSONObject().put("key", key))
                    LicenseResult.Ok
                } catch (_: Throwable) {
                    LicenseResult.Error("Couldn't reach the Premium server, so the slot wasn't freed. Try again when you're online.")
                }
            }.also {
                // The local record is wiped only on success, so when the server can't be reached
                // the device keeps Premium.
                if (it is LicenseResult.Ok) {
                    prefs.edit().remove(K_LICENSE_PAYLOAD).remove(K_LICENSE_SIG).remove(K_LICENSE_KEY).apply()
                }
                recompute()
            }
        }
    }

    /** Start the one-per-device free trial. */
    suspend fun startTrial(): LicenseResult {
        if (!configured) return LicenseResult.Error("Premium isn't set up in this build yet.")
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                try {
                    // Passing starting = true asks the server to begin a trial rather than only
                    // report on it.
                    if (checkTrial(starting = true)) LicenseResult.Ok
                    else LicenseResult.Error("The free trial isn't available on this device.")
                } catch (_: Throwable) {
                    LicenseResult.Error("Couldn't reach the Premium server. Check your internet connection and try again.")
                }
            }.also { recompute() }
        }
    }

    // ---- Verdicts ---------------------------------------------------------

    private fun checkLicense() {
        val key = prefs.getString(K_LICENSE_KEY, null) ?: return
        val resp = post("check", JSONObject().put("key", key))
        if (resp.optBoolean("ok")) {
            // The return value is ignored, so a reply that fails verification leaves the earlier
            // stored record in place.
            storeLicense(key, resp.getJSONObject("license"))
            return
        }
        // Things that should drop Premium. Other reasons leave it alone.
        val reason = resp.optString("reason")
        // Only these reasons wipe the license. Others, such as rate_limited, keep the stored
        // record, which stays valid until its own checkBy or expiresAt.
        if (reason in setOf("expired", "device_removed", "revoked", "invalid")) {
            prefs.edit()
                .remove(K_LICENSE_PAYLOAD).remove(K_LICENSE_SIG).remove(K_LICENSE_KEY)
                .apply()
            // The notice waits in prefs until compute reads it once and removes it.
            prefs.edit().putString(
                K_NOTICE,
                when (resp.optString("reason")) {
                    "device_removed" -> "Premium was removed from this device. " +
                        "Enter your key again to re-activate it."
                    "expired" -> "Your Premium key has expired."
                    else -> "Your Premium key is no longer active."
                },
            ).apply()
        }
    }

    /**
     * Returns true only when a verified trial was stored. The available flag is saved on every ok
     * reply, even one without a trial object.
     */
    private fun checkTrial(starting: Boolean): Boolean {
        val resp = post(
            "trial",
            JSONObject().put("start", starting).put("deviceName", deviceName),
        )
        if (!resp.optBoolean("ok")) return false
        prefs.edit().putBoolean(K_TRIAL_AVAILABLE, resp.optBoolean("available")).apply()
        val trial = resp.optJSONObject("trial") ?: return false
        // getString throws when a field is missing; the callers catch it.
        val payload = trial.getString("payload")
        val sig = trial.getString("sig")
        if (verify(payload, sig) != null) {
            prefs.edit()
                .putString(K_TRIAL_PAYLOAD, payload)
                .putString(K_TRIAL_SIG, sig)
                .apply()
            return true
        }
        return false
    }

    /**
     * The reply is parsed and written back out, so a body that isn't JSON throws and is not
     * cached, and refresh then leaves K_LAST_CHECK unchanged.
     */
    private fun fetchInfo() {
        val raw = getString("${baseUrl()}/api/info")
        prefs.edit().putString(K_INFO, JSONObject(raw).toString()).apply()
    }

    /** Verify a signed license payload and persist it if it's for this device. */
    private fun storeLicense(key: String, signed: JSONObject): Boolean {
        val payload = signed.getString("payload")
        val sig = signed.getString("sig")
        val payloadJson = verify(payload, sig) ?: return false
        // Without this kind check, a trial payload signed for this device could be stored as a
        // license.
        if (payloadJson.optString("kind") != "license") return false
        // Storing a license also clears any pending notice.
        prefs.edit()
            .putString(K_LICENSE_PAYLOAD, payload)
            .putString(K_LICENSE_SIG, sig)
            .putString(K_LICENSE_KEY, key)
            .remove(K_NOTICE)
            .apply()
        return true
    }

    /** Returns the inner JSON if the signature is genuine and device-bound. */
    private fun verify(payload: String, sig: String): JSONObject? {
        val pk = publicKey ?: return null
        return try {
            val v = Signature.getInstance("SHA256withECDSA")
            v.initVerify(pk)
            // The signature covers the exact payload string, which is why the payload is stored as
            // the received string rather than as re-serialized JSON.
            v.update(payload.toByteArray())
            if (!v.verify(Base64.decode(sig, Base64.DEFAULT))) return null
            val json = JSONObject(payload)
            // A payload minted for another device is as useless as a fake one.
            if (json.optString("deviceId") != deviceId) return null
            json
        } catch (_: Throwable) {
            null
        }
    }

    // ---- Wiring -----------------------------------------------------------

    private fun post(path: String, body: JSONObject): JSONObject {
        // This changes the caller's body object by adding deviceId and appVersion to it.
        body.put("deviceId", deviceId).put("appVersion", "0.1.3")
        val resp = JSONObject(postJson("${baseUrl()}/api/$path", body.toString()))
        // The issuedAt of a license or trial payload can push up the clock high-water mark that
        // compute compares expiry times against.
        resp.optJSONObject("license")?.let { noteServerTime(it) }
        resp.optJSONObject("trial")?.let { noteServerTime(it) }
        return resp
    }

    /** Record the server's issue time of a signed reply as the latest clock seen. */
    private fun noteServerTime(signed: JSONObject) {
        // A missing or unreadable payload gives 0, which never raises the mark.
        val issuedAt = runCatching {
            JSONObject(signed.optString("payload")).optLong("issuedAt")
        }.getOrDefault(0L)
        if (issuedAt > prefs.getLong(K_MAX_SEEN, 0L)) prefs.edit().putLong(K_MAX_SEEN, issuedAt).apply()
    }

    /**
     * Trailing slashes are removed so the "/api/..." paths don't end up with a double slash.
     */
    private fun baseUrl() = LICENSE_API_URL.trimEnd('/')

    /**
     * Falls back to these defaults when no info is cached or it fails to parse; a blank price also
     * falls back.
     */
    private fun readInfo(): PremiumInfo = runCatching {
        prefs.getString(K_INFO, null)?.let { raw ->
            val json = JSONObject(raw)
            PremiumInfo(
                price = json.optString("price").ifBlank { "$9.99" },
                buyUrl = json.optString("buyUrl"),
                supportEmail = json.optString("supportEmail"),
                trialsEnabled = json.optBoolean("trialsEnabled", true),
                trialDays = json.optInt("trialDays", 3),
            )
        }
    }.getOrNull() ?: PremiumInfo("$9.99", "", "", true, 3)

    private fun reasonText(resp: JSONObject): String {
        val support = readInfo().supportEmail.takeIf { it.isNotBlank() }
        val contact = support?.let { " Contact $it." } ?: ""
        return when (resp.optString("reason")) {
            "invalid" -> "That key wasn't recognised. Check it against your purchase email."
            "expired" -> "This key has expired."
            "revoked" -> "This key has been turned off.$contact"
            "rate_limited" -> "Too many tries. Wait a little while and try again."
            "device_limit" -> {
                // Example: maxDevices 2 with devices ["Den","Kitchen"] gives "...limit of 2
                // devices (Den, Kitchen). On one of those, go to Settings → Premium → Remove from
                // this device." followed by the email clause when a support address is known.
                val max = resp.optInt("maxDevices")
                val devs = resp.optJSONArray("devices")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                }.orEmpty()
                buildString {
                    append("This key is already on its limit of $max device${if (max == 1) "" else "s"}")
                    if (devs.isNotEmpty()) append(" (${devs.joinToString(", ")})")
                    append(". On one of those, go to Settings → Premium → Remove from this device")
                    append(support?.let { ", or email $it to free a slot." } ?: ".")
                }
            }
            else -> "Something went wrong. Try again in a moment."
        }
    }

    /**
     * Passes the current notice along, so a notice stays visible until clearNotice.
     */
    internal fun recompute() {
        _state.value = compute(_state.value.notice)
    }

    /**
     * Changes only the flow; compute has already removed the notice from prefs.
     */
    fun clearNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    /** Build the state strictly from signed material that verifies now. */
    private fun compute(keepNotice: String?): PremiumState {
        val now = System.currentTimeMillis()
        // Remember the furthest we've ever seen the clock, so winding the
        // device back can't resurrect an expired trial.
        val maxSeen = prefs.getLong(K_MAX_SEEN, 0L)
        // Written only when now is greater, so the mark never moves back.
        if (now > maxSeen) prefs.edit().putLong(K_MAX_SEEN, now).apply()
        // Example: maxSeen 1000000 and now 900000 (clock set back) gives high 1000000, so a trial
        // ending at 950000 counts as ended.
        val high = maxOf(now, maxSeen)

        val info = readInfo()
        val trialAvailable: Boolean? =
            if (prefs.contains(K_TRIAL_AVAILABLE)) prefs.getBoolean(K_TRIAL_AVAILABLE, false) else null
        // A kept notice wins; otherwise the stored one is read once and deleted.
        val notice = keepNotice ?: prefs.getString(K_NOTICE, null)?.also {
            prefs.edit().remove(K_NOTICE).apply()
        }

        // 1) Paid license.
        val licPayload = prefs.getString(K_LICENSE_PAYLOAD, null)
        val licSig = prefs.getString(K_LICENSE_SIG, null)
        if (licPayload != null && licSig != null) {
            verify(licPayload, licSig)?.let { json ->
                if (json.optString("kind") == "license") {
                    // A missing or zero expiresAt becomes null, meaning no expiry.
                    val expiresAt = json.optLong("expiresAt").takeIf { it > 0 }
                    val checkBy = json.optLong("checkBy")
                    // A missing checkBy reads as 0 and fails this test. Example: checkBy 5000,
                    // high 4000 and no expiresAt give Premium; at high 6000 the record falls
                    // through to the trial check, though it stays stored until checkLicense
                    // replaces it.
                    val stillValid = high <= checkBy && (expiresAt == null || high < expiresAt)
                    if (stillValid) {
                        return PremiumState(
                            tier = Tier.PREMIUM,
                            key = json.optString("key"),
                            keyExpiresAt = expiresAt,
                            info = info, trialAvailable = trialAvailable, notice = notice,
                        )
                    }
                }
            }
        }

        // 2) Free trial.
        val trPayload = prefs.getString(K_TRIAL_PAYLOAD, null)
        val trSig = prefs.getString(K_TRIAL_SIG, null)
        // The trial payload's kind is not checked; only the signature and device id are.
        val trial = if (trPayload != null && trSig != null) verify(trPayload, trSig) else null
        val endsAt = trial?.optLong("endsAt")
        if (endsAt != null && high < endsAt) {
            return PremiumState(
                tier = Tier.TRIAL,
                trialEndsAt = endsAt,
                trialAvailable = false,
                info = info, notice = notice,
            )
        }
        // A verified trial, even an ended one, means this device has used its trial.
        return PremiumState(
            tier = Tier.FREE,
            trialAvailable = if (trial != null) false else trialAvailable,
            info = info, notice = notice,
        )
    }

    /**
     * Example: "sbl-ab12 cd34-ef56" becomes "SBLAB12CD34EF56" (15 characters starting with SBL),
     * whose body "AB12CD34EF56" is returned as "SBL-AB12-CD34-EF56". Exactly 12 characters are
     * used as they stand.
     */
    private fun normalizeKey(raw: String): String? {
        val chars = raw.uppercase(Locale.US).filter { it.isLetterOrDigit() }
        val body = if (chars.length == 15 && chars.startsWith("SBL")) chars.drop(3) else chars
        if (body.length != 12) return null
        return "SBL-${body.substring(0, 4)}-${body.substring(4, 8)}-${body.substring(8)}"
    }

    companion object {
        private const val TAG = "SableLicense"
        private const val MINUTE = 60L * 1000L
        private const val HOUR = 60L * 60L * 1000L

        private const val LICENSE_API_URL = BuildConfig.LICENSE_API_URL
        private const val LICENSE_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEpkJRRLIZ4cGMwcVk2MNnxFRPYc0uC96TOD6OnR9IDuJXCHmtaPifodgagezLAR6b2duM4B+sIGxOvyMXOIJHQQ=="

        // Prefs keys.
        private const val K_LICENSE_PAYLOAD = "lic_payload"
        private const val K_LICENSE_SIG = "lic_sig"
        private const val K_LICENSE_KEY = "key"
        private const val K_TRIAL_PAYLOAD = "trial_payload"
        private const val K_TRIAL_SIG = "trial_sig"
        private const val K_TRIAL_AVAILABLE = "trial_available"
        private const val K_MAX_SEEN = "max_seen"
        private const val K_NOTICE = "notice"
        private const val K_LAST_CHECK = "last_check"
        private const val K_INFO = "info"

        @Volatile private var instance: LicenseManager? = null

        /**
         * Double-checked locking on the companion stores the application context, so an Activity
         * passed in isn't kept alive.
         */
        fun get(context: Context): LicenseManager =
            instance ?: synchronized(this) {
                instance ?: LicenseManager(context.applicationContext).also { instance = it }
            }
    }
}

/**
 * Used only by fetchInfo; anything it throws reaches the runCatching in refresh.
 */
private fun getString(u: String): String = url(u).string()
