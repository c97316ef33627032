package com.telvevio.tv.update

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Lends the downloaded update file, and nothing else, to the system installer
 * (authority "<package>.update", read access granted per intent).
 */
class UpdateFileProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Every uri and mode opens the same cached file, read-only; the uri path is never consulted.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, PATH), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    /**
     * Query, insert, update and delete do nothing; the provider only serves the one file.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    internal companion object {
        const val PATH = "update/sable-update.apk"

        /** Before Android 7 the installer reads the file itself, so it is made world-readable. */
        fun uriFor(ctx: Context, file: File): Uri =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // The file and its folder are opened to all apps so the installer can reach them
                // by path.
                file.setReadable(true, false)
                file.parentFile?.setExecutable(true, false)
                Uri.fromFile(file)
            } else {
                // Only the file name goes in the path; openFile ignores it and serves PATH.
                Uri.parse("content://${ctx.packageName}.update/${file.name}")
            }
    }
}
