package com.ixvoza.lib.seclibng

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

internal class SecLibProvider : ContentProvider() {

    /**
     * This runs at app start, before Application.onCreate. A later manual setup with the same
     * trace source therefore throws.
     */
    override fun onCreate(): Boolean {
        val providerContext = context?.applicationContext
        if (providerContext is Application) {
            try {
                SecLib.setup(providerContext)
            } catch (e: IllegalStateException) {
                Log.e("SecLib:", e.message ?: e.toString())
            }
        }
        return false
    }

    /**
     * All data operations do nothing. The provider only triggers initialization.
     */
    override fun query(uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }
}
