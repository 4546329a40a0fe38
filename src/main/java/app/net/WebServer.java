/*
 * Runs a small HTTP server on its own thread. run binds a ServerSocket on port and registers
 * handlers by URI pattern. It then accepts clients in a loop, sending each client's IP to the
 * Handler as message 1 and giving each connection to a ConnectionWorker thread. setBooks and
 * setWebRoot must be called before start, because run passes their values to the handlers once.
 * shutdown closes the socket from another thread to break the blocking accept.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elbelix.myreader.ui.bookshelf.BookRecord;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer extends Thread{
	/**
	 * True only while the accept loop runs. shutdown clears it, so the IOException that the closed
	 * socket causes in accept is not printed.
	 */
	private boolean running = false;
	private volatile boolean stopped = false; // shutdown was called, maybe before run bound the socket
	private List<BookRecord> books = null;
	private String webRoot;
	private int port;
	private volatile ServerSocket serverSocket;
	private String baseDir;
	private Context context;
	private Handler handler;

    public WebServer(int port, String root, Context context, Handler handler) {
    	this.port = port;
    	baseDir = root;
    	this.context = context;
    	this.handler = handler;
    }

    
    public void shutdown(){
    	this.running = false;
    	stopped = true;
    	handler = null;
    	try {
    		books = null;
			if(serverSocket != null) serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    public void setBooks(List<BookRecord> all){
    	books = all;
    }
    
    public void setWebRoot(String root){
    	webRoot = root;
    }
    
	public void run() {
    	try {
	        // Asks for a backlog of 5 pending connections.
	        serverSocket = new ServerSocket(port, 5);
	        // shutdown may run before serverSocket is assigned, when it has nothing to close. This
	        // check catches that case, and finally then closes the new socket.
	        if (stopped) return;
	        Socket socket = null;
	
	        // Set up the HTTP protocol processor
	        BasicHttpProcessor httpproc = new BasicHttpProcessor();
	        httpproc.addInterceptor(new ResponseDate());
	        httpproc.addInterceptor(new ResponseServer());
	        httpproc.addInterceptor(new ResponseContent());
	        httpproc.addInterceptor(new ResponseConnControl());
	
	        // Set up request handlers
	        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
	        // Paths ending in "..zip" or "..del" go to their own handlers and every other path
	        // falls to "*", because the registry prefers the longer matching pattern. The handlers
	        // receive books and webRoot as they are at this moment.
	        registry.register("*..zip", new ZipDownloadHandler(baseDir));
	        registry.register("*..del", new FileDeleteHandler(baseDir));
	        registry.register("*", new WebFileHandler(books, baseDir, context, webRoot, handler));
	        
	        // Set up the HTTP service
	        HttpService httpService = new HttpService(httpproc,
	                new DefaultConnectionReuseStrategy(),
	                new DefaultHttpResponseFactory());
	        HttpParams params = new BasicHttpParams();
	        // Sets 10-second read and connect timeouts and a 64 KB socket buffer, turns off the
	        // stale-connection check and Nagle's algorithm, and sets the Server header value.
	        params
	        	.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000)
	        	.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000)
	        	.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 1024 * 64)
	        	.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
	        	.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
	            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "WebServer/1.1");
	        httpService.setParams(params);
	        httpService.setHandlerResolver(registry);
	            
	        running = true;
	        while (running && !Thread.interrupted()) {
	            // Set up HTTP connection
	            socket = this.serverSocket.accept();
	            String addr = socket.getRemoteSocketAddress().toString();
	            // The remote address prints as "/ip:port" for a peer known by address, so the text
	            // between the slash and the first colon is its IP.
	            String ipAddr = addr.substring(addr.indexOf('/')+1, addr.indexOf(':'));
	            Message message = new Message();
	    		message.what = 1;
	    		message.obj = ipAddr;
	    		Handler h = handler; // shutdown may have cleared it since accept returned
	    		if (h != null) h.sendMessage(message);
	            DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
	
	            // Start worker thread
	            Thread t = new ConnectionWorker(httpService, conn, webRoot, handler);
	            // Binding with the same params applies the 10-second SO_TIMEOUT to each client
	            // connection.
	            conn.bind(socket, params);
	            t.start();
	           
	        }
    	} catch (IOException e) { 
        	// An IOException while running counts as a real failure and is printed. One raised
        	// after shutdown closed the socket is expected and stays silent.
        	if (running) {
				e.printStackTrace();
				running = false;
			}
        	
		}
    	finally{
    		try{
    			if(this.serverSocket != null)
    				this.serverSocket.close();
    		}
    		catch(IOException e){ e.printStackTrace(); }
    	}
    }
}
