/*
 * Builds an OkHttp CertificatePinner from pins saved in shared preferences, or, when none are
 * saved, from the built-in pin set matching the saved environment URL. Each call returns a new
 * pinner.
 */
package com.ixvoza.idsdk.id.constants

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.ixvoza.idsdk.id.network.resbody.Certificates
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import okhttp3.CertificatePinner

class CertfPinner private constructor() {

    companion object {
        fun provideCertificatePinner(context: Context?): CertificatePinner {
            val builder = CertificatePinner.Builder()
            // A null context or a null preference instance throws NullPointerException here
            // instead of producing an empty pinner.
            val preferenceInstance = AppSharedPreference.getInstance(context!!)
            val gson = Gson()
            val certJsonStr = preferenceInstance!!.certificateJsonStr

            if(TextUtils.isEmpty(certJsonStr)) {
                // No stored pins: fall back to the built-in pins of the configured environment
                var certificates: Certificates? = null
                // Environment matching ignores case; an unrecognised URL leaves certificates null,
                // so the built pinner has no pins.
                if (preferenceInstance.environmentUrl.equals(Environments.ENV_STAGING, true))
                    certificates = Environments.SDK_CERTIFICATE_STAGING
                else if (preferenceInstance.environmentUrl.equals(Environments.ENV_STAGINGREF, true))
                    certificates = Environments.SDK_CERTIFICATE_STAGINGREF
                else if (preferenceInstance.environmentUrl.equals(Environments.ENV_PROD, true))
                    certificates = Environments.SDK_CERTIFICATE_PROD

                certificates?.let {
                    builder.add(it.domain, *it.hash)
                }
            }else {
                // The saved JSON must be an array of Certificates entries; malformed JSON makes
                // Gson throw, while a JSON null adds no pins.
                val certArray = gson.fromJson(certJsonStr, Array<Certificates>::class.java)
                certArray?.let {
                    for (certificate in it) {
                        builder.add(certificate.domain, *certificate.hash)
                    }
                }
            }

            return builder.build()
        }
    }


}
