/*
 * Serves one accepted HTTP connection on its own thread. run passes each incoming request to the
 * shared HttpService until the connection closes or the thread is interrupted, then shuts the
 * connection down. destroy and finalize also shut it down, so another thread can end the loop.
 */
package app.net;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

public class ConnectionWorker extends Thread {
    private final HttpService service;
    private final HttpServerConnection connection;
    private final String webRoot;
    private android.os.Handler handler;

    public ConnectionWorker(
            final HttpService service, 
            final HttpServerConnection connection,
            String webRoot, Handler handler) {
        super();
        this.service = service;
        this.connection = connection;
        this.webRoot = webRoot;
        this.handler = handler;
    }
    
    /**
     * Shutting the connection down from another thread makes a blocked handleRequest fail with an
     * IOException, which run swallows before it exits.
     */
    public void destroy(){
    	try {
    		connection.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	handler = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
    	try {
			connection.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	super.finalize();
    }

    public void run() {
        // One context is reused for every request on this connection, so attributes stored by
        // handlers last as long as the connection.
        HttpContext context = new BasicHttpContext();
        try {
            // handleRequest blocks until the next request arrives, and isOpen turns false once the
            // service closes a connection that is not kept alive.
            while (!Thread.interrupted() && this.connection.isOpen()) {
                    this.service.handleRequest(this.connection, context);
            }
        } catch (ConnectionClosedException ex) {
            /* Client closed connection. */
        } catch (IOException ex) {
        } catch (HttpException ex) {
        } finally {
            // Because this runs in finally, the connection is shut down on every exit path,
            // including the swallowed protocol and I/O errors.
            try {
                this.connection.shutdown();
            } catch (IOException ignore) {}
        }
    }

}
