# require 'openssl': loads the extension's Java classes into this runtime.
require 'socket'
require 'jruby'
Java::OrgJrubyExtOpenssl::OpenSSL.load(JRuby.runtime)

class OpenSSL::SSL::SSLContext
  # The ALPN protocols a client offers, or a server accepts in its order of preference.
  attr_accessor :alpn_protocols
end
