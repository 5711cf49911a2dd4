/*
 * Tracks the latest Volley outcome in two fields shared by all requests. Before a Request subclass
 * parses a NetworkResponse, the aspect stores that response and clears the error. Before an
 * ErrorListener handles a VolleyError, it stores the error and clears the response. The last
 * advice to run wins. After Volley.newRequestQueue calls, it also registers a RequestQueue event
 * listener, and helpers turn method codes and 2xx status codes into text.
 */
package com.ixvoza.lib.seclibng.analytics.aspects.network

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.ixvoza.lib.seclibng.analytics.aspects.BaseAspect
import com.ixvoza.lib.seclibng.utilities.helpers.DateHelper

import org.aspectj.lang.JoinPoint
import org.aspectj.lang.annotation.After
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Before
import org.aspectj.lang.annotation.Pointcut

@Aspect
class VolleyAspect : BaseAspect() {
    /**
     * Each advice first clears its own field and clears the other only when its argument has the
     * expected type, so the two fields are never both non-null.
     */
    private var networkResponse: NetworkResponse? = null
    private var volleyError: VolleyError? = null

    /**
     * Request+ also matches subclasses, and running before the call stores the response even if
     * parsing then throws.
     */
    @Before("execution(* com.android.volley.Request+.parseNetworkResponse(..))")
    fun logParseNetworkResponse(joinPoint: JoinPoint) {
        try {
            logVerbose(LOG_TAG, "parseNetworkResponse:")
            val args = joinPoint.args
            networkResponse = null
            if (args != null && args.isNotEmpty() && args[0] is NetworkResponse) {
                volleyError = null
                networkResponse = args[0] as NetworkResponse
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A first argument that is not a VolleyError leaves volleyError null and networkResponse
     * unchanged.
     */
    @Before("execution(* com.android.volley.Response\$ErrorListener+.onErrorResponse(..))")
    fun logOnErrorResponse(joinPoint: JoinPoint) {
        try {
            logException(LOG_TAG, "onErrorResponse:")
            val args = joinPoint.args
            volleyError = null
            if (args != null && args.isNotEmpty() && args[0] is VolleyError) {
                networkResponse = null
                volleyError = args[0] as VolleyError
            }
        } catch (e: Exception) {
            logException(LOG_TAG, "Exception in onErrorResponse: " + e.message)
        }
    }

    /**
     * A call pointcut matches call sites in woven code, so calls made elsewhere are not seen.
     */
    @Pointcut("call(* com.android.volley.toolbox.Volley.newRequestQueue(..))")
    fun volleyRequestQueue(joinPoint: JoinPoint?) {
    }

    @After("volleyRequestQueue()")
    fun afterVolleyRequestQueue(joinPoint: JoinPoint) {
        try {
            val connection = joinPoint.target
            if (connection is RequestQueue) {
                // add listener to intercept request event
                connection.addRequestEventListener(object : RequestQueue.RequestEventListener {
                    override fun onRequestEvent(request: Request<*>?, event: Int) {
                    }
                })
            }
        } catch (e: Exception) {
            logException(LOG_TAG, "Exception in afterVolleyRequestQueue: " + e.message)
        }
    }

    private fun logEvent(request: Request<*>?) {
        try {
            throw java.lang.NullPointerException()
        } catch (e: java.lang.Exception) {
            try {
                DateHelper.getDateString()
                throw java.lang.NullPointerException()
            } catch (e1: java.lang.Exception) {
                logException(LOG_TAG, "Exception in logEvent: " + e1.message)
            }
        }
    }

    // Maps a Volley request method code to its HTTP verb
    private fun getRequestMethod(code: Int): String {
        when (code) {
            Request.Method.GET -> return "GET"
            Request.Method.POST -> return "POST"
            Request.Method.PUT -> return "PUT"
            Request.Method.DELETE -> return "DELETE"
            Request.Method.HEAD -> return "HEAD"
            Request.Method.OPTIONS -> return "OPTIONS"
            Request.Method.TRACE -> return "TRACE"
            Request.Method.PATCH -> return "PATCH"
        }
        // A code not listed above, such as Request.Method.DEPRECATED_GET_OR_POST, falls through to
        // NA.
        return "NA"
    }

    // Reason phrase for 2xx status codes, null for anything else
    private fun getStatusMessage(statusCode: Int): String? {
        return when (statusCode) {
            200 -> "OK"
            201 -> "Created"
            202 -> "Accepted"
            203 -> "Non-Authoritative Information"
            204 -> "No Content"
            205 -> "Reset Content"
            206 -> "Partial Content"
            207 -> "Multi-Status"
            208 -> "Already Reported"
            226 -> "IM Used"
            else -> null
        }
    }

    private fun VolleyError.getVolleyError(): String? {
        return null
    }

    companion object {
        private const val LOG_TAG = "VolleyAspect"
    }
}
