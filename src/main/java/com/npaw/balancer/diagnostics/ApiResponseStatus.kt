/*
 * Describes how a request to the CDN selector API ended: Success carries the parsed Settings, None
 * means no response was recorded, and every Error subtype carries a description meant for a
 * diagnostic report. The companion's from turns a caught Throwable into one of the Error cases, so
 * callers store a single status value instead of the raw exception.
 */
package com.npaw.balancer.diagnostics

import com.npaw.balancer.models.api.Settings
import java.net.SocketException
import java.net.UnknownHostException
import retrofit2.HttpException

internal sealed interface ApiResponseStatus {
    class Success(val settings: Settings) : ApiResponseStatus
    
    object None : ApiResponseStatus

    sealed class Error(val description: String) : ApiResponseStatus

    class HttpError(errorCode: Int) : Error("HTTP Error $errorCode")

    object InvalidProfile : Error("Default profile not set, or selected profile does not exist")

    object InvalidAccountCode : Error("Invalid account code")

    object UnreachableServer : Error("Could not reach the API Server, check your internet connection")

    class SocketError(socketException: SocketException) :
        Error("Check your internet connection: ${socketException.message ?: "Socket Exception"}")

    class HttpErrorWithBody(errorCode: Int, bodyString: String) : Error("HTTP Error $errorCode: $bodyString")

    class UnknownError(throwable: Throwable) : Error(throwable.message ?: "Unknown Error")

    companion object {
        /**
         * Every throwable maps to some Error; anything unmatched falls to UnknownError, whose
         * description is the exception message or "Unknown Error" when that is null.
         */
        fun from(throwable: Throwable): Error {
            return when (throwable) {
                is HttpException -> {
                    val errorCode = throwable.code()

                    val bodyString = throwable.response()?.errorBody()?.string()

                    // Without a readable body only the code is kept, so a 400 with no body stays a
                    // plain HttpError rather than InvalidAccountCode.
                    if (bodyString == null) {
                        HttpError(errorCode)
                    } else {
                        when {
                            // Both code and marker must match: a 500 whose body contains the
                            // account marker, for example, becomes HttpErrorWithBody.
                            errorCode == 400 && "ERROR_INVALID_ACCOUNT" in bodyString -> InvalidAccountCode
                            errorCode == 500 && "ERROR_CONFIGURATION_NOT_FOUND" in bodyString -> InvalidProfile
                            else -> HttpErrorWithBody(errorCode, bodyString)
                        }
                    }
                }

                is SocketException -> SocketError(throwable)

                is UnknownHostException -> UnreachableServer

                else -> UnknownError(throwable)
            }
        }
    }
}
