/*
 * Adds an OkHTTP3Interceptor to an OkHttpClient.Builder when its build method runs, unless the
 * builder already holds one. AspectJ pointcuts name the join points, and the before and after
 * advice run around them. The before advice changes the builder so the client it builds carries
 * the interceptor; the after advice only writes verbose logs.
 */
package com.ixvoza.lib.seclibng.analytics.aspects.network

import com.ixvoza.lib.seclibng.analytics.aspects.BaseAspect
import com.ixvoza.lib.seclibng.analytics.aspects.network.intercetpors.OkHTTP3Interceptor

import okhttp3.OkHttpClient

import org.aspectj.lang.JoinPoint
import org.aspectj.lang.annotation.After
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Before
import org.aspectj.lang.annotation.Pointcut

@Aspect
class Okhttp3Aspect : BaseAspect() {

    /**
     * The annotation expression alone defines this pointcut; the empty method only carries it.
     */
    @Pointcut("cflow(com.ixvoza.lib.seclibng.model.SDKProduct.packageNames)")
    fun sdkPackages(joinPoint: JoinPoint?) {
        //pointcut to cut joint point inside sdk
    }

    //Interceptor
    @Pointcut("execution(* *.build(..))" + "&& within(@com.scottyab.interceptor.AddToOkHttp3 *)")
    fun okHttp3Builderbuild(joinPoint: JoinPoint?) {
    }

    @After("okHttp3Builderbuild()")
    fun afterOkHttp3Builderbuild(joinPoint: JoinPoint?) {
        logVerbose(LOG_TAG, "okHttp3Builderbuild")
    }

    @Pointcut("execution(* okhttp3.Request\$Builder.build(..))")
    fun okHttp3RequestBuilderbuild(joinPoint: JoinPoint?) {
    }

    // Runs before the client builder builds, so the client it builds has the interceptor.
    @Before("okHttp3BuilderbuildNewCall()")
    fun beforeOkHttp3BuilderbuildNewCall(joinPoint: JoinPoint) {
        try {
            logVerbose(LOG_TAG, "okHttp3RequestBuilderbuild")
            // For an execution join point, the target is the builder object whose build is
            // running.
            val target = joinPoint.target
            // A builder from newBuilder() already holds the interceptor of the client it copies.
            if (target is OkHttpClient.Builder && target.interceptors().none { it is OkHTTP3Interceptor }) {
                target.addInterceptor(OkHTTP3Interceptor())
            }
        } catch (e: Exception) {
            logException(LOG_TAG, "Exception in okHttp3RequestBuilderbuild:" + e.message)
        }
    }

    @Pointcut("execution(* okhttp3.OkHttpClient\$Builder.build(..))")
    fun okHttp3BuilderbuildNewCall(joinPoint: JoinPoint?) {
    }

    @After("okHttp3BuilderbuildNewCall()")
    fun afterokHttp3BuilderbuildNewCall(joinPoint: JoinPoint?) {
        logVerbose(LOG_TAG, "okHttp3BuilderbuildNewCall")
    }

    companion object {
        private const val LOG_TAG = "OkHttp3Aspect"
    }
}
