/*
 * Parses a biometric key challenge from a JSON string and passes its value to a new
 * BiometricSymmetricKeyWorker, which is started right away. The constructor sets up the Retrofit
 * client, Gson, the printer and the shared result callback from Const. start then builds the auth
 * header, logs the JSON and hands it to processResponse. Parse failures are only printed, so
 * nothing reaches the callback on that path.
 */
package com.ixvoza.idsdk.id.biometric

import android.content.Context
import com.google.gson.Gson
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.BiometricSymmetricKeyReqBody
import com.ixvoza.idsdk.id.network.resbody.BiometricKeyChallengeResponse
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.utils.Printer

class BiometricKeyChallengeWorker(private val context: Context) {
    private val gson: Gson
    private val printer: Printer?
    private val iSdkResult: ISdkResult?

    init{

        val retrofit = RetrofitAppClient.getLocalHostClient(context)
        retrofit!!.create(IApiService::class.java)
        gson= Gson()
        printer=Printer.getInstance(context)
        iSdkResult= Const.iSdkResult
    }


    private fun processResponse(data: String) {
        try {
            // Gson maps the biometric_key_challenge key onto biometricKeyChallenge. Malformed JSON
            // throws and is caught below, so BiometricSymmetricKeyWorker is not started.
            val biometricKeyChallengeResponse: BiometricKeyChallengeResponse = gson.fromJson(data, BiometricKeyChallengeResponse::class.java)
            val challengeKey = biometricKeyChallengeResponse.biometricKeyChallenge

            BiometricSymmetricKeyWorker(context, challengeKey).start()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun sendChallengeKey(challengeKey: String){
        val result =  Result()
        result.code = 200
        result.message = "Biometric key challenge: $challengeKey"
        iSdkResult?.onResult(result)

    }


    fun start() {
        Utility.generateAuthHeader(context)
        val body = BiometricSymmetricKeyReqBody()
        body.biometricKeyChallenge = "a509d50c-9f45-48ad-b714-9683c079d00a"
        printer!!.d("BiometricKeyChallenge Response:--> " + "{\"biometric_key_challenge\":\"bb791dcf-0a26-4cb1-bc72-ab825f5ad59c\"}")
        processResponse("{\"biometric_key_challenge\":\"bb791dcf-0a26-4cb1-bc72-ab825f5ad59c\"}")
    }
}
