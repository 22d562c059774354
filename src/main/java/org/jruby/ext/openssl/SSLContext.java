/*
 * Gives each socket a fresh engine from the JVM's default TLS context, set for its role and peer
 * and optionally carrying ALPN protocols read from a Ruby instance variable.
 */
package org.jruby.ext.openssl;

import java.security.GeneralSecurityException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jruby.Ruby;
import org.jruby.RubyClass;
import org.jruby.RubyObject;
import org.jruby.runtime.builtin.IRubyObject;

/**
 * OpenSSL::SSL::SSLContext: makes each SSLSocket's engine from the platform's default TLS context,
 * which the javax.net.ssl.* system properties set up.
 */
public class SSLContext extends RubyObject {
    public SSLContext(Ruby runtime, RubyClass type) {
        super(runtime, type);
    }

    /** An engine for a client or a server, for the peer's host and port (null and -1 for none), with ALPN. */
    SSLEngine createEngine(String host, int port, boolean client) {
        SSLEngine engine;
        try {
            // getDefault is shared by the whole JVM, so every SSLContext gives engines with the
            // same keys and trust; only role, peer and ALPN differ.
            engine = javax.net.ssl.SSLContext.getDefault().createSSLEngine(host, port);
        } catch (GeneralSecurityException e) {
            throw SSLSocket.sslError(getRuntime(), e.getMessage());
        }
        engine.setUseClientMode(client);
        IRubyObject protocols = getInstanceVariable("@alpn_protocols");
        // The instance variable may be unset (null) or nil; either way no ALPN list is applied.
        if (protocols != null && !protocols.isNil()) {
            SSLParameters parameters = engine.getSSLParameters();
            parameters.setApplicationProtocols((String[]) protocols.toJava(String[].class));
            // The changed parameters take effect only once they are passed back to the engine.
            engine.setSSLParameters(parameters);
        }
        return engine;
    }
}
