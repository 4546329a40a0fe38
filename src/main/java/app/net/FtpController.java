/*
 * Wraps a commons-net FTPClient to log in, browse and download from an FTP server, reporting to an
 * Android Handler with Messages whose what code gives the outcome: 1 logged in, 2 connect or login
 * failed, 3 listing refreshed, 4 listing failed, 5 download finished, 6 download error, 7 download
 * progress. connect has to succeed first, because the other methods return early when the client
 * is not connected. Most operations run on a new thread and store the listing in files, which
 * sortedFiles later sorts and filters. rootDir and currentDir record where the session began and
 * where it is now.
 */
package app.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elbelix.myreader.ui.bookshelf.AddBookFromDirsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpController {
	private final int connectTimeout = 10000;//连接超时毫秒
	private final String defaultEncoding = "utf-8";
	private final int defaultPort = 21;
	
	/**
	 * connect sets rootDir once after login, and every listFiles call updates currentDir.
	 * changeToParent compares the two so it never climbs above the login directory.
	 */
	String rootDir = null, currentDir = null;

	
	private FTPClient client = null;

	private String host = null;
	private String user = null;
	private String password = null;
	private int port = defaultPort;
	private String encoding = defaultEncoding;
	private Handler handler;
	/**
	 * Latest listing, written by the refresh and changeToParent threads. It stays null until a
	 * listing succeeds and is set back to null when one fails.
	 */
	private FTPFile[] files = null;
	protected boolean cancelled = false;
	
	/**
	 * 构造函数
	 * @param host 地址
	 * @param port 端口，为0或-1时使用默认端口
	 * @param user 用户名
	 * @param password 密码
	 */
	public FtpController(String host, int port, String user, String password,
			String encoding, Handler handler){
		super();
		client = new FTPClient();
		this.host = host;
		// Only 0 and -1 fall back to 21, so FtpController(h, 0, ...) connects on port 21. Any
		// other value, including other negatives, is kept as given.
		if(port == 0 || port == -1) this.port = defaultPort;
		else this.port = port;
		this.user = user;
		this.password = password;
		// An empty string keeps utf-8. A null encoding throws NullPointerException here.
		if(encoding.length() > 0) this.encoding = encoding;
		this.handler = handler;
	}
	
	/**
	 * Puts one string under key in the Message's Bundle and uses which as the what code. handler
	 * must be non-null when this runs.
	 */
	private void sendReply(int which, String key, String msg){
		Message message = new Message();
		Bundle bundle = new Bundle();
		
		message.what = which;	

		bundle.putString(key, msg);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	/**
	 * Works like sendReply but with three key/value pairs. download uses it for the percent,
	 * received and total byte counts.
	 */
	private void sendProgress(int which, String key, String msg,
			String key2, String msg2, String key3, String msg3){
		Message message = new Message();
		Bundle bundle = new Bundle();
		
		message.what = which;	

		bundle.putString(key, msg);
		bundle.putString(key2, msg2);
		bundle.putString(key3, msg3);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	/**
	 * 过滤目录文件
	 */
	private FTPFile[] filterFiles(){
		// Keeps every directory, plus plain files whose whole name matches the regex from
		// AddBookFromDirsActivity.getFileRegex(), since String.matches needs a full match. The
		// original order is kept.
		if(files == null) return null;
		String fileRegex = AddBookFromDirsActivity.getFileRegex();
		ArrayList<FTPFile> validFiles = new ArrayList<FTPFile>();
		for (FTPFile file : files) {
			if(file.isDirectory()) 
				validFiles.add(file);
			else{
				if(file.getName().matches(fileRegex))
					validFiles.add(file);
			}
		}
		FTPFile[] fileAry = validFiles.toArray(new FTPFile[validFiles.size()]);
		return fileAry;
	}
	
	public String getHost() {
		return (host == null) ? "" : host;
	}

	public void changeDirectory(final FTPFile file){
		if(client == null) return ;
		if(!client.isConnected()) return ;
		new Thread(){
			@Override
			public void run() {
				try {
					// The name is resolved relative to the current remote directory. A refused
					// change sends no message at all.
					if(client.changeWorkingDirectory(file.getName())){     
			        	refresh();
					}
				} catch (IOException e) { e.printStackTrace(); }
			}
		}.start();
	}
	
	/**
	 * Returns false without starting a thread when not connected or already at the login
	 * directory. true only means the attempt started, and the result arrives as message 3 or 4.
	 */
	public boolean changeToParent() {
		if(client == null) return false ;
		if(!(client.isConnected() && client.isAvailable())) return false;
		if(rootDir != null && currentDir != null &&
				rootDir.equals(currentDir)){
			return false;
		}
		
		new Thread(){
			public void run() {
				super.run();
				try {
					boolean result = client.changeToParentDirectory();
					files = listFiles();
					currentDir = client.printWorkingDirectory();
					// Message 3 needs both the parent change and the new listing to succeed.
					// Otherwise message 4 carries the server's last reply.
					if(files != null && result){
						sendReply(3, 
								"ReturnMsg", client.getReplyString());
					}
					else sendReply(4,
							"ReturnMsg", client.getReplyString());
				} catch (IOException e) { e.printStackTrace(); }
			}
		}.start();
		
		return true;
	}
	
	/**
	 * 退出服务器，关闭连接
	 */
	public boolean abort() {
		// The disconnect is only attempted while connected, and the method returns true either
		// way.
		if((client.isConnected() && client.isAvailable())){
			new Thread(){
				public void run() {
					super.run();
					try {
						if(client != null && client.isConnected()){
							// abort sends ABOR to stop any transfer in progress before disconnect
							// closes the control connection.
							client.abort();
							client.disconnect();
						}
					} catch (IOException e) { e.printStackTrace(); }
				}
			}.start();
		}
		return true;
	}
	
	/**
	 * 连接并登录ftp服务器
	 */
	public boolean connect(){
		// Returns false only when client is null. Otherwise it returns true at once, and the
		// result arrives later as message 1 or 2.
		if(client == null) return false;
		new Thread(){
			@Override
			public void run() {
				try{		
					client.setControlEncoding(encoding);
					client.setConnectTimeout(connectTimeout);
					try {
						// A failure to reach the server reports the exception text as message 2
						// and stops before any login.
						client.connect(host, port);
					} catch (SocketException e1) {
						sendReply(2, "ReturnMsg", 
								e1.getLocalizedMessage());
						return ;
					} catch (IOException e1) {
						sendReply(2, "ReturnMsg", 
								e1.getLocalizedMessage());
						return ;
					}

					boolean loggedIn;
					// An empty user name logs in as anonymous with an empty password.
					if(user.equals("")) loggedIn = client.login("anonymous", "");
					else  loggedIn = client.login(user, password);
					if (!loggedIn) {
						String reply = client.getReplyString(); // disconnect clears it
						client.disconnect();
						sendReply(2, "ReturnMsg", reply);
						return ;
					}
					
					// Binary type keeps book files byte-for-byte. Passive mode makes the client
					// open the data connections.
					client.setFileType(FTPClient.BINARY_FILE_TYPE);
					client.enterLocalPassiveMode();
					// enterLocalPassiveMode only changes local state, so the reply checked here is
					// the server's answer to the TYPE command.
					if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
						String reply = client.getReplyString(); // disconnect clears it
						client.abort();
						client.disconnect();
						sendReply(2, "ReturnMsg", 
								reply);
						return ;
					}
					// Recorded as the top limit that changeToParent will not go above.
					rootDir = client.printWorkingDirectory();
					sendReply(1, "ReturnMsg", 
							client.getReplyString());
					return ;
				}
				catch (IOException ex) {
					ex.printStackTrace();
					System.out.println(">>>>>FTP服务器连接登录失败，请检查连接参数是否正确，或者网络是否通畅*********");
					sendReply(2, "ReturnMsg", 
							ex.getLocalizedMessage());
					return ;
				}
			}
		}.start();
		
		return true;
	}
	
	/**
	 * 下载文件
	 * @param savePath 存储到手机的目录
	 * @param fileName 远程ftp文件
	 */
	public boolean download(final String savePath, final String fileName){   
	    // Requires a live, logged-in connection and non-empty arguments. Otherwise it returns
	    // false before starting a thread.
	    if(!(client.isConnected() && client.isAvailable())){ 
	    	System.out.println(">>>>>FTP服务器连接已经关闭或者连接无效*********");
	    	return false; 
	    }
	    if(savePath.equals("") || fileName.equals("")){
			System.out.println(">>>>>下载时遇到本地存储路径或者ftp服务器文件路径为空，放弃...*********");
			return false;
		}
	    new Thread(){
	    	public void run() {
				super.run();
				try {
				    
				    // Only the first entry of the remote listing for fileName is used. An empty
				    // listing sends message 6.
				    FTPFile[] files = client.listFiles(fileName);   
				    if (files.length < 1) {
				    	sendReply(6, 
								"ReturnMsg", "File not exist!");
				    	return;   
				    }   
				    FTPFile file = files[0];
				    OutputStream outs = null;
				    InputStream input = null;
				    
				    long lSize = file.getSize();
					
					if(file.isFile()){
						// Rejects any name whose canonical path leaves savePath. For example,
						// "../x" resolves above the base and gets "Invalid file name!". The
						// separator appended to basePath stops a sibling such as "/books2" from
						// passing as being inside "/books".
						File localFile = new File(savePath, fileName);   
						String basePath = new File(savePath).getCanonicalPath();
						if (!basePath.endsWith(File.separator)) basePath += File.separator;
						if (!localFile.getCanonicalPath().startsWith(basePath)) {
							sendReply(6, 
									"ReturnMsg", "Invalid file name!");
							return;
						}
						// The local parent directory is not created. It must already exist.
						if (!localFile.getParentFile().exists()) {
							sendReply(6, 
									"ReturnMsg", "Local directory not writable!");
							return;
						}
						if (localFile.exists()) localFile.delete();   
						outs = new FileOutputStream(localFile);  
						client.enterLocalPassiveMode();// 设置被动模式 
						// retrieveFileStream opens the data connection. A null result means the
						// server refused the transfer.
						input = client.retrieveFileStream(file.getName());   
						if(input != null){
							int iBufLen = 4096;
							int len = 0;
							long total = 0;
							byte[] buf = new byte[iBufLen + 1];
							while (true) {
								len = input.read(buf, 0, iBufLen);
								if (len <= 0) {
									break;
								}
								outs.write(buf, 0, len);
								total += len;
								// Percent is computed from bytes so far over the listed size. For
								// example, 2048 of 8192 bytes gives 25, sent as message 7 after
								// every chunk.
								int progress = (int)(total * 100 / lSize);
								sendProgress(7, "percent", 
										String.valueOf(progress), "received", 
										String.valueOf(total), "total", 
										String.valueOf(lSize));
							}
							outs.close();
							input.close();
							// Reads the server's transfer-complete reply, which has to be consumed
							// after the data stream closes and before the next command on the
							// control connection.
							client.completePendingCommand();
							outs.flush();
							outs.close();
							outs = null;
							sendReply(5, "Filename", 
									localFile.getAbsolutePath());
							System.out.println(">>>>>FTP服务器文件下载完毕*********" + file.getName());
						}
						else sendReply(6, 
								"ReturnMsg", "Can not dowload file!");
					}
					
				} catch (IOException e) { 
					e.printStackTrace(); 
					sendReply(6, 
							"ReturnMsg", e.getLocalizedMessage());
				}
			}
	    }.start();
	    
		return false;
	}
	
	
	/**
	 * Runs on the calling thread, which is why the other methods call it from their worker
	 * threads. It returns null when not connected or on IOException, and it also updates
	 * currentDir.
	 */
	public FTPFile[] listFiles(){
		if(client == null) return null;
		if(!(client.isConnected() && client.isAvailable())) return null;
		try {
			FTPFile[] files = client.listFiles();
			currentDir = client.printWorkingDirectory();
			return files;
		} catch (IOException e) { 
			e.printStackTrace();
		}
		return null;  	
	}
	
	/**
	 * Replaces files with a fresh listing and reports message 3, or message 4 with the server's
	 * reply when the listing fails.
	 */
	public void refresh(){
		if(client == null) return ;
		if(!client.isConnected()) return ;
		new Thread(){
			@Override
			public void run() {
				super.run();		
				files = listFiles();
				if(files != null){
					sendReply(3, 
							"ReturnMsg", client.getReplyString());
				}
				else sendReply(4, 
						"ReturnMsg", client.getReplyString());
			}
		}.start();
	}
	
	/**
	 * Sorts the shared files array in place and then filters it, so a listing must already exist,
	 * since Arrays.sort throws on a null array.
	 */
	public FTPFile[] sortedFiles(){
		Arrays.sort(files, new Comparator<FTPFile>() {
			@Override
			public int compare(FTPFile a, FTPFile b) {
				// Directories come before files, and within each group entries are ordered by
				// name.
				if(a.isDirectory() && !b.isDirectory()) return -1;
				else if(!a.isDirectory() && b.isDirectory()) return 1;
				else if((a.isDirectory() && b.isDirectory()) || (!a.isDirectory() && !b.isDirectory()))
					if(a.getName().compareTo(b.getName()) <= 0) return -1;
				return 1;
			}
		});
		
		return filterFiles();
	} 
	

}
