// Stand-in for com.haroldadmin.cnradapter (NetworkResponseAdapterFactory), which no registry here
// serves. A Retrofit call adapter that turns every outcome of a call into a NetworkResponse.
package com.haroldadmin.cnradapter

import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Accepts only Call<NetworkResponse<S, E>> return types and takes its error converter from E.
 * Every outcome is wrapped in Response.success: a 2xx response becomes Success, with Unit when
 * there is no body. Any other response becomes ServerError, with a null body when the error body
 * is empty or fails to convert. An IOException becomes NetworkError, and any other throwable
 * becomes UnknownError.
 */
class NetworkResponseAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val responseType = getParameterUpperBound(0, returnType)
        if (getRawType(responseType) != NetworkResponse::class.java || responseType !is ParameterizedType) return null
        val errorConverter = retrofit.nextResponseBodyConverter<Any>(null, getParameterUpperBound(1, responseType), annotations)
        return Adapter(getParameterUpperBound(0, responseType), errorConverter)
    }

    private class Adapter(private val successType: Type, private val errorConverter: Converter<ResponseBody, Any>) :
        CallAdapter<Any, Call<NetworkResponse<Any, Any>>> {
        override fun responseType() = successType
        override fun adapt(call: Call<Any>): Call<NetworkResponse<Any, Any>> = NetworkResponseCall(call, errorConverter)
    }

    private class NetworkResponseCall(private val delegate: Call<Any>, private val errorConverter: Converter<ResponseBody, Any>) :
        Call<NetworkResponse<Any, Any>> {

        private fun toNetworkResponse(response: Response<Any>): NetworkResponse<Any, Any> {
            if (response.isSuccessful) {
                return NetworkResponse.Success(response.body() ?: Unit, response.code())
            }
            val error = response.errorBody()?.let { body ->
                try { if (body.contentLength() == 0L) null else errorConverter.convert(body) } catch (e: Exception) { null }
            }
            return NetworkResponse.ServerError(error, response.code())
        }

        private fun toNetworkResponse(t: Throwable): NetworkResponse<Any, Any> =
            if (t is IOException) NetworkResponse.NetworkError(t) else NetworkResponse.UnknownError(t)

        override fun enqueue(callback: Callback<NetworkResponse<Any, Any>>) {
            delegate.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    callback.onResponse(this@NetworkResponseCall, Response.success(toNetworkResponse(response)))
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    callback.onResponse(this@NetworkResponseCall, Response.success(toNetworkResponse(t)))
                }
            })
        }

        override fun execute(): Response<NetworkResponse<Any, Any>> = Response.success(
            try { toNetworkResponse(delegate.execute()) } catch (t: Throwable) { toNetworkResponse(t) }
        )

        override fun clone(): Call<NetworkResponse<Any, Any>> = NetworkResponseCall(delegate.clone(), errorConverter)
        override fun isExecuted() = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled() = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }
}
