package d.a.a.a;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract  class e {
    protected int h = 0;
    private int i = -1;
    private int j = -1;
    private static final ServerSocketFactory l = ServerSocketFactory.getDefault();
    private static final SocketFactory k = SocketFactory.getDefault();
    protected Socket b = null;
    protected InputStream d_4 = null;
    protected OutputStream e_2 = null;
    protected int a = 0;
    protected int c = 0;
    protected SocketFactory f_3 = k;
    protected ServerSocketFactory g = l;

    public e() {
        // the default charset is looked up but not kept
        Charset.defaultCharset();
    }

    private void a(Closeable resource){
        if (resource != null){
            try {
                resource.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void b(Socket socket){
        if (socket != null){
            try{
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    protected void a() throws IOException{
        // The read timeout a is applied after connecting; 0 means no timeout.
        this.b.setSoTimeout(this.a);
        this.d_4 = this.b.getInputStream();
        this.e_2 = this.b.getOutputStream();
    }

    public void a(int port){
        this.c = port;
    }

    protected void a(int code, String message)
    {
        // The event is built only when c().a() is positive.
        if (c().a() > 0) {
            c().a(code, message);
        }
    }

    /**
     * Uses the port set by a(int), which is 0 by default.
     */
    public void a(String hostname) throws IOException{
        a(hostname,this.c);
    }

    public void a(String hostname,int port) throws IOException{
        a(InetAddress.getByName(hostname),port);
    }

    protected void a(String msgType,String msg){
        if (c().a() > 0)
            c().a(msgType,msg);
    }

    public void a(InetAddress hostname, int port) throws IOException{
        this.b = this.f_3.createSocket();
        // A value of -1 keeps the socket's default buffer size. Sizes are set before connect
        // because a receive buffer above 64 KB must be set before the connection is made.
        if (this.i != -1)
            this.b.setReceiveBufferSize(this.i);
        if (this.j != -1)
            this.b.setSendBufferSize(this.j);
        // h is the connect timeout; 0 waits without limit.
        this.b.connect(new InetSocketAddress(hostname,port),this.h);
        a();
    }

    /**
     * Requires an open connection; with b null, e() throws.
     */
    public boolean a(Socket socket){
        return socket.getInetAddress().equals(e());
    }

    /**
     * Closes the socket and both streams, ignoring errors, then nulls them; g() returns false
     * afterwards and a second call is harmless.
     */
    public void b() {
        b(this.b);
        a(this.d_4);
        a(this.e_2);
        this.b = null;
        this.d_4 = null;
        this.e_2 = null;
    }

    public void b(int timeout) throws SocketException{
        this.b.setSoTimeout(timeout);
    }

    protected abstract d_2 c();

    public InetAddress d(){
        return this.b.getLocalAddress();
    }

    public InetAddress e(){
        return this.b.getInetAddress();
    }

    public int f() throws SocketException{
        return this.b.getSoTimeout();
    }

    public boolean g(){
        if (this.b == null)
            return false;
        return this.b.isConnected();
    }
}
