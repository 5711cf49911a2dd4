/*
 * Retrofit interface declaring the SDK's HTTP endpoints. Each method only builds a Call, which
 * sends nothing until the caller runs execute() or enqueue(). The {sdkId} segment is filled from
 * the @Path argument, and header strings go out exactly as passed, with no prefix added. Most
 * responses parse into JwtResponse.
 */
package com.ixvoza.idsdk.id.network;

import com.ixvoza.idsdk.id.network.reqbody.DataRequestBody;
import com.ixvoza.idsdk.id.network.reqbody.SetupBody;
import com.ixvoza.idsdk.id.network.reqbody.TokenExchangeReqBody;
import com.ixvoza.idsdk.id.network.resbody.JwtResponse;
import com.ixvoza.idsdk.id.network.resbody.TokenExchange;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import okhttp3.ResponseBody;

public interface IApiService {

    /**
     * Unlike the other paths, this one has no leading slash, so Retrofit resolves it under the
     * base URL's path rather than from the host root. It also sends no Authorization header.
     */
    @POST("v1/sdk/setup/")
    Call<JwtResponse> startSetup(
            @Body SetupBody body
    );

    @POST("/v1/sdk/{sdkId}/auth/challenge")
    Call<JwtResponse> approveAuthChallenge(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String biometricId,
            @Body DataRequestBody body
    );

    @GET("/v1/sdk/{sdkId}/complete/")
    Call<JwtResponse> completeSetup(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken
    );

    /**
     * The body comes first here and in the next two methods but last in the key-refresh calls;
     * parameter order changes only call sites, not the request.
     */
    @POST("/v1/sdk/{sdkId}/code")
    Call<JwtResponse> getAccessToken(
            @Body DataRequestBody body,
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken
    );

    @POST("/v1/sdk/{sdkId}/refresh")
    Call<JwtResponse> getRefreshToken(
            @Body DataRequestBody body,
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken
    );

    @POST("/v1/sdk/{sdkId}/biometricKey")
    Call<JwtResponse> getBiometricSymmetricKey(
            @Body DataRequestBody body,
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken
    );

    @POST("/v1/sdk/{sdkId}/channelKey/refresh")
    Call<JwtResponse> getRefreshSymmetricKey(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken,
            @Body DataRequestBody body
    );

    @POST("/v1/sdk/{sdkId}/biometricKey/refresh")
    Call<JwtResponse> getBiometricRefreshSymmetricKey(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken,
            @Body DataRequestBody body
    );

    /**
     * Void discards any response body, so success has to be read from the status code.
     */
    @DELETE ("/v1/sdk/{sdkId}/biometricKey")
    Call<Void> deleteBiometricKey(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken
    );

    /**
     * Retrofit drops a query parameter whose value is null, so callers can pass null for any of
     * these five options.
     */
    @GET("/v1/sdk/{sdkId}/authorize-url")
    Call<JwtResponse> getAuthorizeUrl(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken,
            @Header ("ClientId") String clientId,
            @Query ("ui_locales") String uiLocales,
            @Query ("page_look") String pageLook,
            @Query ("cookieCategories") String cookieCategories,
            @Query ("cookieExtraDetails") String cookieExtraDetails,
            @Query ("acr") String acrValues
    );

    @GET("/v1/sdk/{sdkId}/auth/details")
    Call<JwtResponse> getAuthorizationDetails(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken,
            @Header ("ClientId") String clientId,
            @Header ("Auth-url") String authUrl,
            @Header ("Trx-Id") String trxId
    );

    /**
     * The caller supplies the whole URL: an absolute one is used as is, and a relative one is
     * resolved against the base URL.
     */
    @DELETE
    Call<JwtResponse> logout(
            @Url String url,
            @Header ("Authorization") String bearerToken
    );

    /**
     * Returns the raw ResponseBody, which the caller must close. The Authorization header carries
     * subId here.
     */
    @GET("/v1/sdk/{sdkId}/logout")
    Call<ResponseBody> logoutDeviceAndUser(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String subId,
            @Header ("ClientId") String clientId
    );

    @POST("/v1/sdk/{sdkId}/token/exchange")
    Call<TokenExchange> getTokenExchangeLocal(
            @Path ("sdkId") String sdkId,
            @Body TokenExchangeReqBody body
    );

    @POST("/v1/sdk/{sdkId}/token/share-code")
    Call<JwtResponse> getTokenSharedCode(
            @Path ("sdkId") String sdkId,
            @Header ("Authorization") String bearerToken,
            @Body DataRequestBody body
    );
}
