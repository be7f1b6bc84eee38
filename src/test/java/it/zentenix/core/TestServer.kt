package it.zentenix.core

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer

import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * A local HTTPS MockWebServer on 127.0.0.1 with its own certificate. [client] trusts it and sends
 * every request to it whatever host the URL names (so https://openrouter.ai/api/v1 reaches it);
 * [trustForDefaultClients] makes clients built afterwards with OkHttpClient() trust it too.
 */
class TestServer : Closeable {
    /**
     * Both names are in the certificate, so hostname checks pass for localhost and 127.0.0.1.
     */
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
    val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        // Port 0 lets the system pick a free port; read it back from server.port.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val baseUrl = "https://127.0.0.1:${server.port}/api/v1"

    fun client(): OkHttpClient {
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        return OkHttpClient.Builder()
            .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
            .addInterceptor { chain ->
                val request = chain.request()
                val url = request.url.newBuilder().host("127.0.0.1").port(server.port).build()
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()
    }

    /** Writes the certificate into a PKCS12 trust store and names it in the javax.net.ssl properties. */
    fun trustForDefaultClients() {
        // The file lives only for this JVM run.
        val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("test-server", certificate.certificate)
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        // The JVM reads these properties when it first builds its default SSL context. Call this
        // before anything creates that context, or the trust store is ignored.
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /**
     * JSON is the default content type. Pass `type` for other bodies, such as a stream.
     */
    fun enqueue(body: String, code: Int = 200, type: String = "application/json") =
        server.enqueue(MockResponse.Builder().code(code).setHeader("Content-Type", type).body(body).build())

    override fun close() = server.close()
}
