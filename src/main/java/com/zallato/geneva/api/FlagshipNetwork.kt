/*
 * Wraps a Retrofit FlagshipService in a singleton that turns each API call into a NetworkResult.
 * One OkHttp builder is configured once and built into a new client each time setServiceHost
 * rebuilds the service for a new host. Until setServiceHost is called, the service's base URL is
 * built from the host "none". Each suspend method calls the current service and maps the outcome
 * to a result: a 2xx response becomes Success, any other status becomes ErrorCode, and an
 * IOException becomes Error. Exceptions other than IOException propagate to the caller.
 */
package com.zallato.geneva.api

import com.zallato.geneva.common.AppConfig
import com.zallato.geneva.data.DevServers
import com.zallato.geneva.data.FCMTokenRegistration
import com.zallato.geneva.data.GenericResponse
import com.zallato.geneva.data.LoginResult
import com.zallato.geneva.data.NetworkResult
import com.zallato.geneva.data.PingResult
import com.zallato.geneva.data.PlayStoreProductIDs
import com.zallato.geneva.data.PlayStoreProducts
import com.zallato.geneva.data.ProductPurchase
import com.zallato.geneva.data.RandomQuizList
import com.zallato.geneva.data.RemoteLog

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object FlagshipNetwork {
    private val okhttpBuilder = okHttpClient()
    private var serviceHost = ""
    /**
     * Must stay below okhttpBuilder, because property initializers run in declaration order and
     * serviceForHost reads okhttpBuilder. Swapping the two lines would make this call see an
     * uninitialized builder.
     */
    private var service = serviceForHost("none")

    private fun okHttpClient(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        // OkHttp runs application interceptors in the order they are added, so
        // UserAgentInterceptor sees each request before FlagshipInterceptor. Every client built
        // from this builder shares AppConfig.cookieJar, so cookies carry over when the host
        // changes.
        builder.apply {
            this.connectTimeout(1, TimeUnit.MINUTES)
            this.readTimeout(1, TimeUnit.MINUTES)
            this.writeTimeout(1, TimeUnit.MINUTES)
            this.addInterceptor(UserAgentInterceptor())
            this.addInterceptor(FlagshipInterceptor())
            this.cookieJar(AppConfig.cookieJar)
        }
        return builder
    }

    private fun serviceForHost(useHost: String): FlagshipService {
        // Retrofit requires the base URL to end with "/". Relative paths in FlagshipService
        // resolve under /api/flagship/ on the given host over HTTPS.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://$useHost/api/flagship/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okhttpBuilder.build())
            .build()
        return retrofit.create(FlagshipService::class.java)
    }

    /**
     * Replaces the service for all later calls and returns the host that was set before. On the
     * first call it returns "", because serviceHost starts empty even though the initial service
     * targets "none".
     */
    fun setServiceHost(newHost: String): String {
        val previousHost = serviceHost
        serviceHost = newHost
        service = serviceForHost(newHost)
        return previousHost
    }

    suspend fun loginUser(): NetworkResult<LoginResult> {
        return try {
            val response = service.loginUser()
            when (response.isSuccessful) {
                // The non-null assertion expects a body on every 2xx response. A bodiless success
                // throws NullPointerException, which the IOException catch below does not handle.
                true -> NetworkResult.Success(response.body()!!)
                false -> NetworkResult.ErrorCode(response.code())
            }
        } catch (e: IOException) {
            NetworkResult.Error(e)
        }
    }

    suspend fun pingHost(): NetworkResult<PingResult> {
        return try {
            val response = service.ping()
            when (response.isSuccessful) {
                true -> NetworkResult.Success(response.body()!!)
                false -> NetworkResult.ErrorCode(response.code())
            }
        } catch (e: IOException) {
            NetworkResult.Error(e)
        }
    }

    suspend fun remoteLogMessage(remoteLog: RemoteLog): NetworkResult<GenericResponse?> {
        return try {
            val response = service.remoteLog(remoteLog)
            when (response.isSuccessful) {
                // Unlike the other calls, a 2xx response with no body is reported as ErrorCode
                // carrying the success status, for example ErrorCode(204).
                true -> response.body()?.let { NetworkResult.Success(it) } ?: NetworkResult.ErrorCode(response.code())
                false -> NetworkResult.ErrorCode(response.code())
            }
        } catch (e: IOException) {
            NetworkResult.Error(e)
        }
    }

    suspend fun appStoreProducts(): NetworkResult<PlayStoreProductIDs> {
        return try {
            val response = service.activeProductIDs()
            when (response.isSuccessful) {
                true -> NetworkResult.Success(response.body()!!)
                false -> NetworkResult.ErrorCode(response.code())
            }
        } catch (e: IOException) {
            return NetworkResult.Error(e)
        }
    }

    suspend fun appStorePricing(products: PlayStoreProducts): NetworkResult<Void?> {
        return try {
            val response = service.userProducts(products)
            // Every response is returned as ErrorCode, including successful ones, so callers must
            // inspect the code. For example, a 200 becomes ErrorCode(200).
            NetworkResult.ErrorCode(response.code())
        } catch (e: IOException) {
            NetworkResult.Error(e)
        }
    }

    suspend fun deliverPurchase(purchase: ProductPurchase): NetworkResult<GenericResponse?> {
        return try {
            val response = service.deliverPurchase(purchase)
            when (response.isSuccessful) {
                true -> NetworkResult.Success(response.body()!!)
                false -> NetworkResult.ErrorCode(response.code())
            }
        } catch (e: IOException) {
            NetworkResult.Error(e)
        }
    }

    suspend fun fcmToken(
        token: String,
        authorizationStatus: String
    ): NetworkResult<Void?> {
        return try {
            val body = FCMTokenRegistration(token, authorizationStatus)
            val response = service.fcmToken(body)
            // As in appStorePricing, the status code is always wrapped in ErrorCode whether or not
            // the request succeeded.
            NetworkResult.ErrorCode(response.code())
        } catch (e: IOException) {
            NetworkResult.Error(e)
        }
    }

    suspend fun devServerList(): NetworkResult<DevServers?> {
        return try {
            val response = service.getAvailableServers()
            when (response.isSuccessful) {
                true -> NetworkResult.Success(response.body()!!)
                false -> NetworkResult.ErrorCode(response.code())
            }
        } catch (e: IOException) {
            NetworkResult.Error(e)
        }
    }

    suspend fun randomQuizList(count: Int): NetworkResult<RandomQuizList?> {
        return try {
            // count is forwarded to the service unchanged, with no range check here.
            val response = service.randomGameUrls(count)
            when (response.isSuccessful) {
                true -> NetworkResult.Success(response.body()!!)
                false -> NetworkResult.ErrorCode(response.code())
            }
        } catch (e: IOException) {
            NetworkResult.Error(e)
        }
    }
}
