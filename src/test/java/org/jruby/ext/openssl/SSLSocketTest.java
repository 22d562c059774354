/*
 * Exercises SSLSocket end to end by evaluating Ruby snippets in one shared runtime and comparing
 * their inspect output. The JVM-wide key and trust store properties are set before anything
 * touches TLS, because the default context reads them once. The snippets build connected pairs
 * with the tls_pair and tcp_pair helpers required in setup. One test starts its own JVM to get a
 * different trust setup.
 */
package org.jruby.ext.openssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Scanner;

import org.jruby.Ruby;
import org.junit.BeforeClass;
import org.junit.Test;

/** Ruby through require 'openssl' in one JRuby runtime, with the test keystore's keys and trust. */
public class SSLSocketTest {
    private static Ruby runtime;

    @BeforeClass
    public static void load() {
        // The same store serves as key store and trust store, so each end accepts the certificate
        // the other presents.
        for (String store : new String[] { "keyStore", "trustStore" }) {
            System.setProperty("javax.net.ssl." + store, "src/test/resources/localhost.p12");
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
        }
        runtime = Ruby.newInstance();
        ruby("require 'tls_pair'");
    }

    private static String ruby(String script) {
        // inspect gives the Ruby literal form, so expected strings carry Ruby quoting.
        return runtime.evalScriptlet(script).inspect().toString();
    }

    @Test
    public void thePopulatorBindsTheMethods() {
        // The invoker class name checks that cert is bound through the annotation-generated
        // invoker. The bound-methods map checks that the Java name set_sync becomes sync=.
        assertEquals("org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$cert",
                runtime.getClassFromPath("OpenSSL::SSL::SSLSocket").searchMethod("cert").getRealMethod().getClass().getName());
        assertEquals("sync=", runtime.getBoundMethods().get("org.jruby.ext.openssl.SSLSocket").get("set_sync"));
    }

    @Test
    public void echoesOverLoopback() {
        // Data may arrive in pieces, so the server reads until all 11 bytes of the two writes are
        // in.
        assertEquals("[\"HELLO WORLD\", true, true, true, false]", ruby("""
            client, server = tls_pair
            client.syswrite('hello'); client.syswrite(' world')
            data = ''; data << server.sysread(100) while data.size < 11
            server.syswrite(data.upcase); buffer = ''; client.sysread(100, buffer)
            client.sync = false
            [buffer, client.to_io.equal?(client.io), client.io.is_a?(TCPSocket),
             client.context.is_a?(SSLContext), client.io.sync]"""));
    }

    @Test
    public void stopEndsThePeersReads() {
        // close_notify reaches the server while the TCP socket stays open, and the server's next
        // read raises EOFError.
        assertEquals("[nil, false, EOFError]", ruby("""
            client, server = tls_pair
            [client.stop, client.io.closed?, (server.sysread(1) rescue $!.class)]"""));
    }

    @Test
    public void wrongArgumentsRaise() {
        // A String as the IO, no arguments at all, and a String where a Session is expected.
        assertEquals("[TypeError, ArgumentError, TypeError]", ruby("""
            [(SSLSocket.new('not an io') rescue $!.class), (SSLSocket.new rescue $!.class),
             (SSLSocket.new(tcp_pair[0]).send(:session=, 'session') rescue $!.class)]"""));
    }

    @Test
    public void connectToAPlainServerRaisesSSLError() {
        assertEquals("OpenSSL::SSL::SSLError", ruby("""
            client, server = tcp_pair
            server.write("HTTP/1.1 400 Bad Request\\r\\n\\r\\n"); server.close
            (SSLSocket.new(client).connect rescue $!.class)"""));
    }

    @Test
    public void nonBlockingHandshakeAndData() {
        // Both ends handshake at once on two threads, retrying after IO.select; waits > 1 shows
        // that reads really had to wait.
        assertEquals("[\"ping\", \"pong\", true]", ruby("""
            client_io, server_io = tcp_pair; waits = 0
            call = lambda do |ssl, *args|
              begin ssl.send(*args)
              rescue IO::WaitReadable then waits += 1; IO.select([ssl]); retry
              rescue IO::WaitWritable then IO.select(nil, [ssl]); retry end
            end
            client = Thread.new do
              ssl = SSLSocket.new(client_io); call.(ssl, :connect_nonblock)
              call.(ssl, :syswrite_nonblock, 'ping'); call.(ssl, :sysread_nonblock, 10)
            end
            ssl = SSLSocket.new(server_io); call.(ssl, :accept_nonblock, {})
            ping = call.(ssl, :sysread_nonblock, 10); call.(ssl, :syswrite_nonblock, 'pong', {})
            [ping, client.value, waits > 1]"""));
    }

    @Test
    public void exceptionFalseGivesSymbols() {
        // A handshake whose server never answers waits for reading; so does a read before any
        // data. After the server's close_notify arrives, the read gives nil.
        assertEquals("[:wait_readable, :wait_readable, nil]", ruby("""
            client_io, server_io = tcp_pair
            first = SSLSocket.new(client_io).connect_nonblock(exception: false)
            client, server = tls_pair; read = client.sysread_nonblock(10, exception: false)
            server.stop; IO.select([client])
            [first, read, client.sysread_nonblock(10, exception: false)]"""));
    }

    @Test
    public void pendingCountsWhatAShortReadLeft() {
        assertEquals("[0, \"he\", 3, \"llo\"]", ruby("""
            client, server = tls_pair; before = client.pending
            server.syswrite('hello'); [before, client.sysread(2), client.pending, client.sysread(10)]"""));
    }

    @Test
    public void certificatesAndConnectionFacts() throws Exception {
        assertEquals("[\"PINIT\", nil, nil]", ruby("ssl = SSLSocket.new(tcp_pair[0]); [ssl.state, ssl.cipher, ssl.ssl_version]"));
        assertEquals("[true, nil, 1, \"SSLOK\", \"TLSv1.3\", [\"TLS_AES_256_GCM_SHA384\", \"TLSv1.3\", 256, 256], 0]", ruby("""
            $client, $server = tls_pair
            [$server.cert == $client.peer_cert, $client.cert, $client.peer_cert_chain.size, $client.state,
             $client.ssl_version, $client.cipher, $client.verify_result]"""));
        String pem = runtime.evalScriptlet("$server.cert").toString();
        KeyStore keys = KeyStore.getInstance(new File("src/test/resources/localhost.p12"), "changeit".toCharArray());
        // Splitting on the dashes leaves the body at index 2, after an empty piece and the BEGIN
        // label. It must decode to the keystore entry's DER bytes.
        assertArrayEquals(keys.getCertificate("localhost").getEncoded(), Base64.getMimeDecoder().decode(pem.split("-----")[2]));
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"));
    }

    /** A client that trusts only cacerts needs a JVM of its own: the default context is made once. */
    @Test
    public void anUntrustedServerGivesVerifyResult20() throws Exception {
        // Only the key store is passed on, so the child's client keeps the JVM's default trust and
        // rejects the server's certificate.
        Process jruby = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.keyStore"), "-Djavax.net.ssl.keyStorePassword=changeit",
                "-cp", System.getProperty("java.class.path"), "org.jruby.Main", "-e", """
            require 'tls_pair'; client_io, server_io = tcp_pair
            Thread.new { SSLSocket.new(server_io).accept rescue nil }
            client = SSLSocket.new(client_io)
            print((client.connect rescue $!.class), ' ', client.verify_result)""").redirectErrorStream(true).start();
        // The \A delimiter makes next() return the whole output at once.
        String output = new Scanner(jruby.getInputStream()).useDelimiter("\\A").next();
        assertTrue(output, output.endsWith("OpenSSL::SSL::SSLError 20"));
    }

    @Test
    public void aGivenSessionIsResumed() {
        // The first run saves the session, the second passes it to tls_pair and must resume on
        // both ends, and the third must not. The client reads once before taking its session, so
        // records that follow the handshake are processed first.
        assertEquals("[[false, false], [true, true], [false, false]]", ruby("""
            session = nil
            [false, true, false].map do |resume|
              client, server = tls_pair(SSLContext.new, SSLContext.new, resume ? session : nil)
              server.syswrite('x'); client.sysread(1); session ||= client.session
              [client.session_reused?, server.session_reused?]
            end"""));
    }

    @Test
    public void alpnTakesTheServersFirstOfferedProtocol() {
        // The server settles on http/1.1, the protocol its own list shares with the client's
        // offer. A pair without ALPN gives nil, and NPN is always nil.
        assertEquals("[\"http/1.1\", \"http/1.1\", nil, nil]", ruby("""
            offer = SSLContext.new; offer.alpn_protocols = ['h2', 'http/1.1']
            accept = SSLContext.new; accept.alpn_protocols = ['http/1.1']
            client, server = tls_pair(offer, accept); plain, = tls_pair
            [client.alpn_protocol, server.alpn_protocol, plain.alpn_protocol, client.npn_protocol]"""));
    }
}
