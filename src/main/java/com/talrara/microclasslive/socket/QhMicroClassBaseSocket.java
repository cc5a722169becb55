/*
 * Keeps a TCP client session that turns received bytes into command frames for a subclass. connect
 * opens the socket on its own thread, then starts a reader thread and a decoder thread. The reader
 * copies socket bytes into a shared ReadFullyStream, and the decoder takes frames from that stream
 * and passes each one to CommandHandler. Both loops run while the connected flag is set; end of
 * stream, a read error or a bad frame length clears it and tells the listener OnDisConnected.
 */
package com.talrara.microclasslive.socket;

import com.talrara.microclasslive.classes.QhNoteLiveCommandInfo;
import com.talrara.microclasslive.consts.HqLiveConsts;
import com.talrara.microclasslive.classes.ReadFullyStream;

import g.a.a.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class QhMicroClassBaseSocket {
	
	public interface IQhMicroConnectListner
	{
		void OnConnected();
		void OnDisConnected();
	};
	
	protected PrintStream FPagePrintStream;

	/**
	 * Set after a successful connect and cleared on disconnect or read failure; the worker loops
	 * run only while it and the socket's connected state are both true.
	 */
	protected boolean FPageStreamConnected;
	/**
	 * Byte queue filled by the reader thread and drained by the decoder thread; cleared at each
	 * successful connect.
	 */
	protected ReadFullyStream FPageReadstream;
	protected Socket FPageClient;
	protected IQhMicroConnectListner FConnectListner;
	
	 private final Runnable FPageReadRunnable = new Runnable() {
	        public void run() {
	            try {
	                InputStream instream = FPageClient.getInputStream();
	                byte[] buffer = new byte[1024];
	                int len = -1;
	                while (isPageServerConnected()) {
	                    try {
	                        len = instream.read(buffer);
	                        if (len>0) {
	                            // A fresh array per chunk is needed because the 1024-byte buffer
	                            // is overwritten by the next read.
	                            byte[] d = new byte[len];
	                            System.arraycopy(buffer, 0, d, 0, len);
	                            FPageReadstream.addData(d);
	                        }
	                    	// End of stream: clearing the flag ends the loop, and the flag check
	                    	// keeps the listener from being told twice when another path already
	                    	// cleared it.
	                    	if((len==-1)&&FPageStreamConnected) {
	                    		FPageStreamConnected=false;
	                    		if(FConnectListner!=null) {
	                    			FConnectListner.OnDisConnected();
	                    		}
	                    	}
	                    } catch (Exception e) {
	                        // A failed read, such as on a socket closed by DisConnect, also ends
	                        // the thread; the listener is told only if the session was still
	                        // marked live.
	                        if (FPageStreamConnected) {
	                            FPageStreamConnected = false;
	                            if (FConnectListner != null) {
	                                FConnectListner.OnDisConnected();
	                            }
	                        }
	                        break;
	                    }
	                }
	            } catch (IOException e) {
	            }
	        }
	    };

	 private Thread FPageReadThread = new Thread(FPageReadRunnable, "FPageReadThread");

	    private final Runnable PageDecodeRunnable = new Runnable() {
	    	
	        public void run() {
	          
	                while (isPageServerConnected()) {
	                	try {
		                    // each frame: 4-byte header, length field, then payload
		                    byte[] h = StreamHelper.readFully(FPageReadstream, 4);
		                    // Length field after the 4-byte header; a negative value or one above
		                    // MaxRequestSize, 20480 by default, ends the session, so 20481
		                    // disconnects while 20480 is read.
		                    int page_len = StreamHelper.readInt(FPageReadstream);
		                    if (page_len < 0 || page_len > HqLiveConsts.INSTANCE.getMaxRequestSize()) {
		                    	// DisConnect clears the flag, so the reader will not report this
		                    	// disconnect and the listener is told here instead.
		                    	DisConnect();
		                    	if(FConnectListner!=null) {
		                    		FConnectListner.OnDisConnected();
		                    	}
		                    	break;
		                    }
		                    byte[] data = StreamHelper.readFully(FPageReadstream, page_len);
		                    QhNoteLiveCommandInfo ci = new QhNoteLiveCommandInfo(h, data);
		                    CommandHandler(ci);
	                	}catch(Exception ex){
	                		ex.printStackTrace();
	                	}
	                }
           }    
	    };

	    private Thread PageDecodeThread = new Thread(PageDecodeRunnable, "PageDecodeThread");
	
	    protected abstract void CommandHandler(QhNoteLiveCommandInfo ci);  
	
	    
	    public QhMicroClassBaseSocket() {
			FPageClient = new Socket();
			FPageStreamConnected = false;
			FPageReadstream= new ReadFullyStream();
	    }
	    
	    
	    public void DisConnect() {
			try {
				FPageClient.close();
				FPageStreamConnected=false;
			} catch(Exception e) {
				 
			}
		}

		/**
		 * Unlike DisConnect, does not clear FPageStreamConnected itself; the reader clears it when
		 * its read fails on the closed socket.
		 */
		public void closeSocket() {
		        try {
		            FPageClient.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        try {
			 		if(FPageReadThread!=null) {
			 			FPageReadThread.interrupt();
			 		}
				} catch(Exception e) {
					e.printStackTrace();
				}
		        
		        try {
		        	PageDecodeThread.interrupt();
				} catch(Exception e) {
					e.printStackTrace();
				}
 	   }
	
		/**
		 * Returns at once; a separate thread connects with a 5000 ms timeout and reports the
		 * result to the listener, OnDisConnected on an I/O failure.
		 */
		public void connect(final String url,final int pageServerPort) {
			 FPageClient = new Socket();
			 new Thread(new Runnable() {
		            @Override
		            public void run() {
		                try {
		                	FPageClient.connect(new InetSocketAddress(url, pageServerPort), 5000);
		                    FPagePrintStream = new PrintStream(FPageClient.getOutputStream());
		             
		            		// OnConnected runs before the worker threads start, so the listener is
		            		// notified before any frame is decoded.
		            		FPageStreamConnected=true;
		            		if(FConnectListner!=null) {
		            			FConnectListner.OnConnected();
		            		}  

		            		FPageReadstream.clear();
		            		// A Thread runs only once: the reader is rebuilt whenever it has run
		            		// before, but the decoder only once it has finished, so a decoder
		            		// still looping from an earlier session is reused, not restarted.
		            		if (FPageReadThread.getState() != Thread.State.NEW) {
		            			FPageReadThread = new Thread(FPageReadRunnable, "FPageReadThread");
		            		}
		            		if (PageDecodeThread.getState() == Thread.State.TERMINATED) {
		            			PageDecodeThread = new Thread(PageDecodeRunnable, "PageDecodeThread");
		            		}
		            		FPageReadThread.start();
		            		if (PageDecodeThread.getState() == Thread.State.NEW) {
		                    	PageDecodeThread.start();
		            		}
		            		
		                } catch (IOException e) {
		                	if(FConnectListner!=null) {
		        				FConnectListner.OnDisConnected();
		        			}
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		            }
		        }, "ConnectThread").start();
		}
		
		
		/**
		 * Socket.isConnected stays true after close, so the flag is what ends the loops after a
		 * disconnect.
		 */
		public boolean isPageServerConnected() {
	        return (FPageClient.isConnected() && FPageStreamConnected) ;
	    }
	 
		public void setFConnectListner(IQhMicroConnectListner fConnectListner) {
			FConnectListner = fConnectListner;
		}
}
