/*
 * Sends HTTPS requests and returns an ApiResponse: code 200 with the body text on success,
 * otherwise an error code with no body. The four public methods all delegate to sendRequest. It
 * checks the device's network state, makes up to three attempts with backoff, and reads the body
 * through readAllBytes. Every failure becomes a logged exception and an error-coded response. No
 * state is kept between calls, so each request builds its own connection and random source.
 */
package com.bratafen.misacciones

import android.content.Context
import android.net.ConnectivityManager
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import app.coins.ApiResponse
import app.coins.AppUtils
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.Random
import javax.net.ssl.HttpsURLConnection

class BackendClient {

    /**
     * Returns every remaining byte of the stream. A ByteArrayInputStream reports its exact
     * remaining count through available(), so one read fills the array. Any other stream is copied
     * in 1024-byte chunks until read returns -1.
     */
    private fun readAllBytes(istream: InputStream): ByteArray {
        if (istream is ByteArrayInputStream) {
            val len = istream.available()
            val b = ByteArray(len)
            istream.read(b, 0, len)
            return b
        }
        val res = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var size: Int
        while (istream.read(buffer, 0, buffer.size).also { size = it } != -1) {
            res.write(buffer, 0, size)
        }
        return res.toByteArray()
    }

    /**
     * Never throws. The code is 200 for a 2xx answer, 2 when no network is active, and the last
     * HTTP status when a non-2xx answer ended the attempts. It is 1 when setup failed, when a 2xx
     * body could not be read, or when no status was ever received.
     */
    private fun sendRequest(method: String, url: String, body: String): ApiResponse {
        val rnd = Random()
        var result = ApiResponse( 0, null )
        var connection: HttpsURLConnection? = null
        var ex: Exception? = null
        var retryLimit = 3
        var errorCode = 0
        var validUrl: URL? = null
        var connected = true
        var userAgent = ""

        try {
            val ctx = MyApp.context
            userAgent = "MisAccionesApp-v" + ActivityIni.getVersionCode( ctx )
            val conMgr = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = conMgr.activeNetworkInfo
            if (netInfo != null && netInfo.isConnectedOrConnecting) {
                validUrl = URL(url)
                errorCode = 1
            } else {
                connected = false
                errorCode = 2
                throw Exception("no se bajo!. Celular sin conexion")
            }
        } catch (e: Exception) {
            ex = e
            connected = false
            // Keeps 2 for a missing network and marks any other setup failure, such as a malformed
            // URL, as 1.
            if ( errorCode == 0) errorCode = 1
        }

        if (connected) {
            var errorName = "terminar los intentos del backoff"
            var lastError: String? = null
            try {
                for (i in 0 until retryLimit) {
                    var os: OutputStream? = null
                    try {
                        connection = FirebasePerfUrlConnection.instrument(validUrl!!.openConnection()) as HttpsURLConnection
                        connection.setRequestProperty("User-Agent", userAgent)
                        // An attempt that takes over two seconds to connect, or over two seconds
                        // on one read, throws and counts as a failed attempt.
                        connection.connectTimeout = 2000
                        connection.readTimeout = 2000

                        // The body is written as UTF-8 before responseCode is read. Closing the
                        // buffered wrapper flushes it and closes the connection's output stream.
                        if (method == "POST") {
                            connection.doOutput = true
                            os = connection.outputStream
                            val os2 = BufferedOutputStream(os)
                            val input = body.toByteArray(Charsets.UTF_8)
                            os2.write(input)
                            os2.close()
                        }

                        errorCode = connection.responseCode
                        val done = errorCode in 200..299

                        if (done) {
                            // A length of -1 (unknown) still reads the stream; only an explicit
                            // zero gives a null body. Any 2xx status is reported as 200.
                            val content = if ( connection.contentLength != 0) {
                                val istream = connection.inputStream
                                val inputStr = String(readAllBytes(istream), Charsets.UTF_8)
                                istream.close()
                                ApiResponse(200, inputStr)
                            }
                            else {
                                ApiResponse(200, null)
                            }
                            result = content
                            break
                        }
                        else if (errorCode == 500 || errorCode == 503 || errorCode == 403 || errorCode == 1) {
                            connection.disconnect()
                            // exponential backoff with random jitter
                            Thread.sleep((1 shl i) * 1000L + rnd.nextInt(1001))
                        } else {
                            errorName = "${i + 1} intentos"
                            break
                        }
                    } catch (e: Exception) {
                        lastError = e.toString()
                        if (os != null) os.close()
                        connection?.disconnect()
                        if( i + 1 < retryLimit)
                            Thread.sleep((1 shl i) * 1000L + rnd.nextInt(1001))
                    }
                }
                // A result code still at 0 means no attempt stored a result. A 2xx errorCode here
                // means the status arrived but reading the body failed, and that is reported as 1.
                if ( result.code == 0) {
                    if (errorCode in 200..299) {
                        errorCode = 1
                        throw Exception(
                            "Después de $errorName" +
                                    " el proceso terminó con http code: 200-OK pero no se pudo leer la respuesta de la url: $url"
                        )
                    }
                    throw Exception(
                        "Después de $errorName" +
                                " el proceso terminó con http code: $errorCode para bajar: $url" +
                                if (lastError == null) "" else " .\nUltima exception captada: $lastError"
                    )
                }
            } catch (e: Exception) {
                ex = e
            }
        }
        if (ex != null) {
            AppUtils.logError(ex)
            result = ApiResponse( errorCode, null )
        }
        connection?.disconnect()
        return result
    }

    fun fetchUrl(url: String) = sendRequest("GET", url, "")

    fun postSimbaApp(json: String) = sendRequest("POST", "https://api.example/simbapp", json)

    fun postValoresApp(json: String) = sendRequest("POST", "https://quotes.example/valoresapp", json)

    fun fetchConfig(json: String) = sendRequest("POST", "https://api.example/config", json)

    companion object
}
