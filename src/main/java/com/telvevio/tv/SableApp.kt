/*
 * Sets up process-wide state when the app starts. It supplies Coil's singleton image loader and
 * installs a crash handler that saves a short stack trace to private preferences, then passes the
 * error to the earlier handler. It fills the shared appContext and dir values. On Android below
 * 7.1.1 it swaps the default HttpsURLConnection socket factory for one that trusts the system
 * roots plus a bundled root certificate.
 */
package com.telvevio.tv

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.crossfade
import com.telvevio.tv.data.appContext
import com.telvevio.tv.data.dir
import com.telvevio.tv.diagnostics.CrashReporter
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class SableApp : Application(), SingletonImageLoader.Factory {
    // Artwork fades in over 200 ms.
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .crossfade(200)
            .build()

    override fun onCreate() {
        super.onCreate()
        // Persist the last crash, then hand it on to the previous handler.
        val prefs = getSharedPreferences("sable_crash", MODE_PRIVATE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // commit writes synchronously, so the record is stored before the process dies; only the
        // first eight stack frames are kept.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            prefs.edit()
                .putString(
                    "last",
                    "${error::class.java.name}: ${error.message}\n" + error.stackTrace
                        .take(8).joinToString("\n") { "\tat $it" },
                )
                .commit()
            // Passing the error on keeps the earlier handler's behaviour; without this call the
            // crash would stop at this handler.
            previous?.uncaughtException(thread, error)
        }
        CrashReporter.install(this)
        appContext = applicationContext
        // mkdirs creates the library folder on first start and does nothing once it exists.
        dir = File(filesDir, "library").also { it.mkdirs() }

        // Android before 7.1.1 doesn't ship Let's Encrypt's ISRG Root X1, so add it next to the
        // system roots in the default HttpsURLConnection socket factory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // Any exception in this block is logged, and the default socket factory stays as it
            // was.
            runCatching {
                val certFactory = CertificateFactory.getInstance("X.509")
                val rootLE = resources.openRawResource(R.raw.isrg_root_x1).use {
                    certFactory.generateCertificate(it) as X509Certificate
                }
                val trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null keystore makes the factory use the platform's installed roots.
                trustManagerFactory.init(null as KeyStore?)
                val defaultTrustManager = trustManagerFactory.trustManagers
                    .filterIsInstance<X509TrustManager>().first()

                val ks = KeyStore.getInstance(KeyStore.getDefaultType())
                ks.load(null, null)
                // System issuers are copied under the aliases sys0, sys1 and so on; without them
                // only the bundled root would be trusted.
                defaultTrustManager.acceptedIssuers.forEachIndexed { i, cert ->
                    ks.setCertificateEntry("sys$i", cert)
                }
                ks.setCertificateEntry("isrg_root_x1", rootLE)
                val finalTMs = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(ks) }
                val sc = javax.net.ssl.SSLContext.getInstance("TLS")
                sc.init(null, finalTMs.trustManagers, null)
                
                // This only affects HttpsURLConnection instances that use the default factory.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
            }.onFailure { Log.w("TelveVio", "Couldn't add Let's Encrypt root", it) }
        }
    }
}
