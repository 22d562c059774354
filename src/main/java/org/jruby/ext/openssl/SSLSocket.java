/*
 * Drives an SSLEngine by hand over three buffers. Records the engine produces collect in netOut
 * and go out through io's syswrite or write_nonblock. Bytes from io's readpartial or read_nonblock
 * collect in netIn, and decrypted data waits in appIn until sysread takes it. The first connect or
 * accept creates the engine; every later call resumes the same handshake. Blocking and
 * non-blocking calls share one path and differ only in which io methods they call and what happens
 * when io cannot go on.
 */
package org.jruby.ext.openssl;

import java.nio.ByteBuffer;
import java.security.cert.*;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.jruby.*;
import org.jruby.anno.JRubyMethod;
import org.jruby.exceptions.RaiseException;
import org.jruby.runtime.*;
import org.jruby.runtime.builtin.IRubyObject;
import org.jruby.util.ByteList;

/**
 * OpenSSL::SSL::SSLSocket: TLS on the platform's SSLEngine over a Ruby IO, whose own Ruby methods
 * carry the encrypted bytes. InvokerGenerator writes the invokers from these annotations and the
 * populator in org.jruby.gen installs them.
 */
public class SSLSocket extends RubyObject {
    /**
     * Has zero capacity, so it serves as a source with no data for wrap and as the starting value
     * of the three buffers. grow replaces it on first use rather than writing into it.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private RubyIO io;
    private SSLContext sslContext;
    private SSLEngine engine;
    // In write mode: encrypted bytes read from io, encrypted bytes for io, decrypted bytes not yet read.
    private ByteBuffer netIn = EMPTY, netOut = EMPTY, appIn = EMPTY;
    // The platform caches a client session under its engine's peer host and port for the next engine
    // made for them. Without session=, a client gets a port of its own (and a host without dots, so
    // no SNI), so nothing is resumed unasked.
    private static final AtomicInteger UNASKED_PORTS = new AtomicInteger();
    /**
     * Overwritten by session= with a saved session's peer host. Only client engines use it;
     * servers get null and -1.
     */
    private String host = "unasked";
    private int port = -1;
    /**
     * Wall-clock milliseconds taken just before the first wrap, for session_reused?.
     */
    private long handshakeStart;
    /**
     * established turns true only after the handshake's last records reached io. eof is sticky: it
     * is set when unwrap sees the engine closed or io reports end of stream.
     */
    private boolean established, eof;
    private int verifyResult;

    public SSLSocket(Ruby runtime, RubyClass type) {
        super(runtime, type);
    }

    /**
     * A context made here still uses the JVM's default keys and trust. No engine exists yet, so
     * session= can still be set before connect or accept.
     */
    @JRubyMethod(rest = true, visibility = Visibility.PRIVATE)
    public IRubyObject initialize(ThreadContext context, IRubyObject[] args) {
        Ruby runtime = context.runtime;
        Arity.checkArgumentCount(context, args, 1, 2);
        io = expect(args[0], args[0], RubyIO.class, "IO");
        sslContext = args.length > 1 ? expect(args[1], args[1], SSLContext.class, "OpenSSL::SSL::SSLContext")
                : new SSLContext(runtime, (RubyClass) runtime.getClassFromPath("OpenSSL::SSL::SSLContext"));
        return this;
    }

    @JRubyMethod(alias = "to_io")
    public RubyIO io() {
        return io;
    }

    @JRubyMethod
    public SSLContext context() {
        return sslContext;
    }

    @JRubyMethod
    public IRubyObject sync(ThreadContext context) {
        return io.callMethod(context, "sync");
    }

    @JRubyMethod(name = "sync=")
    public IRubyObject set_sync(ThreadContext context, IRubyObject sync) {
        return io.callMethod(context, "sync=", sync);
    }

    /**
     * The four handshake entry points differ only in role and blocking. Whichever runs first fixes
     * the role, because later calls reuse the engine it made.
     */
    @JRubyMethod
    public IRubyObject connect(ThreadContext context) {
        return handshake(context, true, true, null);
    }

    @JRubyMethod
    public IRubyObject accept(ThreadContext context) {
        return handshake(context, false, true, null);
    }

    @JRubyMethod
    public IRubyObject connect_nonblock(ThreadContext context) {
        return handshake(context, true, false, null);
    }

    @JRubyMethod
    public IRubyObject connect_nonblock(ThreadContext context, IRubyObject opts) {
        return handshake(context, true, false, opts);
    }

    @JRubyMethod
    public IRubyObject accept_nonblock(ThreadContext context) {
        return handshake(context, false, false, null);
    }

    @JRubyMethod
    public IRubyObject accept_nonblock(ThreadContext context, IRubyObject opts) {
        return handshake(context, false, false, opts);
    }

    @JRubyMethod
    public IRubyObject sysread(ThreadContext context, IRubyObject length) {
        return read(context, length, null, true, null);
    }

    @JRubyMethod
    public IRubyObject sysread(ThreadContext context, IRubyObject length, IRubyObject buffer) {
        return read(context, length, buffer, true, null);
    }

    @JRubyMethod
    public IRubyObject sysread_nonblock(ThreadContext context, IRubyObject length) {
        return read(context, length, null, false, null);
    }

    @JRubyMethod
    public IRubyObject sysread_nonblock(ThreadContext context, IRubyObject length, IRubyObject opts) {
        return read(context, length, null, false, opts);
    }

    @JRubyMethod
    public IRubyObject syswrite(ThreadContext context, IRubyObject data) {
        return write(context, data, true, null);
    }

    @JRubyMethod
    public IRubyObject syswrite_nonblock(ThreadContext context, IRubyObject data) {
        return write(context, data, false, null);
    }

    @JRubyMethod
    public IRubyObject syswrite_nonblock(ThreadContext context, IRubyObject data, IRubyObject opts) {
        return write(context, data, false, opts);
    }

    /**
     * appIn is kept in write mode, so its position counts decrypted bytes not yet returned. For
     * example, 5 decrypted bytes and a sysread of 2 leave 3.
     */
    @JRubyMethod
    public IRubyObject pending() {
        return getRuntime().newFixnum(appIn.position());
    }

    /** Sends close_notify; io stays open. */
    @JRubyMethod
    public IRubyObject stop(ThreadContext context) {
        // Without an engine no handshake began, so nothing is sent. closeOutbound makes the next
        // wrap emit close_notify. The flush blocks even if earlier calls did not.
        if (engine != null) {
            engine.closeOutbound();
            wrap(EMPTY);
            flush(context, true);
        }
        return context.nil;
    }

    @JRubyMethod
    public IRubyObject cert(ThreadContext context) {
        return pem(context, false, false);
    }

    @JRubyMethod
    public IRubyObject peer_cert(ThreadContext context) {
        return pem(context, true, false);
    }

    @JRubyMethod
    public IRubyObject peer_cert_chain(ThreadContext context) {
        return pem(context, true, true);
    }

    @JRubyMethod
    public IRubyObject cipher() {
        Ruby runtime = getRuntime();
        if (!established) return runtime.getNil();
        String suite = engine.getSession().getCipherSuite();
        // The key size comes from the suite name only: AES_128 gives 128, AES_256 or CHACHA20 give
        // 256, and anything else gives 0. The same number fills both trailing slots; for example,
        // TLS_AES_256_GCM_SHA384 gives 256, 256.
        int bits = suite.contains("AES_128") ? 128 : suite.contains("AES_256") || suite.contains("CHACHA20") ? 256 : 0;
        return runtime.newArray(runtime.newString(suite), runtime.newString(engine.getSession().getProtocol()),
                runtime.newFixnum(bits), runtime.newFixnum(bits));
    }

    @JRubyMethod
    public IRubyObject ssl_version(ThreadContext context) {
        return established ? context.runtime.newString(engine.getSession().getProtocol()) : context.nil;
    }

    @JRubyMethod
    public IRubyObject state() {
        // While handshaking this gives the engine's status name, such as NEED_UNWRAP.
        String state = engine == null ? "PINIT" : established ? "SSLOK" : engine.getHandshakeStatus().name();
        return getRuntime().newString(state);
    }

    @JRubyMethod
    public IRubyObject verify_result(ThreadContext context) {
        return context.runtime.newFixnum(verifyResult);
    }

    @JRubyMethod
    public IRubyObject session(ThreadContext context) {
        if (!established) return context.nil;
        RubyObject session = new RubyObject(context.runtime, (RubyClass) context.runtime.getClassFromPath("OpenSSL::SSL::Session"));
        session.dataWrapStruct(engine.getSession());
        return session;
    }

    @JRubyMethod(name = "session=")
    public IRubyObject set_session(ThreadContext context, IRubyObject value) {
        // The wrapped data is checked, not the Ruby object, so a String raises TypeError naming
        // the value.
        SSLSession session = expect(value, value.dataGetStruct(), SSLSession.class, "OpenSSL::SSL::Session");
        // Only the peer host and port are kept. The next client engine is created for that same
        // pair, which is the key the platform's cache looks sessions up by. Setting them after the
        // engine exists has no effect.
        host = session.getPeerHost();
        port = session.getPeerPort();
        return value;
    }

    /** The platform keeps a resumed session's creation time, so it predates this handshake. */
    @JRubyMethod(name = "session_reused?")
    public IRubyObject session_reused_p() {
        // A new session is created after handshakeStart, so its time is equal or later and gives
        // false; only a strictly earlier time counts as reused.
        return getRuntime().newBoolean(established && engine.getSession().getCreationTime() < handshakeStart);
    }

    @JRubyMethod
    public IRubyObject alpn_protocol(ThreadContext context) {
        String protocol = engine == null ? null : engine.getApplicationProtocol();
        return protocol == null || protocol.isEmpty() ? context.nil : context.runtime.newString(protocol);
    }

    /** The platform's TLS has no NPN. */
    @JRubyMethod
    public IRubyObject npn_protocol() {
        return getRuntime().getNil();
    }

    /** Runs the handshake as far as io allows; self when done, else what waitFor gives. */
    private IRubyObject handshake(ThreadContext context, boolean client, boolean blocking, IRubyObject opts) {
        if (engine == null) {
            // A client without session= gets the next counter value as its port, so each such
            // engine has a cache key of its own.
            engine = client ? sslContext.createEngine(host, port != -1 ? port : UNASKED_PORTS.incrementAndGet(), true)
                    : sslContext.createEngine(null, -1, false);
            handshakeStart = System.currentTimeMillis();
            wrap(EMPTY); // begins the handshake
        }
        // Each pass either advances the engine or returns because io cannot keep up. The buffers
        // keep their state, so a non-blocking retry re-enters here and carries on.
        while (true) {
            switch (engine.getHandshakeStatus()) {
            case NEED_TASK:
                for (Runnable task; (task = engine.getDelegatedTask()) != null; ) task.run();
                break;
            case NEED_WRAP:
                wrap(EMPTY);
                break;
            case NEED_UNWRAP:
                // After io's end of stream no record can arrive, so waiting would never progress.
                if (eof) throw sslError(context.runtime, "the peer closed the connection during the handshake");
                // A whole record already in netIn is used before io is touched.
                if (unwrap()) break;
                // Pending output goes out before reading, since the peer may be waiting for it; a
                // client's first flight must reach the server before any reply comes.
                if (!flush(context, blocking)) return waitFor(context, false, opts);
                if (!fill(context, blocking)) return waitFor(context, true, opts);
                break;
            // FINISHED or NOT_HANDSHAKING: the last handshake records may still sit in netOut, so
            // established is set only after they are flushed.
            default:
                if (!flush(context, blocking)) return waitFor(context, false, opts);
                established = true;
                return this;
            }
        }
    }

    /**
     * Touches io only while appIn is empty, so it can return fewer bytes than asked even when more
     * are on the way.
     */
    private IRubyObject read(ThreadContext context, IRubyObject length, IRubyObject buffer, boolean blocking, IRubyObject opts) {
        int max = RubyNumeric.num2int(length);
        // A record without application data, such as a TLS 1.3 session ticket, keeps the loop going.
        while (appIn.position() == 0) {
            if (eof) {
                if (!exception(context, opts)) return context.nil;
                throw context.runtime.newEOFError();
            }
            // fill returning true means data or eof arrived, and the loop tries again. In blocking
            // mode fill never returns false, so only non-blocking calls reach waitFor.
            if (!unwrap() && !fill(context, blocking)) return waitFor(context, true, opts);
        }
        // Flip, take min(length, held) bytes, then compact back to write mode with the rest at the
        // front. For example, 5 held and length 2 gives 2 bytes and leaves 3.
        appIn.flip();
        byte[] bytes = new byte[Math.min(max, appIn.remaining())];
        appIn.get(bytes);
        appIn.compact();
        RubyString string = RubyString.newStringNoCopy(context.runtime, bytes);
        return buffer == null ? string : buffer.convertToString().replace(string);
    }

    /** After a write that had to wait, netOut still holds that whole string: the retry sends it, once. */
    private IRubyObject write(ThreadContext context, IRubyObject data, boolean blocking, IRubyObject opts) {
        ByteList bytes = data.convertToString().getByteList();
        // An empty netOut means no earlier write is waiting, so data is encrypted now. Otherwise
        // only the held records are flushed and data is not wrapped again, which is why the retry
        // passes the same string.
        if (netOut.position() == 0) wrap(ByteBuffer.wrap(bytes.unsafeBytes(), bytes.begin(), bytes.realSize()));
        if (!flush(context, blocking)) return waitFor(context, false, opts);
        return context.runtime.newFixnum(bytes.realSize());
    }

    private void wrap(ByteBuffer source) {
        try {
            while (true) {
                // Stops once source is consumed or the engine is closed. With EMPTY as the source
                // that is after one successful wrap; the handshake loop asks again if the engine
                // needs more.
                Status status = engine.wrap(source, netOut).getStatus();
                // On overflow netOut is replaced by a bigger buffer holding the same bytes, and
                // the wrap is retried. From EMPTY the capacity becomes 2 × 0 plus the packet
                // buffer size.
                if (status == Status.BUFFER_OVERFLOW) netOut = grow(netOut, engine.getSession().getPacketBufferSize());
                else if (!source.hasRemaining() || status == Status.CLOSED) return;
            }
        } catch (SSLException e) {
            throw engineFailure(e);
        }
    }

    /** Unwraps one record of netIn into appIn; false when netIn holds no whole record. */
    private boolean unwrap() {
        // Like netOut and appIn, netIn stays in write mode between calls. It is flipped for the
        // engine here and compacted back in the finally, so a partial record stays at the front
        // for the next fill.
        netIn.flip();
        try {
            while (true) {
                switch (engine.unwrap(netIn, appIn).getStatus()) {
                case BUFFER_OVERFLOW:
                    appIn = grow(appIn, engine.getSession().getApplicationBufferSize());
                    break;
                case BUFFER_UNDERFLOW:
                    return false;
                case CLOSED:
                    // Normally the peer's close_notify. Returning true makes callers re-check eof.
                    eof = true;
                    return true;
                // One record used, which may be a handshake message with no application data.
                default:
                    return true;
                }
            }
        } catch (SSLException e) {
            throw engineFailure(e);
        } finally {
            netIn.compact();
        }
    }

    /** Reads what io has into netIn, setting eof at its end; false when io has nothing yet. */
    private boolean fill(ThreadContext context, boolean blocking) {
        // A full netIn, including the initial EMPTY, is grown first so the read length is never
        // zero. The length asked is exactly the free space, so put cannot overflow.
        if (!netIn.hasRemaining()) netIn = grow(netIn, engine.getSession().getPacketBufferSize());
        IRubyObject length = context.runtime.newFixnum(netIn.remaining()), got;
        if (blocking) {
            try {
                // readpartial waits for some bytes and raises EOFError at end of stream; that is
                // turned into nil here.
                got = io.callMethod(context, "readpartial", length);
            } catch (RaiseException e) {
                if (!context.runtime.getEOFError().isInstance(e.getException())) throw e;
                got = context.nil;
            }
        } else {
            got = io.callMethod(context, "read_nonblock", new IRubyObject[] { length, noException(context) });
            if (got instanceof RubySymbol) return false;
        }
        if (got.isNil()) {
            eof = true;
        } else {
            ByteList bytes = got.convertToString().getByteList();
            netIn.put(bytes.unsafeBytes(), bytes.begin(), bytes.realSize());
        }
        return true;
    }

    /** Writes netOut to io; false when io takes no more yet. */
    private boolean flush(ThreadContext context, boolean blocking) {
        // The finally compacts back, so bytes that io did not take stay at the front for the next
        // call.
        netOut.flip();
        try {
            while (netOut.hasRemaining()) {
                RubyString chunk = RubyString.newString(context.runtime, netOut.array(), netOut.position(), netOut.remaining());
                IRubyObject written = blocking ? io.callMethod(context, "syswrite", chunk)
                        : io.callMethod(context, "write_nonblock", new IRubyObject[] { chunk, noException(context) });
                if (!(written instanceof RubyInteger)) return false;
                // For example, 300 bytes pending and 120 written leave 180 for the next pass.
                netOut.position(netOut.position() + RubyNumeric.num2int(written));
            }
            return true;
        } finally {
            netOut.compact();
        }
    }

    /**
     * Takes a buffer in write mode and returns one in write mode with the same bytes at its front.
     * For example, capacity 100 holding 40 with more 50 gives capacity 250 holding 40.
     */
    private static ByteBuffer grow(ByteBuffer buffer, int more) {
        buffer.flip();
        return ByteBuffer.allocate(2 * buffer.capacity() + more).put(buffer);
    }

    private static RubyHash noException(ThreadContext context) {
        RubyHash opts = RubyHash.newHash(context.runtime);
        opts.fastASet(context.runtime.newSymbol("exception"), context.runtime.getFalse());
        return opts;
    }

    private static boolean exception(ThreadContext context, IRubyObject opts) {
        // True unless opts is a hash whose :exception is exactly false; nil, an empty hash or a
        // missing key keep exceptions on.
        return !(opts instanceof RubyHash) || ((RubyHash) opts).op_aref(context, context.runtime.newSymbol("exception")) != context.runtime.getFalse();
    }

    /** What a non-blocking call gives when io must become readable or writable first. */
    private static IRubyObject waitFor(ThreadContext context, boolean readable, IRubyObject opts) {
        // The EAGAIN errors raised here are rescued in Ruby as IO::WaitReadable or
        // IO::WaitWritable, ahead of an IO.select and a retry.
        if (!exception(context, opts)) return context.runtime.newSymbol(readable ? "wait_readable" : "wait_writable");
        throw readable ? context.runtime.newErrnoEAGAINReadableError("read would block")
                : context.runtime.newErrnoEAGAINWritableError("write would block");
    }

    /** This side's certificate or the peer's as PEM, or the peer's chain; nil when there is none. */
    private IRubyObject pem(ThreadContext context, boolean peer, boolean chain) {
        RubyArray pems = context.runtime.newArray();
        try {
            Certificate[] certificates = !established ? null
                    : peer ? engine.getSession().getPeerCertificates() : engine.getSession().getLocalCertificates();
            if (certificates == null) return context.nil;
            for (Certificate certificate : certificates) {
                // Base64 of the DER encoding in 64-character lines between the BEGIN and END
                // lines.
                pems.append(context.runtime.newString("-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getEncoded())
                        + "\n-----END CERTIFICATE-----\n"));
            }
        } catch (SSLPeerUnverifiedException e) {
            return context.nil;
        } catch (CertificateException e) {
            throw sslError(context.runtime, e.getMessage());
        }
        return chain ? pems : pems.first();
    }

    /** An SSLError for the engine's failure; verify_result gives OpenSSL's X509 verify code for it. */
    private RaiseException engineFailure(SSLException failure) {
        verifyResult = 0;
        // Stops at the first certificate error in the cause chain, testing the subclasses before
        // CertificateException. An expiry wrapped in a handshake failure gives 10, any other
        // CertificateException gives 20.
        for (Throwable cause = failure; cause != null && verifyResult == 0; cause = cause.getCause()) {
            if (cause instanceof CertificateExpiredException) verifyResult = 10;
            else if (cause instanceof CertificateNotYetValidException) verifyResult = 9;
            else if (cause instanceof CertificateException) verifyResult = 20;
        }
        return sslError(getRuntime(), failure.getMessage());
    }

    /**
     * Looked up by path at each call, so OpenSSL.load must have run in this runtime.
     */
    static RaiseException sslError(Ruby runtime, String message) {
        return runtime.newRaiseException((RubyClass) runtime.getClassFromPath("OpenSSL::SSL::SSLError"), message);
    }

    /**
     * value is what the TypeError names while held is what gets checked, which lets session= check
     * the struct wrapped in a Ruby object.
     */
    private <T> T expect(IRubyObject value, Object held, Class<T> type, String expected) {
        if (!type.isInstance(held)) throw getRuntime().newTypeError(value, expected);
        return type.cast(held);
    }
}
