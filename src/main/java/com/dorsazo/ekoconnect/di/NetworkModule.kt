/*
 * Dagger bindings for HTTP: a scoped OkHttpClient that tags socket traffic with the calling
 * thread's id, a Moshi with Kotlin reflection adapters, and a Retrofit builder that wires both in
 * with a NetworkResponse call adapter.
 */
package com.dorsazo.ekoconnect.di

import android.net.TrafficStats
import android.os.Looper

import com.haroldadmin.cnradapter.NetworkResponseAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import dagger.Lazy
import dagger.Module
import dagger.Provides

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
internal class NetworkModule {

    /**
     * Throws IllegalStateException on the main looper's thread; otherwise it returns true, a value
     * the caller ignores.
     */
    private fun checkNotMainThread(): Boolean {
        return if (Looper.myLooper() == Looper.getMainLooper())
            throw IllegalStateException("HTTP client initialized on main thread.")
        else true
    }

    @EkoConnectScope
    @Provides
    fun provideHttpClient(): OkHttpClient {
        checkNotMainThread()
        return OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    // Tags sockets opened on this thread for Android network-usage accounting,
                    // using the thread id truncated to Int.
                    TrafficStats.setThreadStatsTag(Thread.currentThread().id.toInt())
                    return chain.proceed(chain.request())
                }
            })
            .build()
    }

    @EkoConnectScope
    @Provides
    fun provideMoshi(): Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Because the client is taken as a Lazy and get runs only inside the call factory, this
     * builder does not force the client, or its main-thread check, until a call is created.
     */
    @EkoConnectScope
    @Provides
    fun provideRetrofitBuilder(
        httpClient: Lazy<OkHttpClient>,
        moshi: Moshi
    ): Retrofit.Builder =
        Retrofit.Builder()
            .callFactory { httpClient.get().newCall(it) }
            .addCallAdapterFactory(NetworkResponseAdapterFactory())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
}
