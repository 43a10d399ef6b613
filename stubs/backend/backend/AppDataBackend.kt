// Stand-in for the app's backend: the API server behind the BASE_URL preference (GET api/v1/apps/data). It serves
// a JSON data file, encrypted with the app's own scheme.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * HTTP server on 127.0.0.1. The data file (read on every request) holds "settings", "operators" (countries with
 * servers whose "address" is a V2Ray config, given as an object or a string), "smartProfiles" (V2Ray configs) and
 * optionally "statusCode" (envelope status, default 200).
 */
object AppDataBackend {
    private var server: HttpServer? = null

    /** Starts serving [dataFile]; returns the port. Point the app at it with BASE_URL = "http://127.0.0.1:<port>/". */
    fun start(dataFile: File): Int {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        httpServer.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("/api/v1/apps/data")) envelope(dataFile) else null
            val bytes = (body ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        httpServer.start()
        server = httpServer
        return httpServer.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** {"statusCode": .., "data": encrypt({"settings", "smartProfiles": [encrypted configs], "operators"})} */
    private fun envelope(dataFile: File): String {
        val source = JsonParser().parse(dataFile.readText()).asJsonObject
        val operators = source.getAsJsonArray("operators") ?: JsonArray()
        for (operator in operators) for (country in operator.asJsonObject.getAsJsonArray("countries") ?: JsonArray())
            for (server in country.asJsonObject.getAsJsonArray("servers") ?: JsonArray())
                server.asJsonObject.addProperty("address", text(server.asJsonObject.get("address")))
        val smartProfiles = JsonArray()
        source.getAsJsonArray("smartProfiles")?.forEach { smartProfiles.add(encrypt(text(it))) }
        val appData = JsonObject()
        appData.add("settings", source.get("settings"))
        appData.add("smartProfiles", smartProfiles)
        appData.add("operators", operators)
        val result = JsonObject()
        result.addProperty("statusCode", source.get("statusCode")?.asInt ?: 200)
        result.addProperty("data", encrypt(appData.toString()))
        return result.toString()
    }

    private fun text(element: JsonElement): String = if (element.isJsonPrimitive) element.asString else element.toString()

    /** The app's scheme: AES/CBC/PKCS5Padding, key = SHA-256("vpn.imevpn.vpnable.gem"), Base64(IV || ciphertext). */
    private fun encrypt(plain: String): String {
        val key = MessageDigest.getInstance("SHA-256").digest("vpn.imevpn.vpnable.gem".toByteArray())
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray()))
    }
}
