/*
 * Bridges OkHttp's callback API to a suspending call. The request is enqueued on OkHttp's
 * dispatcher, and the coroutine resumes with the response or throws the IOException.
 */
package app.proxy

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Runs [request] asynchronously; cancelling the coroutine cancels the call. */
suspend fun await(client: OkHttpClient, request: Request): Response =
    suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Registered before enqueue, so a cancel that arrives at any time after the call exists
        // also aborts the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The caller owns the returned response and has to close its body.
                continuation.resume(response)
            }
        })
    }

