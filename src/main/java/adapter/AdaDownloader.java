/*
 * Fetches the length and a byte range of one HTTP URL on a worker thread, so callers poll instead
 * of blocking. Public methods store a request code in type and notify; run takes it, resets type
 * and calls Downloader. Results return through cSize, rSize and content, which hold State_ codes
 * or null while a request is pending. A mobile-network proxy is detected at construction and used
 * for every connection.
 */
package adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

public final class AdaDownloader implements Runnable
{
	/**
	 * 2 << 20 is 2,097,152 bytes (2 MiB). It is the fallback length when the server reports none,
	 * and it caps the first buffer.
	 */
	public static final int MaxDownloadLength = (2 << 20);
	
	/**
	 * The states are negative so they cannot be confused with real sizes.
	 */
	public static final int State_Error = -1;
	public static final int State_Doing = -2;
	public static final int State_Unknow = -3; 
	
	private Downloader downloader;
	
	/**
	 * Volatile because the worker writes these and caller threads read them.
	 */
	private volatile int cSize = AdaDownloader.State_Unknow;
	private volatile int rSize = AdaDownloader.State_Unknow;
	
	private Thread thread;
	private boolean running = true;
	
	private Proxy proxy;
	private volatile byte[] content;
	/**
	 * Pending request code: 0 none, 1 size, 2 download, 3 close.
	 */
	private int type;
	
	private int start;
	private int length;
	
	public AdaDownloader(String httpURL)
	{
		downloader = new Downloader(httpURL);
		
		// A static setting, so it applies to every HttpURLConnection in the process.
		HttpURLConnection.setFollowRedirects(true);
		detectProxy();
		
		thread = new Thread(this);
		thread.start();
	}
	
	public void close()
	{
		// Code 3 makes run cancel the Downloader and leave its loop. interrupt wakes a waiting
		// worker, and join blocks until the worker ends, which can include a read in progress.
		type = 3;
		running = false;
		
		try
		{
			thread.interrupt();
			thread.join();
		}
		catch (Exception ex) {}
	}
	
	public void download(int start, int length)
	{
		// Ignored while rSize still reads State_Doing. content is cleared, so getContent gives
		// null until the worker stores a result.
		if (rSize != State_Doing)
		{
			type = 2;
			content = null;
			rSize = State_Doing;
			
			this.start = start;
			this.length = length;
			
			synchronized (this)
			{
				this.notify();
			}
		}
	}
	
	public byte[] getContent()
	{
		return content;
	}
	
	public int getContentSize()
	{
		// Only the first call starts the query. Later calls return State_Doing until the worker
		// stores the length or State_Error.
		if (cSize == State_Unknow)
		{
			type = 1;
			cSize = State_Doing;
			
			synchronized (this)
			{
				this.notify();
			}
		}
		
		return cSize;
	}
	
	public int getReceiveSize()
	{
		// Copies the Downloader's progress here, so the State_Doing set by download is replaced
		// once this is polled.
		rSize = downloader.getReceiveSize();
		
		return rSize;
	}
	
	@Override
	public void run()
	{
		loop:
		while (running)
		{
			int request;
			synchronized (this)
			{
				try
				{
					// A request made before the worker waits stays in type, so none is lost.
					while (type == 0) this.wait();
				}
				catch (Exception ex) {}
				request = type;
				type = 0;
			}
			
			switch (request)
			{
			case 1:
				cSize = downloader.getContentSize();
				break;
				
			case 2:
				content = downloader.download(start, length);
				break;
				
			// Covers code 3 and any other code.
			default:
				downloader.cancel();
				break loop;
			}
		}
	}
	
	private void detectProxy()
	{
        ConnectivityManager manager = (ConnectivityManager)AdaResource.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
		
        // A proxy is used only on an active mobile network that has a default proxy host;
        // otherwise connections go direct.
        if (info!=null && info.isAvailable() && info.getType()==ConnectivityManager.TYPE_MOBILE)
        {
			String proxyHost = android.net.Proxy.getDefaultHost();
			int proxyPort = android.net.Proxy.getDefaultPort();
			
			if (proxyHost != null)
			{
	    		InetSocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
	        	proxy = new Proxy(Proxy.Type.HTTP, addr);
			}
        }
	}
	
	private class Downloader
	{
		private int cSize;
		private volatile int rSize;
		
		private InputStream is;
		private HttpURLConnection connection;
		
		private String httpURL;
		
		public Downloader(String httpURL)
		{
			this.httpURL = httpURL;
		}
		
		/**
		 * Runs on the worker during close and stops any open connection and stream.
		 */
		public void cancel()
		{
			if (connection != null)
			{
				connection.disconnect();
			}
			
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ex) {}
				is = null;
			}
		}
		
		public byte[] download(int start, int length)
		{
			try
			{
				// Relies on getContentSize having opened the connection and set cSize. A connection
				// that an earlier download has read is opened again.
				if (connection == null) getContentSize();
				byte[] buff = null;
				is = connection.getInputStream();
				// The bytes before start are passed over, and at most length bytes are read.
				new DataInputStream(is).skipBytes(start);
				// For example, cSize 1000 and start 200 give 500 for length 500, and 800 for
				// length 1000.
				int size = Math.min(length, cSize - start);
				
				rSize = 0;
				// Starts at size capped at 2 MiB and doubles up to size. For example, 5 MiB
				// grows 2, 4, 5 MiB.
				buff = new byte[Math.min(size, MaxDownloadLength)];
				
				while (rSize < size)
				{
					if (rSize == buff.length)
					{
						buff = Arrays.copyOf(buff, (int)Math.min((long)size, (long)buff.length * 2));
					}
					
					int len = is.read(buff, rSize, buff.length-rSize);
					if (len < 0)
					{
						// If the stream ends early, the buffer is trimmed to the bytes read and
						// rSize is set to size to leave the loop.
						buff = Arrays.copyOf(buff, rSize);
						System.out.println("rSize=" + rSize);
						rSize = size;
					}
					else
					{
						rSize += len;
					}
				}
				
				return buff;
			}
			catch (Exception ex)
			{
				if (connection != null)
				{
					connection.disconnect();
				}
				// A failed download reports State_Error to a caller polling the received size.
				rSize = State_Error;
				
				return null;
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception ex) {}
					is = null;
				}
				connection = null;
			}
		}
		
		/**
		 * Each call opens a new connection with 10 s connect and read timeouts. On failure it
		 * returns State_Error, which run stores in cSize.
		 */
		public int getContentSize()
		{
			try
			{
				if (proxy != null)
				{
					connection = (HttpURLConnection)new URL(httpURL).openConnection(proxy);
				}
				else
				{
					connection = (HttpURLConnection)new URL(httpURL).openConnection();
				}
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setUseCaches(false);
				
				cSize = connection.getContentLength();
				// getContentLength gives -1 when the length is unknown, so MaxDownloadLength is
				// used instead.
				if (cSize == -1) cSize = MaxDownloadLength;
				
				return cSize;
			}
			catch (Exception ex)
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
			
			return State_Error;
		}
		
		public int getReceiveSize()
		{
			return rSize;
		}
	}
}
