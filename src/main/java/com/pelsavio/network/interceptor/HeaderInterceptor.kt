/*
 * Adds signed authentication headers to OkHttp requests that carry an "auth" header whose value is
 * true, and passes all other requests on unchanged. For a marked request it first posts the app
 * key and secret through the same chain to get an access token. It then signs the request's path,
 * query, body and a server constant, and sends the request with "authorization" and
 * "omega-request-id" headers.
 */
package com.pelsavio.network.interceptor

import android.text.TextUtils
import com.google.gson.Gson
import com.pelsavio.model.wse.AccessTokenBody
import com.pelsavio.model.wse.AccessTokenResponse
import com.pelsavio.service.ServiceConfig
import com.pelsavio.util.GUIDGenerate
import com.pelsavio.util.Log
import com.pelsavio.util.Utils
import com.pelsavio.wifiprotection.application.AppKeys
import com.pelsavio.wifiprotection.application.Global
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

class HeaderInterceptor(private val appKey: String, private val appSecret: String) : Interceptor {
    private val sdf = SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US)
    private var url = ServiceConfig.HTTP_WSE_URL + "/v2/api_auth.access_token"


    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A missing header or any value other than "true" (case ignored) gives false.
        if (request.header("auth").toBoolean()) {
            val builder = chain.request().newBuilder()
            // Strips the marker so the server never receives it.
            builder.removeHeader("auth")
            val response = fetchAccessToken(chain)
            if (!response.isSuccessful) {
                Log.d(TAG, "get token error: ${response.body?.string()}")
                throw IOException("request failed")
            }

            // The body is read only here, or in the error log above, because a response body can
            // be consumed once.
            val body = Gson().fromJson(response.body?.string(), AccessTokenResponse::class.java)
            // This one id is used both in the HMAC key and in the header, so they always match.
            val omegaId = generateOmegaRequestId()
            builder.addHeader("authorization", generateAuthorizationHeader(request, body, omegaId))
            builder.addHeader("omega-request-id", omegaId)
            return chain.proceed(builder.build())
        } else {
            return chain.proceed(request)
        }
    }

    /**
     * get access token
     */
    private fun fetchAccessToken(chain: Interceptor.Chain): Response {
        val accessTokenBody = AccessTokenBody(appKey, appSecret)
        val json = Gson().toJson(accessTokenBody)
        val body: RequestBody = json.toRequestBody("application/json".toMediaType())
        return chain.proceed(
            Request.Builder().url(url).post(body)
                .addHeader("omega-request-id", generateOmegaRequestId()).build()
        )
    }

    private fun generateOmegaRequestId(): String {
        // SimpleDateFormat is not thread-safe, so formatting is synchronized on the shared
        // instance.
        return synchronized(sdf) { sdf.format(Date()) } + "-" + GUIDGenerate.guidGenerate(Global.get(AppKeys.KeyAppContext))
    }

    private fun generateAuthorizationHeader(
        request: Request,
        body: AccessTokenResponse,
        omegaId: String
    ): String {
        var content = ""
        if (request.body != null) {
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            // Content stays empty when the request has no body.
            content = buffer.readUtf8()
        }
        val query = request.url.encodedQuery
        if (!TextUtils.isEmpty(query)) {
            content = "?$query$content"
        }

        // For example, path /v1/x, query a=1 and body {} give "/v1/x?a=1{}" followed by
        // OMEGA_SERVER.
        content = request.url.encodedPath + content + ServiceConfig.OMEGA_SERVER

        val secretKey = Utils.calculateRFC2104HMAC(body.tokenSecretKey + omegaId, content)

        // The token and the signature are joined with no separator.
        return "omega_auth2 " + body.accessToken + secretKey
    }

    companion object {
        const val TAG = "HeaderInterceptor"
    }
}
