/*
 * Two blocking helpers built on HttpURLConnection: a GET that reads the JSON body and takes its
 * d_mid field, and a POST that sends a JSON object to TealiumConst.TEALIUM_POST_URL. Both catch
 * every exception and only log it, so callers never see an error. Because they do network I/O on
 * the calling thread, Android requires them to run off the main thread.
 */
package com.ixvoza.idsdk.id.network

import com.ixvoza.idsdk.id.tealium.TealiumConst
import com.ixvoza.idsdk.utils.Printer
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class HttpApi {
  companion object {
    private const val TAG = "HttpApi"

    /* Get request to get Adobe Id from entered orgId
     *  The d_mid of the response is taken up as the Adobe Id
     * */
    fun generateAdobeId(orgId: String,printer: Printer):String{
        // Returned unchanged when d_mid is absent or any step throws, so callers get an empty id
        // instead of an exception.
        var adobeId = ""
      //    generate new adobe id
        try {
          val url = URL("https://dpm.demdex.net/id?d_orgid=$orgId&d_ver=2")
          printer.i("OrgIdPassed: $orgId")
          val urlConnection = url.openConnection() as HttpURLConnection
          urlConnection.requestMethod = "GET"
          // Reading responseCode sends the request. On a status such as 404, inputStream throws an
          // IOException that the catch below handles.
          printer.i("AdobeId resCode: ${urlConnection.responseCode}")
          val result = StringBuilder()
          val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
          var line: String?
          while (br.readLine().also { line = it } != null) {
            result.append(line)
          }
          br.close()
          // A body that is not JSON throws JSONException, which is caught below.
          val resultJSON = JSONObject(result.toString())
          if (resultJSON.has("d_mid")) {
            adobeId = resultJSON.getString("d_mid")
          }
          printer.i("AdobeId response: $result")
          printer.i("AdobeId d_mid: $adobeId")
        } catch (e: Exception) {
          printer.w(TAG, "Exception : ${e.message}")
          e.printStackTrace()
        }
        return adobeId
      }

    /**
     * Only the status code is read and logged; the response body is never consumed, and failures
     * are not reported to the caller.
     */
    fun sendTealiumEvents(data: JSONObject,printer: Printer) {
      try {
        val url = URL(TealiumConst.TEALIUM_POST_URL)
        val urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.requestMethod = TealiumConst.HTTP_POST
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.doOutput = true
        val writer = OutputStreamWriter(urlConnection.outputStream)
        writer.write(data.toString())
        writer.flush()
        writer.close()
        // Reading responseCode waits for the server's reply to the written body.
        printer.i(TAG, "Tealium POST api response: ${urlConnection.responseCode}")
      } catch (e: Exception) {
        printer.w(TAG, "Exception : ${e.message}")
        e.printStackTrace()
      }
    }
  }

}
