/*
 * Provides an SSLSocketFactory that hands all work to a factory from an SSLContext and limits each
 * SSL socket it creates to TLSv1.2. The no-argument constructor uses the platform's default trust,
 * while the stream constructor trusts only the X.509 certificates read from that stream. Every
 * createSocket overload passes its arguments straight to the inner factory and then runs
 * enableTls12 on the result.
 */
package com.mivitra.analytics.utils

import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class TLSSocketFactory : SSLSocketFactory {

    /**
     * Set by both constructors, which throw rather than leave it unset, so the !! uses below hold
     * once construction succeeds.
     */
    private var internalSocketFactory: SSLSocketFactory? = null

    @Throws(SSLException::class)
    constructor() {
        try {
            val context = SSLContext.getInstance("TLS")
            // Null key managers, trust managers and random source make SSLContext fall back to the
            // installed defaults.
            context.init(null, null, null)
            internalSocketFactory = context.socketFactory
        } catch (e: NoSuchAlgorithmException) {
            throw SSLException(e.message)
        } catch (e: KeyManagementException) {
            throw SSLException(e.message)
        }

    }

    @Throws(SSLException::class)
    constructor(certificateStream: InputStream) {
        try {
            // An empty keystore of the device's default type; load(null, null) initialises it
            // without reading any data.
            val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
            trustStore.load(null, null)

            val certificateFactory = CertificateFactory.getInstance("X.509")
            val generatedCertificates = certificateFactory.generateCertificates(certificateStream)

            // Each certificate is stored under its subject name; two certificates with the same
            // subject share one alias, so the later one replaces the earlier.
            for (certificate in generatedCertificates) {
                if (certificate is X509Certificate) {
                    val subject = certificate.subjectDN
                    trustStore.setCertificateEntry(subject.name, certificate)
                }
            }

            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(trustStore)

            val context = SSLContext.getInstance("TLS")
            // Only the trust managers built from trustStore are used, so a server is accepted only
            // if its chain leads to a certificate from the stream.
            context.init(null, trustManagerFactory.trustManagers, null)

            internalSocketFactory = context.socketFactory
        } catch (e: Exception) {
            throw SSLException(e.message)
        } finally {
            // The stream is closed whether or not loading succeeded; errors while closing are
            // ignored.
            try {
                certificateStream.close()
            } catch (ignored: IOException) {
            } catch (ignored: NullPointerException) {
            }

        }
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return internalSocketFactory!!.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return internalSocketFactory!!.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        val transportSocket = internalSocketFactory!!.createSocket(s, host, port, autoClose)
        return enableTls12(transportSocket)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket? {
        val transportSocket = internalSocketFactory!!.createSocket(host, port)
        return enableTls12(transportSocket)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        val transportSocket = internalSocketFactory!!.createSocket(host, port, localHost, localPort)
        return enableTls12(transportSocket)
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket? {
        val transportSocket = internalSocketFactory!!.createSocket(host, port)
        return enableTls12(transportSocket)
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? {
        val transportSocket = internalSocketFactory!!.createSocket(address, port, localAddress, localPort)
        return enableTls12(transportSocket)
    }

    // Restricts SSL sockets to TLSv1.2
    private fun enableTls12(socket: Socket): Socket {
        // Non-SSL sockets are returned untouched. For an SSLSocket supporting TLSv1, TLSv1.1 and
        // TLSv1.2, retainAll leaves just TLSv1.2 enabled.
        if (socket is SSLSocket) {
            val protocols = socket.supportedProtocols.toMutableList()
            protocols.retainAll(listOf("TLSv1.2"))
            socket.enabledProtocols = protocols.toTypedArray()
        }
        return socket
    }
}
