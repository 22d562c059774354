/*
 * Registers the Ruby-visible methods of org.jruby.ext.openssl.SSLSocket on a Ruby class so that
 * Ruby code can call them. Each entry follows the same three steps: build an invoker object bound
 * to the class with a visibility, describe the target Java method to populateMethod, then install
 * the invoker under its Ruby name. After every method is installed, a second pass records on the
 * runtime how each Java method name maps to its Ruby name. Three Ruby names differ from the Java
 * ones (sync=, session= and session_reused?), and to_io is added as an alias of io.
 */
package org.jruby.gen;

import org.jruby.Ruby;
import org.jruby.RubyModule;
import org.jruby.internal.runtime.methods.JavaMethod;

/**
 * Extends TypePopulator, which supplies populateMethod, so the entries below only need to list the
 * per-method details.
 */
public class org$jruby$ext$openssl$SSLSocket$POPULATOR extends org.jruby.anno.TypePopulator {
    /**
     * cls is the Ruby class that receives the methods; clazz is not read anywhere in this body.
     * The whole body runs straight through with no branches, so every method is installed on each
     * call.
     */
    public void populate(RubyModule cls, Class clazz) {
        // The runtime is read once from cls because the closing addBoundMethod pass needs it,
        // while the method entries work on cls alone.
        Ruby runtime = cls.getRuntime();
        // One variable is reused for every invoker, since each entry finishes with the invoker in
        // place on cls before the next one overwrites the variable.
        JavaMethod method;

        // Entries with an arity of 0 pass a parameter array without IRubyObject, so these methods
        // take no Ruby arguments. The invoker receives cls and the visibility, and PUBLIC makes
        // the method callable from outside the object.
        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$peer_cert_chain(cls, org.jruby.runtime.Visibility.PUBLIC);
        // populateMethod takes the invoker, the Ruby arity, the Java method name, two flags that
        // are false for every entry here, the declaring Java class, the Java name again, the Java
        // return type and the Java parameter types. In this entry the parameter list holds only
        // ThreadContext, so the Java method gets the calling thread's context and no Ruby
        // argument.
        populateMethod(method, 0, "peer_cert_chain", false, false, org.jruby.ext.openssl.SSLSocket.class, "peer_cert_chain", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        // The method is stored on cls under its Ruby name, which is the string given here and not
        // the Java name passed to populateMethod.
        cls.addMethodAtBootTimeOnly("peer_cert_chain", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$session(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "session", false, false, org.jruby.ext.openssl.SSLSocket.class, "session", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("session", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$accept(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "accept", false, false, org.jruby.ext.openssl.SSLSocket.class, "accept", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("accept", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$pending(cls, org.jruby.runtime.Visibility.PUBLIC);
        // An empty parameter array means the Java method pending takes no ThreadContext. It runs
        // only on the receiver, unlike peer_cert_chain or session just above.
        populateMethod(method, 0, "pending", false, false, org.jruby.ext.openssl.SSLSocket.class, "pending", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {});
        cls.addMethodAtBootTimeOnly("pending", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$alpn_protocol(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "alpn_protocol", false, false, org.jruby.ext.openssl.SSLSocket.class, "alpn_protocol", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("alpn_protocol", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$connect_nonblock(cls, org.jruby.runtime.Visibility.PUBLIC);
        // Arity -1 registers connect_nonblock as taking a variable number of Ruby arguments, while
        // the listed Java parameters include only ThreadContext. Which arguments reach the Java
        // side is up to the invoker class.
        populateMethod(method, -1, "connect_nonblock", false, false, org.jruby.ext.openssl.SSLSocket.class, "connect_nonblock", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("connect_nonblock", method);

        // With arity 1, the parameter list holds ThreadContext followed by one IRubyObject, which
        // is the single Ruby argument.
        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$1$0$set_sync(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 1, "set_sync", false, false, org.jruby.ext.openssl.SSLSocket.class, "set_sync", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class, org.jruby.runtime.builtin.IRubyObject.class});
        // The Java method set_sync is exposed as the Ruby setter sync=, so `socket.sync = true`
        // ends up here. The Java name only appears in populateMethod and in the bound-method pass.
        cls.addMethodAtBootTimeOnly("sync=", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$cipher(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "cipher", false, false, org.jruby.ext.openssl.SSLSocket.class, "cipher", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {});
        cls.addMethodAtBootTimeOnly("cipher", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$ssl_version(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "ssl_version", false, false, org.jruby.ext.openssl.SSLSocket.class, "ssl_version", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("ssl_version", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$peer_cert(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "peer_cert", false, false, org.jruby.ext.openssl.SSLSocket.class, "peer_cert", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("peer_cert", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$context(cls, org.jruby.runtime.Visibility.PUBLIC);
        // context declares SSLContext as its Java return type instead of IRubyObject, and its
        // empty parameter array means it needs no ThreadContext.
        populateMethod(method, 0, "context", false, false, org.jruby.ext.openssl.SSLSocket.class, "context", org.jruby.ext.openssl.SSLContext.class, new Class[] {});
        cls.addMethodAtBootTimeOnly("context", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$1$0$set_session(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 1, "set_session", false, false, org.jruby.ext.openssl.SSLSocket.class, "set_session", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class, org.jruby.runtime.builtin.IRubyObject.class});
        cls.addMethodAtBootTimeOnly("session=", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$accept_nonblock(cls, org.jruby.runtime.Visibility.PUBLIC);
        // accept_nonblock uses arity -1 like connect_nonblock, so the Ruby arity is variable even
        // though the Java parameters list only ThreadContext.
        populateMethod(method, -1, "accept_nonblock", false, false, org.jruby.ext.openssl.SSLSocket.class, "accept_nonblock", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("accept_nonblock", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$cert(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "cert", false, false, org.jruby.ext.openssl.SSLSocket.class, "cert", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("cert", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$sysread(cls, org.jruby.runtime.Visibility.PUBLIC);
        // sysread has arity -1, and its Java parameters are ThreadContext plus one IRubyObject.
        populateMethod(method, -1, "sysread", false, false, org.jruby.ext.openssl.SSLSocket.class, "sysread", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class, org.jruby.runtime.builtin.IRubyObject.class});
        cls.addMethodAtBootTimeOnly("sysread", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$state(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "state", false, false, org.jruby.ext.openssl.SSLSocket.class, "state", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {});
        cls.addMethodAtBootTimeOnly("state", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$stop(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "stop", false, false, org.jruby.ext.openssl.SSLSocket.class, "stop", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("stop", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$io(cls, org.jruby.runtime.Visibility.PUBLIC);
        // io declares RubyIO as its Java return type and takes no ThreadContext.
        populateMethod(method, 0, "io", false, false, org.jruby.ext.openssl.SSLSocket.class, "io", org.jruby.RubyIO.class, new Class[] {});
        cls.addMethodAtBootTimeOnly("io", method);
        // The alias is defined right after io is installed, so the method it points to already
        // exists on cls. Calling to_io then runs the same io method.
        cls.defineAlias("to_io", "io");

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$sysread_nonblock(cls, org.jruby.runtime.Visibility.PUBLIC);
        // sysread_nonblock has the same shape as sysread: arity -1, with ThreadContext and one
        // IRubyObject as its Java parameters.
        populateMethod(method, -1, "sysread_nonblock", false, false, org.jruby.ext.openssl.SSLSocket.class, "sysread_nonblock", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class, org.jruby.runtime.builtin.IRubyObject.class});
        cls.addMethodAtBootTimeOnly("sysread_nonblock", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$sync(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "sync", false, false, org.jruby.ext.openssl.SSLSocket.class, "sync", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("sync", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$verify_result(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "verify_result", false, false, org.jruby.ext.openssl.SSLSocket.class, "verify_result", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("verify_result", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$1$0$syswrite(cls, org.jruby.runtime.Visibility.PUBLIC);
        // syswrite has a fixed arity of 1: the data to write arrives as the single IRubyObject
        // after ThreadContext.
        populateMethod(method, 1, "syswrite", false, false, org.jruby.ext.openssl.SSLSocket.class, "syswrite", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class, org.jruby.runtime.builtin.IRubyObject.class});
        cls.addMethodAtBootTimeOnly("syswrite", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$syswrite_nonblock(cls, org.jruby.runtime.Visibility.PUBLIC);
        // syswrite_nonblock has arity -1, unlike syswrite's fixed 1, while keeping the same two
        // Java parameters.
        populateMethod(method, -1, "syswrite_nonblock", false, false, org.jruby.ext.openssl.SSLSocket.class, "syswrite_nonblock", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class, org.jruby.runtime.builtin.IRubyObject.class});
        cls.addMethodAtBootTimeOnly("syswrite_nonblock", method);

        // initialize is the only entry built with PRIVATE visibility, so ordinary Ruby callers
        // cannot call it on an existing object. Ruby object construction still reaches it.
        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$initialize(cls, org.jruby.runtime.Visibility.PRIVATE);
        // initialize receives its Ruby arguments as an IRubyObject array together with arity -1.
        // This lets the Java side take any number of arguments in one parameter.
        populateMethod(method, -1, "initialize", false, false, org.jruby.ext.openssl.SSLSocket.class, "initialize", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class, org.jruby.runtime.builtin.IRubyObject[].class});
        cls.addMethodAtBootTimeOnly("initialize", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$connect(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "connect", false, false, org.jruby.ext.openssl.SSLSocket.class, "connect", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {org.jruby.runtime.ThreadContext.class});
        cls.addMethodAtBootTimeOnly("connect", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$session_reused_p(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "session_reused_p", false, false, org.jruby.ext.openssl.SSLSocket.class, "session_reused_p", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {});
        // The Java method session_reused_p is exposed under the Ruby predicate name
        // session_reused?, since the question mark is not allowed in a Java identifier.
        cls.addMethodAtBootTimeOnly("session_reused?", method);

        method = new org.jruby.ext.openssl.SSLSocket$INVOKER$i$0$0$npn_protocol(cls, org.jruby.runtime.Visibility.PUBLIC);
        populateMethod(method, 0, "npn_protocol", false, false, org.jruby.ext.openssl.SSLSocket.class, "npn_protocol", org.jruby.runtime.builtin.IRubyObject.class, new Class[] {});
        // npn_protocol is the last method installed; after it, cls holds every entry above plus
        // the to_io alias.
        cls.addMethodAtBootTimeOnly("npn_protocol", method);

        // Each addBoundMethod call passes the Java class name, the Java method name and the Ruby
        // name. The pass lists the same methods as the entries above, in the same order, and adds
        // no alias for to_io.
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "peer_cert_chain", "peer_cert_chain");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "session", "session");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "accept", "accept");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "pending", "pending");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "alpn_protocol", "alpn_protocol");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "connect_nonblock", "connect_nonblock");
        // This is one of the three pairs whose Java and Ruby names differ. Here set_sync is
        // recorded as sync=, matching the name it was installed under on cls.
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "set_sync", "sync=");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "cipher", "cipher");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "ssl_version", "ssl_version");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "peer_cert", "peer_cert");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "context", "context");
        // set_session is recorded as session=, the name it was installed under on cls.
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "set_session", "session=");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "accept_nonblock", "accept_nonblock");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "cert", "cert");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "sysread", "sysread");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "state", "state");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "stop", "stop");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "io", "io");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "sysread_nonblock", "sysread_nonblock");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "sync", "sync");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "verify_result", "verify_result");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "syswrite", "syswrite");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "syswrite_nonblock", "syswrite_nonblock");
        // initialize is recorded by name only; the PRIVATE visibility was set on the invoker at
        // installation and is not repeated here.
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "initialize", "initialize");
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "connect", "connect");
        // session_reused_p is paired with session_reused?, the last of the three renamed methods.
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "session_reused_p", "session_reused?");
        // This is the final mapping, and with it the bound-method pass covers every method
        // installed on cls.
        runtime.addBoundMethod("org.jruby.ext.openssl.SSLSocket", "npn_protocol", "npn_protocol");
    }
}
