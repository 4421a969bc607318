/*
 * STAND-IN for the app's own server (LicenseHelper.DEFAULT_SERVER_URL and its backup host), which
 * can't be had here. Tests start it; src/test/resources/hosts (the JVM's -Djdk.net.hosts.file)
 * points both host names at this machine, so the app connects here with no setting of its own.
 * It listens where the URLs point, HTTPS on port 443 (binding it needs root), with a throwaway
 * certificate for those names that keytool makes under target/ and that only this test JVM trusts.
 * - Licence check (GET): ALWAYS REFUSED, answered like the real server with an encrypted reply
 *   whose Message is not "welcome".
 * - Feedback (POST form): kept in [feedback] and answered with success.
 */
package com.obdetix.tracerec

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StandInServer {
    val licenceChecks = AtomicInteger()
    val feedback = CopyOnWriteArrayList<String>()
    private val password = "stand-in".toCharArray()
    private var server: HttpsServer? = null

    fun start() {
        licenceChecks.set(0)
        feedback.clear()
        val store = File("target/stand-in-server.p12")
        if (!store.exists()) {
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-validity", "30", "-keystore", store.path, "-storepass", String(password),
                "-dname", "CN=www.licensing.example",
                "-ext", "SAN=dns:www.licensing.example,dns:www.licensing-backup.example"
            ).redirectErrorStream(true).start().waitFor()
        }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS", "SunJSSE")
        tls.init(
            KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
            null
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/data") { exchange ->
                val reply = if (exchange.requestMethod == "POST") {
                    feedback += exchange.requestBody.readBytes().decodeToString()
                    "OK"
                } else {
                    licenceChecks.incrementAndGet()
                    EncryptionHelper.encryptString(LicenseHelper.EncryptIv, LicenseHelper.EncryptKey, """{"Message":"refused"}""")
                }
                val bytes = reply.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
