/*
 * Declares the HTTP endpoints that Retrofit turns into suspend calls. Each call returns a Response
 * wrapper, so the caller checks the status code and error body instead of getting an exception on
 * a non-2xx reply. Paths are relative and resolve against the base URL of whichever Retrofit
 * instance builds this interface.
 */
package com.zallato.geneva.api

import com.zallato.geneva.data.DevServers
import com.zallato.geneva.data.FCMTokenRegistration
import com.zallato.geneva.data.GenericResponse
import com.zallato.geneva.data.LoginResult
import com.zallato.geneva.data.PingResult
import com.zallato.geneva.data.PlayStoreProductIDs
import com.zallato.geneva.data.PlayStoreProducts
import com.zallato.geneva.data.ProductPurchase
import com.zallato.geneva.data.RandomQuizList
import com.zallato.geneva.data.RemoteLog

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FlagshipService {
    @GET("ping")
    suspend fun ping(): Response<PingResult>

    /**
     * The count becomes a query parameter, so count = 5 requests randomGameUrls?count=5.
     */
    @GET("randomGameUrls")
    suspend fun randomGameUrls(@Query("count") count: Int): Response<RandomQuizList>

    @GET("login")
    suspend fun loginUser(): Response<LoginResult>

    /**
     * Response<Void> means no body is parsed, and only the status code reaches the caller.
     */
    @POST("fcm")
    suspend fun fcmToken(@Body register: FCMTokenRegistration): Response<Void>

    @POST("log")
    suspend fun remoteLog(@Body remoteLog: RemoteLog): Response<GenericResponse>

    @GET("activeProductIDs")
    suspend fun activeProductIDs(): Response<PlayStoreProductIDs>

    @POST("userProducts")
    suspend fun userProducts(@Body products: PlayStoreProducts): Response<Void>

    @POST("deliverPurchase")
    suspend fun deliverPurchase(@Body purchase: ProductPurchase): Response<GenericResponse>

    @GET("activeDevServers")
    suspend fun getAvailableServers(): Response<DevServers>
}
