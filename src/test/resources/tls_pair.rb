# Test helpers: a TCP pair over loopback, and a TLS client and server that shook hands on one.
require 'openssl'
include OpenSSL::SSL

def tcp_pair
  server = TCPServer.new('127.0.0.1', 0)
  [TCPSocket.new('127.0.0.1', server.addr[1]), server.accept]
ensure
  server.close
end

def tls_pair(client_ctx = SSLContext.new, server_ctx = SSLContext.new, session = nil)
  client_io, server_io = tcp_pair
  accepted = Thread.new { SSLSocket.new(server_io, server_ctx).accept }
  client = SSLSocket.new(client_io, client_ctx)
  client.session = session if session
  [client.connect, accepted.value]
end
