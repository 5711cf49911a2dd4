/*
 * Gson model pairing a domain name with an array of hash strings.
 */
package com.ixvoza.idsdk.id.network.resbody

import com.google.gson.annotations.SerializedName

class Certificates(
        @SerializedName("domain")
         var domain: String,
        @SerializedName("hash")
         var hash : Array<String>
)
