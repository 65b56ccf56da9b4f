/*
 * Runs a blocking request/response channel to a Bluetooth LE device through the shared
 * BleGattManager. It connects, discovers services and picks characteristics according to whichever
 * AppConfig mode is on. It then frames each outgoing hex string, sends it in 20-byte writes, and
 * rebuilds notified chunks into the shared ApduResponse. The constructor starts three
 * HandlerThreads, and GATT events reach the message thread's handler, which alone updates the
 * reassembly counters, connectionState and servicesDiscovered. open and send poll those fields on
 * the caller's thread, while waitTicker adds one to waitCount per second to give timeouts. send
 * refuses to run until a successful open has set the device status to 3, and close tears the link
 * down.
 */
package com.seltarix.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;
import com.seltarix.channel.DeviceChannel;
import com.seltarix.util.AppConfig;
import com.seltarix.util.BleEventListener;
import com.seltarix.util.Crc16;
import com.seltarix.util.DesCipher;
import com.seltarix.util.HexUtil;
import com.seltarix.jni.ApduEncrypt;

import java.util.List;
import java.util.UUID;

/**
 * DeviceChannel implementation. State is split between instance fields and static fields, and the
 * static ones are shared by every instance. The message thread writes the reassembly counters,
 * connectionState and response, and the calling thread reads them while polling.
 */
@SuppressLint("NewApi")
public class BleTsp implements DeviceChannel, BleEventListener {
	/**
	 * An Exception built in the static initializer has this class as its first stack frame, so
	 * this yields the fully qualified class name for LOG_TAG.
	 */
	private static final String className = new Exception().getStackTrace()[0].getClassName();
	public static String LOG_TAG ="<"+BleTsp.className+">";
	String LOG_PREFIX = "BLETSP";
	boolean debugEnabled = true;
	boolean busyFlag = false;
	boolean aborted = false;
	boolean notifyDone = false;
	/**
	 * Static characteristics chosen in open. Every frame is written to writeChar. In wrapped mode,
	 * secondaryChar gets one extra byte after each frame.
	 */
	private static BluetoothGattCharacteristic writeChar = null;
	public static BluetoothGattCharacteristic secondaryChar = null;
	private static BluetoothGattCharacteristic notifyChar = null;
	/**
	 * Updated from MSG_WRITE_STATUS arg1 by the message handler.
	 */
	private static int writeStatus = 1;
	/**
	 * Reassembly state shared with the message handler, and its meaning depends on the mode. In
	 * wrapped mode it is the payload length, and the whole frame is this plus 6. In XOR mode it
	 * includes the 3-byte header. In CRC mode it includes two trailing bytes. send, discardFrame
	 * and each completed frame reset it to 0.
	 */
	private static int apduLength = 0;
	/**
	 * Bytes of the current incoming frame already held in receiveBuffer. When it equals
	 * apduLength, the next chunk may begin a new frame.
	 */
	private static int receivedCount = 0;
	private static int unusedCounter = 0;
	
	/**
	 * These UUIDs are filled in by open for the active AppConfig mode and matched against the
	 * discovered services and characteristics.
	 */
	public UUID RX_SERVICE_UUID = null;
	public UUID TX_SERVICE_UUID = null;
	
	public UUID SERVICE_UUID = null;
	public UUID RX_CHAR_UUID = null;
	public UUID SECONDARY_CHAR_UUID = null;
	
	public UUID NOTIFY_CHAR_UUID = null;
	private BluetoothGattService mainService;
	private BluetoothGattService rxService;
	private BluetoothGattService txService;
	/**
	 * Set by cancel and cleared at the start of open and send. The wait loops in open and send and
	 * the chunk loop in writeData poll it. It is volatile because the flag is set on one thread
	 * and read on another.
	 */
	public volatile static boolean cancelRequested = false;

	public static final int MSG_BATTERY_LEVEL = 7;

	/**
	 * The singleton is obtained with this instance's messageHandler, so the manager's GATT events
	 * arrive in the switch below.
	 */
	private static BleGattManager bleService;

	/**
	 * Written by MSG_STATE_CHANGE and by open and close. The shown code treats 1 as a lost link,
	 * and isConnected treats 3 as connected. open sets 2 first so an old value of 1 or 3 cannot
	 * end its first wait loop.
	 */
	private int connectionState;

	private final int maxRetry = 10;

	String pendingSend = new String();
	String currentApdu = new String();

	public static final int MSG_STATE_CHANGE = 1;
	public static final int MSG_READ = 2;
	public static final int MSG_WRITE_STATUS = 3;
	public static final int MSG_CODE_4 = 4;
	public static final int MSG_CODE_5 = 5;
	public static final int MSG_SERVICES_READY = 6;
	public static final String EXTRA_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private String deviceAddress;
	/**
	 * Set by send. The XOR receive path reads its encrypted flag to decide whether to decrypt.
	 */
	private BankDevice currentRequest;
	/**
	 * Shared result buffer. send clears sw to 0, and the message thread writes a nonzero sw once a
	 * full frame is decoded, so a nonzero sw is the "response arrived" signal.
	 */
	public ApduResponse response = new ApduResponse();
	private HandlerThread waitThread = null, messageThread = null,
			writeThread = null;
	private Handler waitHandler = null;
	private Handler messageHandler = null;
	private Handler writeHandler = null;
	private Handler callbackHandler;
	private Context context = null;
	public static final String FRAME_PREFIX_62 = "62000000000000000000";
	public static final String FRAME_PREFIX_63 = "63000000000000000000";
	public static final String ATR_HEX = "3b808131fe15db";
	private static final int PROTOCOL_ONE = 1;
	private static final int PROTOCOL_TWO = 2;
	private static final int PROTOCOL_THREE = 3;
	private byte[] sendBuffer;
	/**
	 * Reassembly buffer, allocated when a frame header is seen. Chunks are copied into it at
	 * receivedCount.
	 */
	private byte[] receiveBuffer;
	private BankDevice activeRequest;
	/**
	 * Controls how long the waitTicker loop runs. Clearing it ends the loop after the current
	 * one-second sleep.
	 */
	private boolean waiting = false;
	private volatile int waitCount = 0;
	private boolean sending = false;
	/**
	 * Set by writeData when the payload is "0000000000". The next decoded XOR-mode frame keeps its
	 * full length, gets the fixed sw 36864, and clears the flag.
	 */
	private boolean skipNextResponse = false;
	private boolean pendingAck = false;
	private int retryCounter = 0;
	long startTime = 0;
	/**
	 * Set by MSG_SERVICES_READY after discoverServices. open waits for it before looking up
	 * services.
	 */
	private volatile boolean servicesDiscovered = false;
	/**
	 * Per-request limit in waitTicker ticks (seconds), chosen by send. cancel and finishWait set
	 * it to 0.
	 */
	private int timeoutLimit = 0;
	int defaultTimeout = 20;
	/**
	 * Number of resends already done for the current send, capped at 3.
	 */
	private int resendCount = 0;
	/**
	 * Bytes passed to HexUtil.buildFrame in wrapped mode. CMD_CODE is also compared with byte 1 of
	 * received wrapped frames to pick the passthrough decoding.
	 */
	byte CMD_CODE=(byte)0xB4;
	byte HEADER_BYTE=(byte) 0x6F;
	byte FOOTER_BYTE=(byte) 0x8F;
	byte SEQ_BYTE=(byte) 0x70;
	private ApduEncrypt apduCipher;
	/**
	 * Handler threads are started before their Handlers are built, because a Handler needs a
	 * running Looper. bleService is fetched last so that messageHandler already exists when it is
	 * passed in. activeRequest starts as an empty BankDevice until open or send replaces it.
	 */
	public BleTsp(Context context,Handler handler) {
		if(debugEnabled){
			LogManagerMiddWare.MiddAndTransE(LOG_TAG,"BleTsp");
		}
		apduCipher=ApduEncrypt.getInstance(context);
		callbackHandler = handler;
		this.context = context;
		activeRequest = new BankDevice();
		waitThread = new HandlerThread("tspWait");
		waitThread.start();
		waitHandler = new Handler(waitThread.getLooper());
		writeThread = new HandlerThread("tspWrite");
		writeThread.start();
		writeHandler = new Handler(writeThread.getLooper());
		messageThread = new HandlerThread("tspMessage");
		messageThread.start();
		// Runs on the tspMessage thread, so every reassembly step happens there in arrival order
		// and never races with another chunk.
		messageHandler = new Handler(messageThread.getLooper()){
			@Override
			public void handleMessage(Message msg) {
				byte[] recBuf = null;
				switch (msg.what) {
				// obj holds one notified chunk. Null or empty chunks are ignored without touching
				// the counters.
				case MSG_READ:
					recBuf = (byte[]) msg.obj;
					if(recBuf == null || recBuf.length == 0){
						break;
					}
					if(AppConfig.MODE_WRAPPED_FRAME){
					    // A new wrapped frame starts only on a chunk beginning with 0x6F while no
					    // frame is pending (receivedCount equals apduLength). The length is
					    // little-endian in bytes 3 and 4. For example, byte 3 = 0x10 and byte 4 =
					    // 0x00 gives 16.
					    if(recBuf.length>=5&&(recBuf[0] & 0xFF)==0x6F&&receivedCount==apduLength){
					    	apduLength=(recBuf[4] & 0xFF)*0x100 + (recBuf[3] & 0xFF);
					    	if(debugEnabled){
					    		LogManagerMiddWare.MiddAndTransE(LOG_TAG,"BLE_APDU_LEN = "+apduLength);
					    	}
			   			}
					    // No header seen, or a header that declared zero length. The chunk is
					    // dropped and the counters are reset.
					    if(apduLength==0){
					    	apduLength = 0;
			    		    receivedCount = 0;
					    	break;
					    }else if(apduLength<=14){
					    	if(!fits(recBuf, 0, apduLength+6)){
					    		discardFrame();
					    		break;
					    	}
				    		    receiveBuffer = new byte[apduLength+6];
				   	            receivedCount = apduLength+6;
				   	         System.arraycopy(recBuf, 0, receiveBuffer, 0, receivedCount);
			   	              // Passthrough reply. apduLength - 1 bytes from offset 6 go into
			   	              // response.data, leaving out the frame's final byte. The last two
			   	              // copied bytes are the status: length drops by 2 and getSw gets the
			   	              // length before that drop. For example, apduLength 5 gives 4 copied
			   	              // bytes, length 2, and getSw(data, 4).
			   	              if((receiveBuffer[1] & 0xFF)==(CMD_CODE & 0xFF)){
			   	            	 if(apduLength-1<2||!fits(response.data, 0, apduLength-1)){
			   	            		 discardFrame();
			   	            		 break;
			   	            	 }
				   	            	 response.length = apduLength-1;
				                     System.arraycopy(receiveBuffer, 6, response.data, 0, apduLength-1);
				   	                 apduLength = 0;
				                     receivedCount = 0;
				                     response.length -= 2;
				                     response.sw = HexUtil.getSw(response.data,response.length+2);
			       				     if(debugEnabled){
			   			    				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"rec passthrough nRet.SW = "+response.sw);	
			   			    			}
				   	            }else{
				   	            	 // Any other command byte is returned raw, as the whole frame,
				   	            	 // with the fixed sw 36865.
				   	            	 if(!fits(response.data, 0, receivedCount)){
				   	            		 discardFrame();
				   	            		 break;
				   	            	 }
				   	            	 response.length = receivedCount;
				                     System.arraycopy(receiveBuffer, 0, response.data, 0, receivedCount);
				   	                 apduLength = 0;
				                     receivedCount = 0;
				                     response.sw = 36865;
				   	            }
					    	break;
			   			}
					    // First chunk of a long frame: the buffer is sized to the full frame and
					    // 20 bytes are taken.
					    if(0==receivedCount){
					    	if(!fits(recBuf, 0, 20)){
					    		discardFrame();
					    		break;
					    	}
				    		    receiveBuffer = new byte[apduLength+6];
				   	            System.arraycopy(recBuf, 0, receiveBuffer, 0, 20);
				   	            receivedCount += 20;
					   	     }else if((apduLength+6-receivedCount)<=20){
					   	    	if(!fits(recBuf, 0, apduLength+6-receivedCount)){
					   	    		discardFrame();
					   	    		break;
					   	    	}
					   	    	System.arraycopy(recBuf, 0, receiveBuffer, receivedCount, apduLength+6-receivedCount);
					   	    	if(debugEnabled){
					   	    		LogManagerMiddWare.MiddAndTransE(LOG_TAG,"rec apdu_byte = "+HexUtil.bytesToHex(receiveBuffer));
					    		}
					   	    	if((receiveBuffer[1] & 0xFF)==(CMD_CODE & 0xFF)){
			                     	 if(apduLength-1<2||!fits(response.data, 0, apduLength-1)){
			                     		 discardFrame();
			                     		 break;
			                     	 }
			                     	 response.length = apduLength-1;
			                         System.arraycopy(receiveBuffer, 6, response.data, 0, apduLength-1);
			       	                 apduLength = 0;
			                         receivedCount = 0;
			                         response.length -= 2;
			                         response.sw = HexUtil.getSw(response.data,response.length+2);
			       	                if(debugEnabled){
			       	    			   LogManagerMiddWare.MiddAndTransE(LOG_TAG,"rec passthrough nRet.SW = "+response.sw);	
			       	    			}
			                    }else{
			                    	 if(!fits(response.data, 0, apduLength+6)){
			                    		 discardFrame();
			                    		 break;
			                    	 }
			                    	 response.length = apduLength+6;
			                         System.arraycopy(receiveBuffer, 0, response.data, 0, apduLength+6);
			       	                 apduLength = 0;
			                         receivedCount = 0;
			                         response.sw = 36865;
									 if(debugEnabled){
				       	    				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"rec  apdu_byte len = "+response.length);	
				       	    			}
			                    }
					   	    	break;
			   			}else{
	                       // Middle chunk: exactly 20 more bytes, since more than 20 still remain.
	                       if(!fits(recBuf, 0, 20)){
	                    	   discardFrame();
	                    	   break;
	                       }
	                       System.arraycopy(recBuf, 0, receiveBuffer, receivedCount, 20);
			               receivedCount += 20;
			   			}
					}else if(AppConfig.MODE_XOR_FRAME){
						int recLen =recBuf.length;
					    // An XOR-mode frame begins with 0x52 and a big-endian length, and
					    // apduLength adds the 3 header bytes. For example, 52 00 0A gives
					    // apduLength 13 and a 16-byte buffer. Unlike the other modes, chunks of
					    // any size are appended whole.
					    if(receivedCount == 0 && recLen >= 3&&(recBuf[0]&0xFF)==0x52){
					    	apduLength = (recBuf[1] & 0xFF) * 0x100 + (recBuf[2] & 0xFF) + 3;//BLE-APDU长度
					    	receiveBuffer=new byte[apduLength+3];
					    }
					    if(receiveBuffer!=null){
					    	if(!fits(receiveBuffer, receivedCount, recLen)){
					    		discardFrame();
					    		break;
					    	}
					    	System.arraycopy(recBuf, 0, receiveBuffer, receivedCount, recLen);
					    	receivedCount += recLen;
					     }
					    // Frame complete. The next line shifts out the 3-byte header, so the
					    // payload is receivedCount - 3 bytes at index 0.
					    if(receivedCount==apduLength&&receivedCount!=0){ 
				    		System.arraycopy(receiveBuffer, 3, receiveBuffer, 0, receivedCount-3);
				    		if(currentRequest.encrypted){
				    			// In an encrypted session, a payload starting with 0x01 is
				    			// ciphertext after that byte. The decrypted hex begins with a
				    			// 4-digit byte count, the layout encryptFrame produces. For
				    			// example, "0004AABBCCDD" gives length 4 and copies AABBCCDD from
				    			// decoded byte 2.
				    			if(receiveBuffer[0]== 0x01){
				    				if(receivedCount<4){
				    					discardFrame();
				    					break;
				    				}
				    				byte[] sbyteADPU = new byte[receivedCount-1-3];
						    	    System.arraycopy(receiveBuffer, 1, sbyteADPU, 0, receivedCount-1-3);
						    	    String DeciphStr = apduCipher.getDeciphStr(HexUtil.bytesToHex(sbyteADPU));
						    	    if(DeciphStr==null||DeciphStr.length()<4){
						    	    	discardFrame();
						    	    	break;
						    	    }
						    	    byte[] DeciphStrByte =HexUtil.hexToBytes(DeciphStr);
						    	    response.length = Integer.parseInt(DeciphStr.substring(0, 4), 16);
						    	    if(!fits(DeciphStrByte, 2, response.length)||!fits(response.data, 0, response.length)
						    	    		||(!skipNextResponse&&response.length<2)){
						    	    	response.length = 0;
						    	    	discardFrame();
						    	    	break;
						    	    }
						            System.arraycopy(DeciphStrByte,2, response.data, 0, response.length);
              	                    // The reply to a "0000000000" write keeps all its bytes and
              	                    // gets the fixed sw 36864 in place of a parsed status.
              	                    if (skipNextResponse) {
              	                          skipNextResponse = false;
                                          response.sw = 36864;
                                    } else{
                                    	   response.length -= 2;
                                    	   LogManagerMiddWare.MiddAndTransD(LOG_TAG,"GetDeviceStateResponse");
						    	           response.sw = HexUtil.getSw(response.data,response.length+ 2);
				    				  }
				    			}else{
							       if(!fits(response.data, 0, receivedCount-3)||(!skipNextResponse&&receivedCount-3<2)){
							    	   discardFrame();
							    	   break;
							       }
							       response.length = receivedCount-3;
							       System.arraycopy(receiveBuffer, 0, response.data, 0, receivedCount-3);
	                               if (skipNextResponse) {
							     	  skipNextResponse = false;
							          response.sw = 36864;
				                    } else{
								      response.length -= 2;
					                  response.sw = HexUtil.getSw(response.data,response.length+ 2);
					                  }
				    		    }
				    		}else{
 				                        if(!fits(response.data, 0, receivedCount-3)||(!skipNextResponse&&receivedCount-3<2)){
 				                        	discardFrame();
 				                        	break;
 				                        }
 				                        response.length = receivedCount-3;
				    	                System.arraycopy(receiveBuffer, 0, response.data, 0, receivedCount-3);
 				                        if (skipNextResponse) {
  	                                        skipNextResponse = false;
                                            response.sw = 36864;
 				                        } else {
 				            				response.length -= 2;
 				    	       	            response.sw = HexUtil.getSw(response.data,response.length + 2);
 				    	            	}
				    		}
					    	// Ready for the next header, and the ApduResponse is already filled
					    	// in.
					    	apduLength = 0;
		                    receivedCount = 0;
					    }
					}else if(AppConfig.MODE_CRC_FRAME){
					    // A CRC-mode header is 0x52 plus a big-endian length. apduLength counts
					    // the payload plus two trailing bytes, and the 3 header bytes are not
					    // stored. For example, 52 00 06 gives apduLength 8.
					    if(recBuf.length>=3&&(recBuf[0] & 0xFF)==0x52&&receivedCount==apduLength){
					    	apduLength=(recBuf[1] & 0xFF)*0x100 + (recBuf[2] & 0xFF)+2;
					    	if(debugEnabled){
					    		LogManagerMiddWare.MiddAndTransE(LOG_TAG,"BLE_APDU_LEN = "+apduLength);
					    	}
			   			}
					    if(apduLength==0){
					    	apduLength = 0;
			    		    receivedCount = 0;
					    	break;
					    }else if(apduLength-2<=15){
					    	if(apduLength-2<2||!fits(recBuf, 3, apduLength-2)||!fits(response.data, 0, apduLength-2)){
					    		discardFrame();
					    		break;
					    	}
				    		    receiveBuffer = new byte[apduLength];
				                System.arraycopy(recBuf, 3, response.data, 0, apduLength-2);
				                response.length = apduLength -2;
 				                response.length -= 2;
                                response.sw = HexUtil.getSw(response.data,response.length + 2);
 				    			apduLength = 0;
		                        receivedCount = 0;
								break;
				   			}
					    // First chunk of a long frame: the 17 bytes after the header.
					    if(0==receivedCount){
					    	if(!fits(recBuf, 3, 17)){
					    		discardFrame();
					    		break;
					    	}
						    receiveBuffer = new byte[apduLength];
						    System.arraycopy(recBuf, 3, receiveBuffer, 0, 17);
						    receivedCount += 17;
			   	            }else if((apduLength-receivedCount)<=20){
					   	    	if(!fits(recBuf, 0, apduLength-receivedCount)||!fits(response.data, 0, apduLength)){
					   	    		discardFrame();
					   	    		break;
					   	    	}
					   	    	System.arraycopy(recBuf, 0, receiveBuffer, receivedCount, apduLength-receivedCount);
					   	    	receivedCount =apduLength;
				                    response.length = receivedCount-2;
 						            System.arraycopy(receiveBuffer, 0, response.data, 0, receivedCount);
 						            response.length -= 2;
					                response.sw = HexUtil.getSw(response.data,response.length + 2);
					                apduLength = 0;
				                    receivedCount = 0;
						    }else{
	                        if(!fits(recBuf, 0, 20)){
	                        	discardFrame();
	                        	break;
	                        }
	                        System.arraycopy(recBuf, 0, receiveBuffer, receivedCount, 20);
			                receivedCount += 20;
			   	           }
					}
					break;
				case MSG_WRITE_STATUS:
					writeStatus = msg.arg1;
					break;
				// The new state is also forwarded to the owner's handler as what 200 with the
				// state in arg1.
				case MSG_STATE_CHANGE:
					connectionState = msg.arg1;
					callbackHandler.obtainMessage(
							200,
							connectionState, -1).sendToTarget();
					LogManagerMiddWare.MiddAndTransI(LOG_TAG, "BleTsp MESSAGE_STATE_CHANGE: mStatus=" + connectionState);
					break;
				case MSG_SERVICES_READY:
					servicesDiscovered = true;
					break;
				// The battery reading requested by isServiceReady is passed on unchanged to
				// callbackHandler.
				case MSG_BATTERY_LEVEL:
					callbackHandler.obtainMessage(msg.what, msg.obj)
							.sendToTarget();
					break;
				default:
					break;
				}
			}
		};
		  bleService =BleGattManager.getInstance(this.context,messageHandler);
	}
	/**
	 * XORs length bytes starting at offset. For example, bytes 00 A4 give A4. writeData uses the
	 * result as the fourth header byte in XOR mode.
	 */
	private byte xorChecksum(byte[] data, int offset, int length) {
		byte checksum = 0;
		if (data == null) {
			checksum =  (Byte) null;
		}else {
			for (int i = 0; i < length; ++i) {
				checksum ^= data[i + offset];
			}
		}
		return checksum;
	}
	/**
	 * Bounds check guarding every copy in the receive path. Comparing against buf.length - offset
	 * avoids overflow in offset + length. For example, buf of 20, offset 3: a length of 17 passes
	 * and 18 fails.
	 */
	private static boolean fits(byte[] buf, int offset, int length) {
		return buf != null && offset >= 0 && length >= 0 && length <= buf.length - offset;
	}
	/**
	 * Drops the partial frame by zeroing both counters, so only a chunk with a fresh header can
	 * start the next one.
	 */
	private void discardFrame() {
		apduLength = 0;
		receivedCount = 0;
	}
	/**
	 * With cheakLen set, this prefixes a 4-hex-digit byte count and the marker "01" outside the
	 * ciphertext. That is the layout the XOR receive path strips when decrypting. For example,
	 * "A1B2" becomes "0002A1B2" before encryption.
	 */
	private String encryptFrame(String sDataIn,String sKey, boolean cheakLen){
		String dataIn,DscryStr="";
		DesCipher m_DesCipher = new DesCipher();
		if (cheakLen) {
			dataIn = HexUtil.intToHex(sDataIn.length()/2, 4) +sDataIn;
			DscryStr = "01"+m_DesCipher.encrypt(dataIn,sKey,true);
		}else{
			DscryStr = m_DesCipher.encrypt(sDataIn,sKey,false);			
		}
		return DscryStr;
	}
	/**
	 * Stops the wait ticker and drops the link. Clearing waiting makes a running ticker exit, and
	 * removeCallbacks drops one still queued.
	 */
	private void abortOperation(String reason) {
		if(debugEnabled){
			LogManagerMiddWare.MiddAndTransE(LOG_TAG,reason);
		}
		waiting = false;
		bleService.disconnect();
		waitHandler.removeCallbacks(waitTicker);
	}
	/**
	 * cancel runs first so any loop in open, send or writeData sees cancelRequested. The method
	 * then polls every 5 ms, up to 200 times (about one second), for state 1 before closing the
	 * GATT manager. After that the state is forced to 1 and SESSIONKEY is stored as empty. It
	 * always returns 0. cancelRequested stays set until the next open or send clears it.
	 */
	public int close(BankDevice device) {
		if(debugEnabled){
			LogManagerMiddWare.MiddAndTransE(LOG_TAG,"BLETSP_Close ");
		}
		int nTimeout = 0;
		device.linkState = 0;
		cancel(true);
		bleService.disconnect();
		while (true) {
			if(debugEnabled){
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"disconnect nTimeout=" + nTimeout + "mStatus==" + connectionState);
			}
			if (connectionState == 1) {
				break;
			}
			if (nTimeout >= 200) {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"disconnect 超时退出");
				break;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			++nTimeout;
		}
		bleService.close();
		connectionState = 1;
		device.status = 1;
		device.encrypted=false;
		PrefsStore.putSetting(context, "SESSIONKEY","");
		return 0;
	}
	/**
	 * Connects and prepares characteristics. timeout is counted in waitTicker ticks, one per
	 * second. Results are 0 on success, 3 on cancel, and 134217729 when the link drops while
	 * waiting. Integer.MIN_VALUE is returned on timeout or lookup failure. -2147479550 is returned
	 * when the device is disabled, and -2147483633 when connect throws.
	 */
	public int open(BankDevice bankDevice , int timeout) {
		if(debugEnabled){
			LogManagerMiddWare.MiddAndTransE(LOG_TAG,"TSP_Open");
		}
		int nRet = 0;
		if (bankDevice.enabled) {
			deviceAddress = bankDevice.address;
		}else{
			return -2147479550;
		}
		// Only the first matching mode branch runs. The split-services mode uses separate RX and
		// TX services, and the others use a single SERVICE_UUID.
		if(AppConfig.MODE_SPLIT_SERVICES){
			RX_SERVICE_UUID = UUID.fromString("b80ef097-5332-482a-a0bb-795402319a2f");
			NOTIFY_CHAR_UUID = UUID.fromString("5712bd0c-6ffd-4890-ad1e-90a4c0f9ceec");
			TX_SERVICE_UUID = UUID.fromString("1193439d-c7cf-4494-83ce-7dc7079c7b3f");
			RX_CHAR_UUID = UUID.fromString("25ccb710-151b-4d8e-b328-38f3fb42dc2e");
	    }else if(AppConfig.MODE_SINGLE_SERVICE){
			SERVICE_UUID = UUID.fromString("f000c0e0-0451-4000-b000-000000000000");
			RX_CHAR_UUID = UUID.fromString("f000c0e1-0451-4000-b000-000000000000");
	    }else if(AppConfig.MODE_XOR_FRAME||AppConfig.MODE_CRC_FRAME){
			SERVICE_UUID = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
			RX_CHAR_UUID = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
			LogManagerMiddWare.MiddAndTransE(LOG_TAG,"UUID_CLIENT_SERVICES_CONFIG=1111"+SERVICE_UUID.toString());
	    }else if(AppConfig.MODE_WRAPPED_FRAME){
			SERVICE_UUID = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
			RX_CHAR_UUID = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
			SECONDARY_CHAR_UUID = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
		}
		// Flags are reset before the ticker starts so that a stale cancel, discovery result or
		// state cannot end the wait loops early.
		cancelRequested = false;
		bankDevice.linkState = 1;
		bankDevice.openState = 1;
		bankDevice.protocol = PROTOCOL_TWO;
		activeRequest = bankDevice;
		waitCount = 0;
		waiting = true;
		servicesDiscovered = false;
		connectionState = 2;

		// The ticker is posted before connect, so waitCount measures time from this point.
		synchronized (waitHandler) {
			waitHandler.post(waitTicker);
		}
		try{
			if (!bleService.connect(deviceAddress)) {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"connect failed");
				waiting = false;
				return Integer.MIN_VALUE;
			}
		}catch(Exception e){
			LogManagerMiddWare.MiddAndTransE(LOG_TAG,"连接异常-mBluetoothLeService.connect(mDeviceAddress)");	
			e.printStackTrace();
			abortOperation("连接异常");
			waiting = false;
			return -2147483633;
		}
		// First wait, polled on the caller's thread. Checks run in this order: timeout, cancel,
		// then link lost, then connected. Connected triggers discoverServices and moves on to the
		// second wait.
		while(true){
			if(waitCount >= timeout){
				if(debugEnabled){
					LogManagerMiddWare.MiddAndTransE(LOG_PREFIX,"===isWaitingTimes=" + waitCount);
				}
				abortOperation("超时");
				bankDevice.status = 1;
				return Integer.MIN_VALUE;
			}
			if(cancelRequested){
				cancelRequested = false;
				abortOperation("等待连接成功外部取消");
				bankDevice.status = 1;
				return 3;
			}
			if(connectionState == 1){
				abortOperation("connect mStatus111 == STATE_DISCONNECTED,连接过程中设备异常断开");
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"STATE_DISCONNECTED 设备异常断开重新再连接一次 TSP_Close");
				close(bankDevice);
				return 134217729;
			}else if(connectionState == 3){
				if(bleService==null){
					if(debugEnabled){
						LogManagerMiddWare.MiddAndTransE(LOG_TAG,"mBluetoothLeService is null");
					}
				}
				boolean nres=false;
				if(bleService != null){
					LogManagerMiddWare.MiddAndTransE(LOG_TAG,"doDiscoverServices");
					nres = bleService.discoverServices();
				}
				if(!nres){
					abortOperation("doDiscoverServices failed");
					LogManagerMiddWare.MiddAndTransE(LOG_TAG,"STATE_CONNECTED 连接上没有doDiscoverServices TSP_Close");
					close(bankDevice);
					return Integer.MIN_VALUE;
				}
				break;
			}
		}
		// Second wait: for servicesDiscovered from the message thread, checking cancel, link loss
		// and the tick limit on each pass.
		while(true){
			if(servicesDiscovered){
				// Single-service mode: the RX_CHAR_UUID characteristic is both the write target
				// and, if it supports notify, the notification source.
				if(AppConfig.MODE_SINGLE_SERVICE){
					List<BluetoothGattService> gattServiceList = bleService.getSupportedGattServices();
					for ( int i = 0; i < gattServiceList.size(); i++ ) {
						if (gattServiceList.get(i).getUuid().equals(SERVICE_UUID)) {
							mainService = gattServiceList.get(i);
							break;
						}
					}
					if(mainService==null){
						abortOperation("mBluetoothGattService=null");
						bankDevice.status = 1;
						return Integer.MIN_VALUE;
					}else{
						List<BluetoothGattCharacteristic> characteristicList = mainService.getCharacteristics();
						int count = characteristicList.size();
						for (int k = 0; k < count; ++k) {
							if (characteristicList.get(k).getUuid().equals(RX_CHAR_UUID)) {
								writeChar = characteristicList.get(k);
								boolean nres = false;
								nres = (characteristicList.get(k).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
								if (nres) {
									BleGattManager.descriptorRead = false;
									bleService.setNotification(characteristicList.get(k), true, characteristicList.get(k).getUuid());
									// BleGattManager.descriptorRead is cleared before
									// setNotification and set by the manager when the descriptor
									// step completes. Only the tick limit ends this wait early.
									while (!BleGattManager.descriptorRead) {
										if (waitCount > timeout) {
											abortOperation("setCharacteristicNotification,超时");
											bankDevice.status = 1;
											return Integer.MIN_VALUE;
										}
									}

								}
								break;
							}
						}
					}
				}else if(AppConfig.MODE_SPLIT_SERVICES){
					List<BluetoothGattService> gattServiceList = bleService.getSupportedGattServices();
					for ( int i = 0; i < gattServiceList.size(); i++ ) {
						if (gattServiceList.get(i).getUuid().equals(RX_SERVICE_UUID)) {
							rxService = gattServiceList.get(i);
							break;
						}
					}
					if(rxService==null){
						abortOperation("mBluetoothGattRxService=null");
						bankDevice.status = 1;
						return Integer.MIN_VALUE;
					}else{
						List<BluetoothGattCharacteristic> rxCharacteristicList = rxService.getCharacteristics();
						int rxcount = rxCharacteristicList.size();
						boolean rxnres;
						for(int k = 0; k < rxcount;++k){
							if(rxCharacteristicList.get(k).getUuid().equals(NOTIFY_CHAR_UUID)) {
								notifyChar = rxCharacteristicList.get(k);
								rxnres = false;
								rxnres = ((rxCharacteristicList.get(k).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
								if (rxnres) {
									LogManagerMiddWare.MiddAndTransE(LOG_TAG,"enable notification k=" + k + "UUId=" +rxCharacteristicList.get(k).getUuid());
									BleGattManager.descriptorRead = false;
									bleService.setNotification(rxCharacteristicList.get(k), true, rxCharacteristicList.get(k).getUuid());
									while (!BleGattManager.descriptorRead){
										if(waitCount > timeout){
											abortOperation("setCharacteristicNotification,超时");
											bankDevice.status = 1;
											return Integer.MIN_VALUE;
										}
									}
								}
	                            break;
							}
						}
					    for ( int i = 0; i < gattServiceList.size(); i++ ) {
						    if (gattServiceList.get(i).getUuid().equals(TX_SERVICE_UUID)) {
							    txService = gattServiceList.get(i);
							    break;
						    }
					    }
					    if(txService==null){
						    abortOperation("mBluetoothGattTxService=null");
						    bankDevice.status = 1;
						    return Integer.MIN_VALUE;
					    }else{
							List<BluetoothGattCharacteristic> txCharacteristicList = txService.getCharacteristics();
							int txcount = txCharacteristicList.size();
							for ( int k = 0; k < txcount; ++k ) {
								if (txCharacteristicList.get(k).getUuid().equals(RX_CHAR_UUID)) {
									writeChar = txCharacteristicList.get(k);
									break;
								}
							}
						}
					}
					}
                else if(AppConfig.MODE_XOR_FRAME||AppConfig.MODE_CRC_FRAME||AppConfig.MODE_WRAPPED_FRAME ){
					List<BluetoothGattService> gattServiceList;
					// This outer loop runs once. The inner scan checks cancel before testing each
					// service, and fails if SERVICE_UUID is not found.
					while (true) {
						gattServiceList = bleService.getSupportedGattServices();
						int i = 0;
						while(true){
							if (i >= gattServiceList.size()) {
								if(mainService==null){
									abortOperation("mBluetoothGattService==null");
									bankDevice.status = 1;
									return Integer.MIN_VALUE;
								}
								break;
							}else{
								if(cancelRequested){
									cancelRequested = false;
									abortOperation("getSupportedGattServices,取消");
									bankDevice.status = 1;
									return 3;
								}
								if (gattServiceList.get(i).getUuid().equals(SERVICE_UUID)) {
									mainService = gattServiceList.get(i);
									break;
								}
							}
							++i;
						}
						break;
					}
					List<BluetoothGattCharacteristic> gattCharacteristicList = mainService.getCharacteristics();
					int charaListSize = gattCharacteristicList.size();
					if(debugEnabled){
						LogManagerMiddWare.MiddAndTransE(LOG_TAG,"charaList.size() =" + charaListSize);
					}
					// Same cleanup as abortOperation, without its log line.
					if(gattCharacteristicList.size()==0){
						waiting = false;
						waitHandler.removeCallbacks(waitTicker);
						bankDevice.status = 1;
						bleService.disconnect();
						return Integer.MIN_VALUE;
					}
					// RX_CHAR_UUID becomes the write target. Every other characteristic that
					// supports notify gets notifications enabled, in wrapped mode
					// SECONDARY_CHAR_UUID is also kept. Enabling is done one at a time, each
					// waiting for its acknowledgment, because a single static flag tracks it.
					for(int k = 0; k < charaListSize; ++k) {
						if (gattCharacteristicList.get(k).getUuid().equals(RX_CHAR_UUID)) {
							writeChar = gattCharacteristicList.get(k);
						} else {
							if(AppConfig.MODE_WRAPPED_FRAME){
								if (gattCharacteristicList.get(k).getUuid().equals(SECONDARY_CHAR_UUID)){
									secondaryChar =gattCharacteristicList.get(k);
								}
							}
							boolean rxnres = (gattCharacteristicList.get(k).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
							if (rxnres) {
								if(debugEnabled){
									LogManagerMiddWare.MiddAndTransE(LOG_TAG,"charaList K ="+k);
								}
								BleGattManager.descriptorRead = false;
								bleService.setNotification(gattCharacteristicList.get(k), true, gattCharacteristicList.get(k).getUuid());
								while(true){
									if(BleGattManager.descriptorRead){
										break;
									}else{
										if (cancelRequested) {
											cancelRequested = false;
											abortOperation("setCharacteristicNotification,取消");
											bankDevice.status = 1;
											return 3;
										}else if (connectionState == 1) {
											abortOperation("setCharacteristicNotification mStatus333 == STATE_DISCONNECTED,连接过程中设备异常断开");
											bankDevice.status = 1;
											return 134217729;
										}
									}
									if(waitCount > timeout){
										abortOperation("setCharacteristicNotification isWaitingTimes>"+timeout);
										bankDevice.status = 1;
										return Integer.MIN_VALUE;
									}
								}
							}
						}
					}
				}
			    // Success: the ticker is stopped and the device status mirrors the connection
			    // state, which is 3 here, as send requires.
			    waiting = false;
			    waitHandler.removeCallbacks(waitTicker);
				bankDevice.status = connectionState;
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return nRet;
			}else if ( cancelRequested ) {
				cancelRequested = false;
				abortOperation("doDiscoverServices,取消");
				bankDevice.status = 1;
				return 3;
			}else if (connectionState == 1) {
				abortOperation("serviceDiscoveryFinished mStatus222 == STATE_DISCONNECTED,连接过程中设备异常断开");
				bankDevice.status = 1;
				return 134217729;
			} else if (waitCount > timeout) {
				abortOperation("doDiscoverServices,超时");
				bankDevice.status = 1;
				return Integer.MIN_VALUE;
			}
		}
	}
	/**
	 * Stops the ticker and clears the request limit. Both arguments are not read.
	 */
	public int finishWait(BankDevice device , ApduResponse response) {
		waiting = false;
		waitHandler.removeCallbacks(waitTicker);
		timeoutLimit = 0;
		return 0;
	}
	/**
	 * Synchronized, so one request per instance is in flight. The device must have status 3 from a
	 * successful open. Shared response and reassembly state are reset before writing, so the
	 * polling loop only sees data for this request. If the write fails, the method returns
	 * Integer.MIN_VALUE without starting the ticker.
	 */
	public synchronized int send(BankDevice device, String data, ApduResponse response,int timeout) {
		if (device.status != 3) {
			return 134217729;
		}
		
		startTime = System.currentTimeMillis();
		currentRequest = device;
		this.response.sw = 0;
		receivedCount=0;
		apduLength=0;
		currentApdu=data;
		activeRequest = device;
		sending = true;
		resendCount = 0;
		cancelRequested=false;
		boolean res = writeData(data);

		if (res) {
			waitCount = 0;
			waiting = true;
			waitHandler.post(waitTicker);
			timeoutLimit = 0;

			// Limit in seconds of ticks. A caller timeout above 12 gives (timeout + 5) * 10, so 20
			// gives 250. Otherwise the first branch whose hex substring appears in data wins,
			// falling back to 60. The matches are case-sensitive except where both cases are
			// listed.
			if (timeout > 12 ){
				timeoutLimit = (timeout + 5) * 10;
			  }else if (data.indexOf("7E4300000c") != -1 || data.indexOf("7E400000") != -1 || data.indexOf("7E4B0200") != -1 || data.indexOf("7E41000011") != -1) {
					timeoutLimit = 300;
			  }else if (data.indexOf("00300000021E08") != -1 || data.indexOf("00300001021E08") != -1 || data.indexOf("00AF0000") != -1 || data.indexOf("7E41000000") != -1) {
					timeoutLimit = 350;
				  }else if(data.indexOf("7E418003") != -1 || data.indexOf("7E418000") != -1){
					timeoutLimit = 600;
				 }else if(data.indexOf("80CE") != -1 || data.indexOf("80ce") != -1){
					timeoutLimit = 600;
				 }else if(data.indexOf("80C2") != -1 || data.indexOf("80c2") != -1 || data.indexOf("805f") != -1 || data.indexOf("805F") != -1){
					timeoutLimit = 300;
				 }else{
					timeoutLimit = 60;
				}
			// Polls every 5 ms: cancel returns 3, an arrived response returns 0 after copying, and
			// a lost link returns 134217729.
			while (waitCount < timeoutLimit) {
				// 取消时,立即中断操作
				if (cancelRequested) {
					response.sw = -1;
					waiting = false;
					waitHandler.removeCallbacks(waitTicker);
					cancelRequested = false;
					return 3;
				}
				if (this.response.sw != 0) {
					// These two status words cause the same data to be written again, with the
					// wait restarting. That happens up to 3 times, so at most four writes in
					// total.
					if ((this.response.sw == 0x6a88 || this.response.sw == 0x9401)&& resendCount < 3) {
						waitCount = 0;
						this.response.sw = 0;
						++resendCount;
						res = writeData(data);
					}else{
					response.sw = this.response.sw;
					response.length = this.response.length;
					System.arraycopy(this.response.data, 0, response.data, 0, response.length);				
					device.status = connectionState;
					waiting = false;
					sending = false;
					waitHandler.removeCallbacks(waitTicker);
					if (debugEnabled) {

						// length + 2 so the log includes the two status bytes kept after the data.
						String RcvStr = HexUtil.toHex(response.data, response.length+ 2);
						LogManagerMiddWare.MiddAndTransE(LOG_PREFIX, "RcvStr = " + RcvStr);
						LogManagerMiddWare.MiddAndTransE(LOG_PREFIX, "ret.SW = "+ response.sw);
					}
					if (debugEnabled) {
						LogManagerMiddWare.MiddAndTransE(LOG_PREFIX,"resume time = " + response.resumeTime);
					}
					return 0;
					}
				}				
				try {
					Thread.sleep(5);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (connectionState == 1) {
					LogManagerMiddWare.MiddAndTransE(LOG_PREFIX, "=== 111 mStatus = STATE_DISCONNECTED");
					response.sw = -1;
					device.status = connectionState;
					waiting = false;
					waitHandler.removeCallbacks(waitTicker);
					return 134217729;
				}
			} 
			if (debugEnabled) {
				LogManagerMiddWare.MiddAndTransE(LOG_PREFIX,
						"=== 111 isWaitingTimes=" + waitCount);
			}

			waiting = false;
			waitHandler.removeCallbacks(waitTicker);
			device.status = connectionState;
			return Integer.MIN_VALUE;
		}		
		if (debugEnabled) {
			LogManagerMiddWare.MiddAndTransE(LOG_PREFIX, "senddataNew " + data
					+ " failed");
		}
		return Integer.MIN_VALUE;
	}
    /**
     * The single timebase for open and send. It sleeps 1 s per pass, so every tick limit is in
     * seconds. An interrupt ends the loop by clearing waiting.
     */
    private Runnable waitTicker = new Runnable() {
		@Override
		public void run() {
			while(waiting){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					waiting = false;
					e.printStackTrace();
				}
				if(debugEnabled){
					LogManagerMiddWare.MiddAndTransV(LOG_PREFIX,"isWaitingTimes="+waitCount);
				}
				waitCount += 1;
			}
		}
	};
	public boolean isConnected() {
		return connectionState == 3;
	}

	public void setCallbackHandler(Handler handler) {
		callbackHandler = handler;
	}

	/**
	 * Besides setting the flag, this zeroes timeoutLimit so the wait loop in send stops on its
	 * next check.
	 */
	public void cancel(boolean cancel) {
		LogManagerMiddWare.MiddAndTransE(LOG_TAG,"BleTsp TSP_Cancel");		
		bleService.cancel();
		cancelRequested = true;
		timeoutLimit = 0;
	}
	
	public boolean isSupported(String atr) {
		return false;
	}

	@Override
	public BankDevice getActiveRequest() {
		return activeRequest;
	}

	@Override
	public boolean isCompatible(String data) {
		return false;
	}

	/**
	 * Readiness is reported as whether the battery read was issued. The value itself comes back
	 * later as MSG_BATTERY_LEVEL and goes to callbackHandler.
	 */
	@Override
	public boolean isServiceReady() {
		return bleService.readBatteryLevel();
	}
	
	/**
	 * Frames data, given as a hex string, for the active mode, then writes it in 20-byte pieces.
	 * It returns false on cancel, link loss or any failed write. The "0000000000" check ignores
	 * case.
	 */
	public boolean writeData(String data) {
		byte[] sendStr = null;
		int len = 0;
		int k=0;
		byte[] numbuf = new byte[4];
		int MTU_LEN = 20;
		if(data.equalsIgnoreCase("0000000000")){
			skipNextResponse = true;
		}
		if(AppConfig.MODE_WRAPPED_FRAME){
			byte[] sendbuf=HexUtil.hexToBytes(data);
			k=data.length()/2;//写长度
			// Data that already starts with 0x6F and ends with 0x8F is sent as is. Otherwise it is
			// copied after one zero byte and wrapped by buildFrame.
			if((sendbuf[0] & 0xFF)==0x6F&&(sendbuf[k-1] & 0xFF)==0x8F){
				sendStr = new byte[k];
				System.arraycopy(sendbuf, 0, sendStr, 0, k);
			}else{
			    byte[] savedata = new byte[k+1];
			    System.arraycopy(sendbuf, 0, savedata, 1, k);
			    sendStr=HexUtil.buildFrame(HEADER_BYTE,FOOTER_BYTE,CMD_CODE,SEQ_BYTE, savedata);}
			if (debugEnabled) {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"writeRunnable   sendStr final = " + HexUtil.bytesToHex(sendStr));
			}
		}else if(AppConfig.MODE_XOR_FRAME){			
			byte[] sentbuf =HexUtil.hexToBytes(data);
			k=data.length()/2;//写长度
			// XOR header: 0x42, big-endian length, XOR checksum, then the payload. For example,
			// "00A4" gives 42 00 02 A4 00 A4.
			numbuf[0] = 0x42;
			numbuf[1] = (byte) ((k >> 8) & 0xFF);
			numbuf[2] = (byte) (k & 0xFF);
			numbuf[3] = xorChecksum(sentbuf, 0, data.length()/2);
			sendStr = new byte[k+4];
			System.arraycopy(numbuf, 0, sendStr, 0, 4);
			System.arraycopy(sentbuf, 0, sendStr, 4, data.length()/2);
			if (debugEnabled) {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"writeRunnable   sendStr222 = " + HexUtil.bytesToHex(sendStr));
			}
		}else if(AppConfig.MODE_CRC_FRAME){			
			byte[] buf=HexUtil.hexToBytes(data);
			k=data.length()/2;//写长度
			if (debugEnabled) {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"writeRunnable   ssendlen= " + k);
			}
			// CRC frame: 0x41, big-endian length, payload, then Crc16 over everything before the
			// last two bytes, stored high byte first. "00A4" gives 7 bytes.
			numbuf[0] = 0x41;
			numbuf[1] = (byte) ((k >> 8) & 0xFF);
			numbuf[2] = (byte) (k & 0xFF);
			sendStr = new byte[k+3+2];
			if (debugEnabled) {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"writeRunnable   SendData。length= "+ sendStr.length+"senddata1"+buf.length);
			}
			System.arraycopy(numbuf, 0, sendStr, 0, 3);
			System.arraycopy(buf, 0, sendStr, 3, k);			
            short crc = Crc16.compute(sendStr, sendStr.length - 2);
            sendStr[sendStr.length - 2] = (byte) ((crc >> 8) & 0xFF);
            sendStr[sendStr.length - 1] = (byte) (crc& 0xFF);
			if (debugEnabled) {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"writeRunnable   sendStr222 = " + HexUtil.bytesToHex(sendStr));
			}
		}
        len = sendStr.length;
        // The piece count is the length divided by 20, rounded up. For example, 45 bytes gives two
        // 20-byte writes and one of 5. Cancel and link loss are checked before each piece.
        if(len>20){
		    int maxCount = len / MTU_LEN;
		    maxCount = len % MTU_LEN == 0 ? maxCount : maxCount + 1;
		    if (debugEnabled) {
			    LogManagerMiddWare.MiddAndTransE(LOG_TAG,"packNUM = " + maxCount);
		    }
		    for (int l = 0; l < maxCount; l++) {
		    	if (cancelRequested) {
		    			LogManagerMiddWare.MiddAndTransE(LOG_TAG,"writeCharacteristic 取消");
			   	         return false;
		    	  }
		    	if (connectionState == 1) {
		    	        LogManagerMiddWare.MiddAndTransE(LOG_PREFIX,"writeCharacteristic mStatus = STATE_DISCONNECTED");
				        return false;
			    }
		    	if (l == maxCount - 1){
				    final byte[] value = new byte[len - l * MTU_LEN];
				    System.arraycopy(sendStr, l * MTU_LEN, value, 0, len - l * MTU_LEN);
		 	        if (debugEnabled) {
					    LogManagerMiddWare.MiddAndTransE(LOG_TAG,"[" + l + "] >>>" + HexUtil.bytesToHex(value));
				    }
				    boolean ret11 = bleService.writeCharacteristic(writeChar, value);
				    if(!ret11){
					    LogManagerMiddWare.MiddAndTransE(LOG_TAG,"writeCharacteristic writeCharacteristic failed");
		    	        return false;
				    }
			}else{
				    final byte[] value = new byte[MTU_LEN];
				    System.arraycopy(sendStr, l * MTU_LEN, value, 0, MTU_LEN);
			        if (debugEnabled) {
				        LogManagerMiddWare.MiddAndTransE(LOG_TAG,"[" + l + "] >>>" + HexUtil.bytesToHex(value));
			        }
				    boolean ret22 = bleService.writeCharacteristic(writeChar, value);
				    if(!ret22){
					    LogManagerMiddWare.MiddAndTransE(LOG_TAG,"writeCharacteristic writeCharacteristic failed");
		    	        return false;
				  }
			}
		  }
	  } else {
				boolean ret = bleService.writeCharacteristic(writeChar,sendStr);
				if (!ret){
					LogManagerMiddWare.MiddAndTransE(LOG_TAG,	"writeCharacteristic writeCharacteristic failed");
			        return false;
			}
		}
		// In wrapped mode, every frame is followed by the single byte 3 on secondaryChar. That
		// write failing makes the whole send fail.
		if(AppConfig.MODE_WRAPPED_FRAME){
		    LogManagerMiddWare.MiddAndTransE(LOG_TAG, "mTx2Characteristic="+secondaryChar.getUuid());
		    boolean retk = bleService.writeCharacteristic(secondaryChar,new byte[]{3});
		    if (!retk)
		    	return false;
        }
		return true;
	} 
	/**
	 * Builds a 10-byte header plus payload. null gives a 0x62 header with zeros, "reset" gives
	 * 0x6F with byte 8 set to 0x10, and anything else gives 0x6F with a little-endian 4-byte
	 * length in bytes 1 to 4. For example, "00A40000" gives 14 bytes with 04 00 00 00 as the
	 * length and frameType in byte 8.
	 */
	public byte[] buildApdu(String data,int frameType) {
		int fty = 0;
		if (null == data) {
			fty = 0;
		} else if (data.equals("reset")) {
			fty = 2;
		} else {
			fty = 1;
		}
		byte[] spdu;
		if (((fty == 0) || (2 ==fty))) {
			spdu = new byte[10];
		} else {
			spdu = new byte[(data.length() / 2) + 10];
		}
		switch (fty) {
		case 0:
			spdu[0] = (byte) 0x62;
			spdu[1] = 0;
			spdu[2] = 0;
			spdu[3] = 0;// APDU LEN 4 BYTE
			spdu[4] = 0;
			spdu[5] = 0;
			spdu[6] = 0;
			spdu[7] = 0; 
			spdu[8] = 0;
			spdu[9] = 0;
			break;
		case 1:
			byte readbuf[] = HexUtil.hexToBytes(data);
			long nSendLen = data.length() / 2;
			for (int k = 0; k < readbuf.length; k++){
				spdu[k + 10] = readbuf[k];
			}
			spdu[0] =(byte) 0x6F;
			spdu[1] = (byte) nSendLen;
			spdu[2] = (byte) (nSendLen>>8);
			spdu[3] = (byte) (nSendLen>>16);
			spdu[4] = (byte) (nSendLen>>24);// APDU LEN 4 BYTE
			spdu[5] = 0;
			spdu[6] = 0;
			spdu[7] = 0; 
			spdu[8] = (byte) frameType;
			spdu[9] = 0;
			break;
		case 2:
				spdu[0] = 0x6F;
				spdu[1] = 0;
				spdu[2] = 0;
				spdu[3] = 0;// APDU LEN 4 BYTE
				spdu[4] = 0;
				spdu[5] = 0;
				spdu[6] = 0;
				spdu[7] = 0; 
				spdu[8] = 0x10;
				spdu[9] = 0;
				break;
			default:
				break;
		}
		return spdu;
	}
	/**
	 * Closes the GATT manager and clears the three thread references.
	 */
	public void release(){
		if (bleService != null) {    
		        bleService.close();
	    }
			if (waitThread != null){
			     waitThread = null;
			}
			if (messageThread != null){
			  messageThread = null;
			}
			if (writeThread != null){
			   writeThread = null;
			}
	}
}
