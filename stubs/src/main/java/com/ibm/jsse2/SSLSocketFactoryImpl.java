/*
 * Stand-in for the application server's TLS socket factory, which the UDDI commands name in the
 * security property ssl.SocketFactory.provider. Every call goes to the JDK's default SSLContext
 * factory, which uses the trust store the commands set.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryImpl extends SSLSocketFactory {

	private static SSLSocketFactory jdk() {
		try {
			return SSLContext.getDefault().getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String[] getDefaultCipherSuites() {
		return jdk().getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return jdk().getSupportedCipherSuites();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return jdk().createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return jdk().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return jdk().createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return jdk().createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return jdk().createSocket(address, port, localAddress, localPort);
	}
}
