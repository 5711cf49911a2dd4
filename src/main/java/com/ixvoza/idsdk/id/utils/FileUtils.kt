/*
 * Loads the translation JSON for a country and turns it into a key/value map. The text comes from
 * a downloaded file in external storage when one exists, otherwise from a bundled asset for that
 * country, and finally from the English default asset. Both public map builders parse the text
 * with JSONObject and convert it with JsonUtils.jsonToMap. Every failure is logged through Printer
 * rather than thrown. Unreadable or unparsable text leaves the caller with an empty map.
 */
package com.ixvoza.idsdk.id.utils

import android.content.Context
import android.util.Log
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.utils.translator.JsonUtils
import com.ixvoza.idsdk.utils.Printer
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Util class for File related functions
 */
object FileUtils {
    private val TAG = "IDSdk : " + FileUtils::class.java.simpleName

    private val EXCEPTION_IOEXCEPTION = "Exception IOException: "
    private val JSON_FILE_TYPE = ".json"

    /**
     * Asset opened when no country-specific asset exists.
     */
    private val EN_PATH = "transifex/idapp_transifex_default_EN.json"

    /**
     * Prefers the app's external cache dir. If that is null, it uses the first external files dir,
     * which is not a cache dir. It can still return null.
     */
    fun getExternalCacheDirectory(context: Context): File? {
        var externalCacheDir: File? = context.externalCacheDir
        if (externalCacheDir == null) {
            Log.w(TAG, "externalCacheDir is null from getExternalCacheDir()")
            val dirs = context.getExternalFilesDirs(null)
            // getExternalFilesDirs can hold null entries for storage that is not currently
            // available, so the first slot is checked before use.
            if (dirs != null && dirs[0] != null) {
                externalCacheDir = File(dirs[0]!!.absolutePath)
                Log.d(TAG, "getExternalFilesDirs() : $externalCacheDir")
            }
        }
        return externalCacheDir
    }

    /**
     * Returns an empty map when the file cannot be read or its text is not valid JSON.
     */
    fun getDownloadedTransifexMap(context: Context, country: String): Map<String, Any> {
        val printer = Printer.getInstance(context)
        var localTransifexMap: Map<String, Any> = HashMap()
        try {
            // A null result becomes empty text, which fails to parse, so the empty map above is
            // returned.
            val jsonObject = JSONObject(loadTransifexFromDownloadedFile(context, country).orEmpty())
            localTransifexMap = JsonUtils.jsonToMap(context, jsonObject)
        } catch (e: JSONException) {
            printer!!.e("Exception getDownloadedTransifexMap: " + Log.getStackTraceString(e))
        }
        return localTransifexMap
    }

    /**
     * Returns an empty map when the asset cannot be read or its text cannot be parsed as JSON.
     */
    fun getLocalTransifexMap(context: Context, countryCode: String?): Map<String, Any> {
        val printer = Printer.getInstance(context)
        var localTransifexMap: Map<String, Any> = HashMap()
        printer!!.d(TAG, "Fetching local transifex")
        try {
            val jsonObject = JSONObject(loadTransifexFromAssets(context, countryCode).orEmpty())
            localTransifexMap = JsonUtils.jsonToMap(context, jsonObject)
        } catch (aje: JSONException) {
            printer.e("Exception JSONException: " + Log.getStackTraceString(aje))
            printer.e(TAG, aje.message)
        }
        return localTransifexMap
    }

    private fun loadTransifexFromAssets(context: Context, countryCode: String?): String? {
        val defaultPath = EN_PATH
        // Asset names are upper-cased with the default locale. For example, "de" gives
        // "transifex/transifex_DE.json". A null countryCode throws at the !!.
        val fileName = "transifex/transifex_" + countryCode!!.toUpperCase(Locale.getDefault()) + JSON_FILE_TYPE
        return getDataFromAssetFiles(context, fileName, defaultPath)
    }

    private fun loadTransifexFromDownloadedFile(context: Context, countryCode: String): String? {
        var `is`: InputStream? = null
        val printer = Printer.getInstance(context)
        val externalFilesDir = getExternalCacheDirectory(context)
        try {
            if (externalFilesDir != null && externalFilesDir.absolutePath != null) {
                // The country code is used as given here, not upper-cased. The path is
                // <dir>/<TRANSIFEX_FOLDER_NAME>/<countryCode>/<TRANSIFEX_FILE_NAME>.
                val transifexFilePath = File(externalFilesDir.absolutePath + "/" + Const.TRANSIFEX_FOLDER_NAME + "/" + countryCode + "/" + Const.TRANSIFEX_FILE_NAME)
                if (transifexFilePath.exists()) {
                    printer!!.d(TAG, "Transifex file present.")
                    try {
                        `is` = FileInputStream(transifexFilePath)
                    } catch (e: FileNotFoundException) {
                        printer.e("Exception FileNotFoundException: " + Log.getStackTraceString(e))
                        printer.e(TAG, "FileNotFoundException. Load default!")
                        // Any failure to open the downloaded file falls back to the bundled assets
                        // for the same country.
                        return loadTransifexFromAssets(context, countryCode)
                    } catch (e: Exception) {
                        printer.e("Exception: " + Log.getStackTraceString(e))
                        printer.e(TAG, "FileNotFoundException. Load default!")
                        return loadTransifexFromAssets(context, countryCode)
                    }

                } else {
                    printer!!.e(TAG, "transifexFilePath not present!")
                    return loadTransifexFromAssets(context, countryCode)
                }
            } else {
                printer!!.e(TAG, "externalCacheDir is null!")
                return loadTransifexFromAssets(context, countryCode)
            }
            // An IOException while reading is caught below and yields null, with no fallback to
            // the assets.
            return getJsonFromStream(printer, `is`!!)
        } catch (e: IOException) {
            printer!!.e(EXCEPTION_IOEXCEPTION + Log.getStackTraceString(e))
            return null
        } finally {
            if (`is` != null) {
                try {
                    `is`.close()
                } catch (e: IOException) {
                    printer!!.e("Exception: IO : " + Log.getStackTraceString(e))
                }

            }
        }
    }

    private fun getDataFromAssetFiles(context: Context, fileName: String, defaultFile: String): String? {
        var `is`: InputStream? = null
        val printer = Printer.getInstance(context)
        printer!!.d("get data from assestfile : $fileName")
        printer.d("get data from defaultFile : $defaultFile")
        try {
            try {
                // When the country asset does not exist, the English default is opened instead. If
                // that also fails, the IOException is caught below and null is returned.
                `is` = context.assets.open(fileName)
            } catch (e: FileNotFoundException) {
                `is` = context.assets.open(defaultFile)
                printer.e(EXCEPTION_IOEXCEPTION + Log.getStackTraceString(e))
            }

            return getJsonFromStream(printer, `is`!!)
        } catch (exception: IOException) {
            printer.e(EXCEPTION_IOEXCEPTION + Log.getStackTraceString(exception))
            return null
        } finally {
            if (`is` != null) {
                try {
                    `is`.close()
                } catch (ioException: IOException) {
                    printer.e("Exception:IO:  " + Log.getStackTraceString(ioException))
                }

            }
        }
    }

    @Throws(IOException::class)
    private fun getJsonFromStream(printer: Printer, `is`: InputStream): String {
        // The buffer is sized from available() and filled with a single read call. For example,
        // 1200 available bytes give a 1200-byte buffer. The read count is only logged, and the
        // bytes are decoded as UTF-8.
        val size = `is`.available()
        val buffer = ByteArray(size)
        val len = `is`.read(buffer)
        printer.d(len)
        `is`.close()
        return String(buffer, StandardCharsets.UTF_8)
    }
}
