package com.ixvoza.idsdk.id.network;

import com.ixvoza.idsdk.id.network.reqbody.DataRequestBody;
import com.ixvoza.idsdk.id.network.reqbody.SetupBody;
import com.ixvoza.idsdk.id.network.reqbody.TokenExchangeReqBody;
import com.ixvoza.idsdk.id.network.resbody.JwtResponse;
import com.ixvoza.idsdk.id.network.resbody.TokenExchange;

import cx.b_2;

import fx.a_2;
import fx.f_2;
import fx.i_2;
import fx.o_2;
import fx.s_2;
import fx.t_2;
import fx.y_2;

import hv.f0_2;

/**
 * Paths holding {sdkId} are filled from the parameter tagged "sdkId". Renaming either side breaks
 * that match.
 */
public interface IApiService {

    /**
     * This is the only call with no sdkId and no Authorization header. It sends the body alone.
     */
    @o_2("v1/sdk/setup/")
    b_2<JwtResponse> startSetup(
            @a_2 SetupBody body
    );

    /**
     * The Authorization header here carries the value named biometricId, not a bearer token.
     */
    @o_2("/v1/sdk/{sdkId}/auth/challenge")
    b_2<JwtResponse> approveAuthChallenge(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String biometricId,
            @a_2 DataRequestBody body
    );

    @f_2("/v1/sdk/{sdkId}/complete/")
    b_2<JwtResponse> completeSetup(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken
    );

    @o_2("/v1/sdk/{sdkId}/code")
    b_2<JwtResponse> getAccessToken(
            @a_2 DataRequestBody body,
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken
    );

    @o_2("/v1/sdk/{sdkId}/refresh")
    b_2<JwtResponse> getRefreshToken(
            @a_2 DataRequestBody body,
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken
    );

    @o_2("/v1/sdk/{sdkId}/biometricKey")
    b_2<JwtResponse> getBiometricSymmetricKey(
            @a_2 DataRequestBody body,
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken
    );

    @o_2("/v1/sdk/{sdkId}/channelKey/refresh")
    b_2<JwtResponse> getRefreshSymmetricKey(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken,
            @a_2 DataRequestBody body
    );

    @o_2("/v1/sdk/{sdkId}/biometricKey/refresh")
    b_2<JwtResponse> getBiometricRefreshSymmetricKey(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken,
            @a_2 DataRequestBody body
    );

    /**
     * The reply type is Void, so no body is read from it.
     */
    @fx.b_2 ("/v1/sdk/{sdkId}/biometricKey")
    b_2<Void> deleteBiometricKey(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken
    );

    /**
     * Query values go out as given. acrValues is sent under the name "acr".
     */
    @f_2("/v1/sdk/{sdkId}/authorize-url")
    b_2<JwtResponse> getAuthorizeUrl(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken,
            @i_2 ("ClientId") String clientId,
            @t_2 ("ui_locales") String uiLocales,
            @t_2 ("page_look") String pageLook,
            @t_2 ("cookieCategories") String cookieCategories,
            @t_2 ("cookieExtraDetails") String cookieExtraDetails,
            @t_2 ("acr") String acrValues
    );

    /**
     * The auth URL and transaction id travel as headers, not query values.
     */
    @f_2("/v1/sdk/{sdkId}/auth/details")
    b_2<JwtResponse> getAuthorizationDetails(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken,
            @i_2 ("ClientId") String clientId,
            @i_2 ("Auth-url") String authUrl,
            @i_2 ("Trx-Id") String trxId
    );

    /**
     * There is no fixed path. The whole target comes from url on each call.
     */
    @fx.b_2
    b_2<JwtResponse> logout(
            @y_2 String url,
            @i_2 ("Authorization") String bearerToken
    );

    /**
     * Authorization carries subId here. The reply is not read as JwtResponse.
     */
    @f_2("/v1/sdk/{sdkId}/logout")
    b_2<f0_2> logoutDeviceAndUser(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String subId,
            @i_2 ("ClientId") String clientId
    );

    /**
     * This call sends no Authorization header. Its reply is read as TokenExchange.
     */
    @o_2("/v1/sdk/{sdkId}/token/exchange")
    b_2<TokenExchange> getTokenExchangeLocal(
            @s_2 ("sdkId") String sdkId,
            @a_2 TokenExchangeReqBody body
    );

    @o_2("/v1/sdk/{sdkId}/token/share-code")
    b_2<JwtResponse> getTokenSharedCode(
            @s_2 ("sdkId") String sdkId,
            @i_2 ("Authorization") String bearerToken,
            @a_2 DataRequestBody body
    );
}
