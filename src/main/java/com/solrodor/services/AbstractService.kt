package com.solrodor.services

import android.content.Context
import com.solrodor.model.HekaModel
import com.solrodor.model.ModelManager
import com.solrodor.model.rest.RestError
import com.solrodor.model.rest.RestModel
import retrofit.RetrofitError

/**
 * Common class for all services providing access to shared objects
 */
abstract class AbstractService(var context: Context) {

    /**
     * Stays null until setServiceDelegate is called, so callers notify it through safe calls.
     */
    var delegate: ServiceDelegate? = null
        protected set

    /**
     * @return the HekaModel
     */
    val model: HekaModel
        get() = ModelManager.getInstance(context).model

    /**
     * @return the RestModel
     */
    protected val rest: RestModel
        get() = ModelManager.getInstance(context).rest

    /**
     * Set the delegate who will respond to callbacks
     *
     * @param delegate
     */
    fun setServiceDelegate(delegate: ServiceDelegate) {
        this.delegate = delegate
    }

    /**
     * Common method to parse error messages from REST services
     *
     * @param restStatus
     * @param retrofitError
     * @return the error message as interpreted by the status code provided
     */
    protected fun getErrorMessage(restStatus: Int, retrofitError: RetrofitError): String {
        var message = retrofitError.localizedMessage
        // With no HTTP response, the Retrofit message is returned unchanged and the body is never
        // parsed.
        if (retrofitError.response == null) {
            return message
        }
        // The body is read as a RestError only when the status matches restStatus; any other
        // status, or an empty body, keeps the Retrofit message.
        if (retrofitError.response.status == restStatus) {
            val restError = retrofitError.getBodyAs(RestError::class.java) as RestError?
            message = restError?.message ?: message
        }
        return message
    }

}
