/*
 * Builds Retrofit clients that post JSON reports. buildHttpClient makes a fresh OkHttp builder
 * with timeouts and body-level logging, and installs TLSSocketFactory when the platform offers a
 * single X509TrustManager. createApi adds a request-id interceptor to that builder, wraps the
 * client in Retrofit with Gson conversion and RxJava2 call adapters, and creates the given service
 * interface, such as HttpReport, whose calls return Observables.
 */
package com.mivitra.analytics

import com.google.gson.JsonElement
import com.mivitra.analytics.utils.TLSSocketFactory
import io.reactivex.Observable
import java.security.KeyStore
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Http connection for sending reports to server.
 */
class HttpURLConnectionBuilder {

    interface HttpReport {
        /**
         * This path is relative, so Retrofit appends it to the base url's path (".../rs/api/report/add").
         */
        @Headers("Content-Type: application/json")
        @POST("api/report/add")
        fun callReport(@Body body: JsonElement): Observable<ReportResponse>
    }

    inner class ReportResponse {
        var code: Int = 0
    }

    companion object {
        private fun buildHttpClient(): OkHttpClient.Builder {
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .readTimeout(20, TimeUnit.SECONDS)

            try {
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory fall back to the platform's default trusted
                // certificates.
                tmf.init(null as KeyStore?)

                val trustManagers = tmf.trustManagers
                // OkHttp needs the trust manager that matches the socket factory, so anything
                // other than exactly one X509TrustManager is rejected; the throw lands in the
                // catch below and leaves the builder unchanged.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)
                    throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))

                val trustManager = trustManagers[0] as X509TrustManager

                httpClient.sslSocketFactory(TLSSocketFactory(), trustManager)
            } catch (exc: Throwable) {
                // Keep the default socket factory if the TLS setup fails.
            }

            return httpClient
        }

        fun <S> createApi(url: String, service: Class<S>): S {
            // Tags every request with a unique id.
            val interceptor = object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val original = chain.request()
                    val requestBuilder = original.newBuilder()
                    requestBuilder.addHeader("x-request-id", UUID.randomUUID().toString())
                    return chain.proceed(requestBuilder.build())
                }
            }

            // Interceptors run in the order they are added, so the logging interceptor sees each
            // request before the x-request-id header is set, and logged requests lack it.
            val httpClient = buildHttpClient().addInterceptor(interceptor)

            // Retrofit rejects a base url that does not end in "/", so callers must pass one like
            // ".../rs/".
            val builder = Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

            val retrofit = builder.build()
            return retrofit.create(service)
        }
    }

}
