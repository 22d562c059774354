# A TLS echo on 127.0.0.1: a server thread echoes what the client writes, and the client prints it.
require 'openssl'

server = TCPServer.new('127.0.0.1', 0)
echo = Thread.new do
  ssl = OpenSSL::SSL::SSLSocket.new(server.accept).accept
  ssl.syswrite(ssl.sysread(1024))
  ssl.stop
end
client = OpenSSL::SSL::SSLSocket.new(TCPSocket.new('127.0.0.1', server.addr[1])).connect
client.syswrite("hello over #{client.ssl_version}")
puts client.sysread(1024)
echo.join
