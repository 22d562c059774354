/*
 * Registers the OpenSSL module, an error hierarchy rooted at StandardError, and the SSL classes
 * whose instances the SSLContext and SSLSocket constructors build. It must run before SSLSocket
 * resolves these constants by path.
 */
package org.jruby.ext.openssl;

import org.jruby.Ruby;
import org.jruby.RubyClass;
import org.jruby.RubyModule;
import org.jruby.runtime.ObjectAllocator;

/** Defines OpenSSL, its errors and the OpenSSL::SSL classes in a runtime; openssl.rb calls it. */
public class OpenSSL {
    public static void load(Ruby runtime) {
        RubyModule openssl = runtime.defineModule("OpenSSL");
        RubyClass error = openssl.defineClassUnder("OpenSSLError", runtime.getStandardError(), runtime.getStandardError().getAllocator());
        RubyModule ssl = openssl.defineModuleUnder("SSL");
        // SSLError subclasses OpenSSLError, so rescuing either one catches every error that
        // sslError raises.
        ssl.defineClassUnder("SSLError", error, error.getAllocator());
        ssl.defineClassUnder("SSLContext", runtime.getObject(), SSLContext::new);
        // A Session only holds the platform's SSLSession, handed out by SSLSocket#session.
        ssl.defineClassUnder("Session", runtime.getObject(), ObjectAllocator.NOT_ALLOCATABLE_ALLOCATOR);
        ssl.defineClassUnder("SSLSocket", runtime.getObject(), SSLSocket::new).defineAnnotatedMethods(SSLSocket.class);
    }
}
