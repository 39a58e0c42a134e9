/*
 * Wraps the SSLSocketFactory of a TLS SSLContext and limits every SSLSocket it creates to TLSv1.2.
 * The no-argument constructor uses the platform's default trust. The stream constructor accepts
 * only certificate chains that lead to the certificates read from the stream. Each constructor
 * either sets socketFactory or throws SSLException, and every override delegates to it.
 */
package com.mivitra.mapprovider.utils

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
    private var socketFactory: SSLSocketFactory? = null

    constructor() {
        try {
            val ctx = SSLContext.getInstance("TLS")
            // Null arguments select the default key managers, trust managers and random source.
            ctx.init(null, null, null)
            socketFactory = ctx.socketFactory
        } catch (e: NoSuchAlgorithmException) {
            throw SSLException(e.message)
        } catch (e: KeyManagementException) {
            throw SSLException(e.message)
        }

    }

    constructor(certificateStream: InputStream) {
        try {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with a null stream creates an empty keystore. setCertificateEntry would
            // throw on a keystore that was never loaded.
            keyStore.load(null, null)
            val certificateFactory = CertificateFactory.getInstance("X.509")
            // Reads every certificate in the stream. Each one is stored under its subject name as
            // alias, so two certificates with the same subject share an alias and the later one
            // replaces the earlier.
            val certs = certificateFactory.generateCertificates(certificateStream)
            for (certificate in certs) {
                if (certificate is X509Certificate) {
                    val principal = certificate.subjectDN
                    val alias = principal.name
                    keyStore.setCertificateEntry(alias, certificate)
                }
            }

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(keyStore)

            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, tmf.trustManagers, null)
            socketFactory = ctx.socketFactory
        } catch (e: Exception) {
            throw SSLException(e.message)
        } finally {
            try { certificateStream.close() } catch (err: IOException) {} catch (err: NullPointerException) {}
        }
    }


    override fun getDefaultCipherSuites(): Array<String> {
        return socketFactory!!.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return socketFactory!!.supportedCipherSuites
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        return restrictToTls12(socketFactory!!.createSocket(s, host, port, autoClose))
    }

    override fun createSocket(host: String, port: Int): Socket? {
        return restrictToTls12(socketFactory!!.createSocket(host, port))
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        return restrictToTls12(socketFactory!!.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress, port: Int): Socket? {
        return restrictToTls12(socketFactory!!.createSocket(host, port))
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? {
        return restrictToTls12(socketFactory!!.createSocket(address, port, localAddress, localPort))
    }

    /**
     * Keeps only TLSv1.2 from the socket's supported protocols, which disables older and newer
     * versions. If TLSv1.2 is not supported, the enabled list becomes empty. Sockets that are not
     * SSLSockets are returned unchanged.
     */
    private fun restrictToTls12(socket: Socket): Socket {
        if (socket is SSLSocket) {
            val enabledProtocols = socket.supportedProtocols.toMutableList()
            enabledProtocols.retainAll(listOf("TLSv1.2"))
            socket.enabledProtocols = enabledProtocols.toTypedArray()
        }
        return socket
    }
}
