/*
 * Drives a USB-to-serial bridge on Android through UsbManager. enumerate() matches attached
 * devices against a VID:PID list and gets permission through a broadcast receiver, and the device
 * is then opened on a separate thread via mLoop and setUsbInterfaces. One of the Init methods
 * identifies the chip with vendor control transfers, programs the line settings through setup()
 * and, in queue mode, starts ReadDataThread. Data moves with bulk transfers: write() sends in
 * 4096-byte chunks, and read() either pulls straight from the bulk IN endpoint through ReadFromHW
 * or drains the Integer queue that the read thread fills under ReadQueueLock. GPIO methods use the
 * same vendor requests, and end() tears everything down.
 */
package tw.com.meldaren.driver.pl2303;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PL2303Driver {

	/**
	 * Numeric rates that setup() maps each BaudRate to and writes little-endian into the line
	 * coding.
	 */
	public static final int BAUD0 = 0; 
	public static final int BAUD75 = 75;
	public static final int BAUD150 = 150;
	public static final int BAUD300 = 300;	
	public static final int BAUD600 = 600;	
	public static final int BAUD1200 = 1200;
	public static final int BAUD1800 = 1800;
	public static final int BAUD2400 = 2400;
	public static final int BAUD4800 = 4800;
	public static final int BAUD9600 = 9600;
	public static final int BAUD14400 = 14400;
	public static final int BAUD19200 = 19200;
	public static final int BAUD38400 = 38400;
	public static final int BAUD57600 = 57600;
	public static final int BAUD115200 = 115200;
	public static final int BAUD230400 = 230400;
	public static final int BAUD460800 = 460800;
	public static final int BAUD614400 = 614400;
	public static final int BAUD921600 = 921600;
	public static final int BAUD1228800 = 1228800;
	public static final int BAUD2457600 = 2457600;
	public static final int BAUD3000000 = 3000000;
	public static final int BAUD6000000 = 6000000;

	// set line
	private static final int SET_LINE_REQUEST_TYPE = 0x21;
	/**
	 * Class requests on the default control pipe: setup() reads the 7-byte line coding with
	 * GET_LINE and writes it back with SET_LINE.
	 */
	private static final int SET_LINE_REQUEST = 0x20;

	// set control
	private static final int SET_CONTROL_REQUEST_TYPE = 0x21;
	private static final int SET_CONTROL_REQUEST = 0x22;
	private static final int CONTROL_DTR = 0x01;
	private static final int  CONTROL_RTS = 0x02;

	// get line
	private static final int GET_LINE_REQUEST_TYPE = 0xa1;
	private static final int GET_LINE_REQUEST = 0x21;
	
	// send break
	private static final int BREAK_REQUEST_TYPE = 0x21;
	/**
	 * setup() sends BREAK_OFF with this request after every line coding change.
	 */
	private static final int BREAK_REQUEST = 0x23;
	private static final int BREAK_OFF = 0x00;
	
	// PL2303V Vendor Command
	private static final int VENDOR_READ_REQUEST_TYPE = 0xc0;
	/**
	 * A vendor IN request reads one byte, and a vendor OUT request carries only value and index.
	 * All register and EEPROM access here goes through these two request pairs.
	 */
	private static final int VENDOR_READ_REQUEST = 0x01;
	private static final int VENDOR_WRITE_REQUEST_TYPE = 0x40;
	private static final int VENDOR_WRITE_REQUEST = 0x01;

    // HX GPIO Vendor Command
	static final int PL_SIO_SET_BITMODE_REQUEST = 0x0B;
	static final int PL_SIO_READ_PINS_REQUEST = 0x0C;
	
	public static final int PL_MAX_INTERFACE_NUM = 4;
	
	// buffer
	public static final int READBUF_SIZE = 4096;
	/**
	 * READBUF_SIZE is also the queue capacity, the largest count read() returns and the size of
	 * each bulk IN read.
	 */
	public static final int WRITEBUF_SIZE = 4096;
	private static boolean bDebugMesg = false;
	private static boolean bDebugMesg_VendorCommand = false;
	private static boolean bDebugMesg_EEPROMCommand = false;
	private static String strLibVerionNumber = "2.0.9.21";
	
	/**
	 * The lock is static, so every driver instance and its read thread share it. It makes the
	 * queue size check and the following poll or offer loop act as one step.
	 */
	public static Object ReadQueueLock = new Object();
	
	/**
	 * setup() maps each constant to its BAUD value, and SetThreadDelayTime maps it to a poll
	 * delay; both switches cover every constant.
	 */
	public enum BaudRate {
		B0, B75, B150, B300, B600, B1200, B1800, B2400, B4800, B9600, B14400, B19200, 
		B38400, B57600, B115200, B230400, B460800, B614400, B921600, B1228800, B2457600, B3000000, B6000000
	}

	public enum DataBits {
        D5,	D6, D7, D8
	}

	public enum Parity {
		NONE, ODD, EVEN
	}

	public enum StopBits {
		S1, S2
	}

	/**
	 * OFF, XONXOFF and RTSCTS always send a vendor write in setup(). RFRCTS sends none, and DTRDSR
	 * sends one only on the HXD type.
	 */
	public enum FlowControl {
		OFF, RTSCTS, RFRCTS, DTRDSR, XONXOFF
	}
		
	/**
	 * Static hand-off from getInformation to the mLoop thread, shared by all instances.
	 */
	public static UsbDevice sDevice = null;
	private UsbManager mManager;
	private boolean bHasPermission;
	
	private UsbDevice mDevice = null;
	private UsbDeviceConnection mDeviceConnection = null;
	private UsbInterface mInterface = null;
	private UsbEndpoint mPLEndpointBulkIN = null;
	private UsbEndpoint mPLEndpointBulkOUT = null;
	private UsbEndpoint mPLEndpointIntr = null;
	Context mContext = null;

	/**
	 * ReadFromHW calls share this state: unread bytes from the last bulk read sit in mReadbuf
	 * starting at mReadbufOffset, and mReadbufRemain counts them.
	 */
	private int mReadbufOffset;
	private int mReadbufRemain;
	/**
	 * When true, ReadFromHW checks the data against a repeating ASCII '0' to '9' sequence and logs
	 * gaps, counting in incReadCount and totalReadCount.
	 */
	private boolean mReadPakcetChecker =  false;
	/**
	 * Packet length used to group received data in ReadFromHW.
	 */
	final private int mPacketSize = 64;
	/**
	 * Line coding: bytes 0 to 3 hold the baud little-endian, byte 4 the stop bits, byte 5 the
	 * parity and byte 6 the data bits.
	 */
	private byte[] mPortSetting = new byte[7];
	
	byte[] mReadbuf = new byte[READBUF_SIZE];
	
	// parameter
	private int RdTransferTimeOut = 5000;
	/**
	 * Timeout in ms for every control transfer and for bulk OUT writes; bulk IN reads use
	 * RdTransferTimeOut instead.
	 */
	private int WrCTRLTransferTimeOut = 100;

	// Software 4K Queue
	private boolean bWithSoftware4KQueue;
	/**
	 * The queue is fair and holds READBUF_SIZE values, which the read thread relies on to detect
	 * when it is full.
	 */
	private ArrayBlockingQueue<Integer> iReadQueueArray = new ArrayBlockingQueue<Integer>(READBUF_SIZE, true);
	/**
	 * init() creates it in queue mode and StartReadThread starts it. setup() passes the poll delay
	 * to it only when it exists.
	 */
	private ReadDataThread mThread;
	/**
	 * Holds mThread.isAlive() as sampled right after start and after stop. It is not updated if
	 * the thread ends on its own.
	 */
	private boolean iThreadAlive;
	private int incReadCount = 0;
	private int totalReadCount = 0;
	private boolean updateReadCount = false;
	private boolean isRS485Mode = false;
	/**
	 * enumerate() sets it for product 2551, and it makes initPL2303Chip skip probing and assume
	 * the HXD type.
	 */
	private boolean bIsPL2551BTYPE;
	/**
	 * Keeps end() from unregistering a receiver that was never registered.
	 */
	private boolean bReceiverRegistered;

	/*
	 * Chip Type Define
	 */
	private ArrayList<String> Supported_VID_PID = new ArrayList<String>();
	private int iSupportedDevListCnt;
	/**
	 * Stays 0 until initPL2303Chip runs. The code here only ever sets HXATYPE or HXDTYPE, and only
	 * HXDTYPE lets init() succeed.
	 */
	private int mPL2303Type = 0;
	private final int PL2303HXATYPE = 2;
	private final int PL2303HXCTYPE = 3;
	private final int PL2303HXDTYPE = 4;
	private final int PL2303TATYPE = 5;
	private final int PL2303TBTYPE = 6;
	private final int PL2303SATYPE = 7;
	private final int PL2303EATYPE = 8;
	private final int PL2303RATYPE = 9;


	/*
	 * For Send Broadcast
	 */
	public final String PLUART_MESSAGE = "tw.PL2303USBMessage";
	/**
	 * Extra key and value of the broadcast sent when the open device is detached; the value is
	 * sent as the string "255".
	 */
	public final String PLUART_DETACHED = "USB.Detached";
	public final int PLDETACHED_VALUE = 0xFF;

	/**
	 * Set once PL2303_IsEEPROM067B finds the expected bytes at EEPROM addresses 0 and 1; it
	 * enables the RS485 check in chip init.
	 */
	private boolean isEEPROM = false;

	/*
	 * For GPIO Control
	 */
	private int GPIO_01_Data;
	/**
	 * Software copies of GPIO state that the GPIO methods modify and then write to the chip as
	 * whole bytes.
	 */
	private int GPIO_23_Config, GPIO_23_Data;
	private int GPIO_4567_Config, GPIO_4567_Data, GPIO_4567_Pre_Output_Data;
	
	/**
	 * Action string of the permission broadcast, taken from the constructor's sAppName.
	 */
	private String ACTION_USB_PERMISSION;

	/*
	 * Broadcast Receiver for receive the result of the user 
	 * to allow or deny access the USB, and for device detach
	 */
	private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			DumpMsg("Enter BroadcastReceiver" + action);
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				DumpMsg("lib:ACTION_USB_DEVICE_ATTACHED");
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				String deviceName = device.getDeviceName();
				// mDevice is compared with the detached device's name. When they match, end()
				// closes the connection before the PLUART_MESSAGE broadcast and the toast tell the
				// app.
				if (mDevice != null && mDevice.equals(deviceName)) {
					DumpMsg("USB interface removed");
					end();
					Intent plIntent = new Intent(PLUART_MESSAGE);
					plIntent.putExtra(PLUART_DETACHED, String.valueOf(PLDETACHED_VALUE));
					mContext.sendBroadcast(plIntent);
					Toast.makeText(mContext, "disconnect", Toast.LENGTH_SHORT).show();
				}
				DumpMsg("ACTION_USB_DEVICE_DETACHED");
			} else if (action.equals(ACTION_USB_PERMISSION)) {
				synchronized (this) {
					if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						DumpMsg("Permission not granted :(");
					} else {
						if (device != null) {
							// A granted device is opened only if its VID:PID, formatted as two
							// four-digit uppercase hex fields such as 067B:2303, is in the
							// supported list. The return skips the trailing log lines.
							for (int i = 0; i < iSupportedDevListCnt; i++) {
								if (String.format("%04X:%04X", device.getVendorId(),
										device.getProductId()).equals(Supported_VID_PID.get(i))) {
									getInformation(device);
									return;
								}
							}
							DumpMsg(String.format("%04X:%04X", device.getVendorId(),
									device.getProductId()) + " device not present!");
						}
						// Logged after a grant only when the device was null or not in the
						// supported list, since a supported device returns above.
						DumpMsg("ACTION_USB_PERMISSION: Permission granted");
					}
				}
			}
			DumpMsg("Leave BroadcastReceiver");
		}
	};

	/*
	 * Opens the device stored in sDevice when not yet connected
	 */
	private Runnable mLoop = new Runnable() {
		@Override
		public void run() {
			// sDevice is static, so the device handed over by getInformation is read here on the
			// new thread. It is opened only when no device with both bulk endpoints is already
			// set.
			UsbDevice dev = sDevice;
			if (!isConnected()) {
				setUsbInterfaces(dev);
				// bHasPermission turns true even if opening failed. init() still refuses in that
				// case because mDevice stays null.
				bHasPermission = true;
			}
		}
	};

	/**
	 * Queue mode is on by default, so reads are served from the 4096-entry software queue that
	 * ReadDataThread fills.
	 */
	public PL2303Driver(UsbManager manager, Context mContext, String sAppName) {
		PL2303DriverInitial(manager, mContext, sAppName, true);
	}

	/**
	 * With bWithQueue false, read() calls ReadFromHW directly and no read thread is created.
	 */
	public PL2303Driver(UsbManager manager, Context mContext, String sAppName, boolean bWithQueue) {
		PL2303DriverInitial(manager, mContext, sAppName, bWithQueue);
	}

	/**
	 * sAppName becomes the permission action string, so the PendingIntent in enumerate() and the
	 * receiver filter match only broadcasts with that exact action.
	 */
	private void PL2303DriverInitial(UsbManager manager, Context mContext, String sAppName, boolean bWithQueue) {

		this.mManager = manager;
		mReadbufOffset = 0;
		mReadbufRemain = 0;
		bHasPermission = false;
		iThreadAlive = false;
		bIsPL2551BTYPE = false;
		this.mContext = mContext;
		bWithSoftware4KQueue = bWithQueue;
		ACTION_USB_PERMISSION = sAppName;
		
		/*
 		 * check VendorID and ProductID
 		 */
		Set_NewVID_PID("067B:2303");
		Set_NewVID_PID("067B:2551");
		Set_NewVID_PID("067B:2503");
		Set_NewVID_PID("067B:AAA5");
		Set_NewVID_PID("0557:2008");
		Set_NewVID_PID("05AD:0FBA");
		
		/*
		 * Init the Length of List
		 */
		iSupportedDevListCnt = Supported_VID_PID.size();

		/*
		 * Init Gpio Config
		 */
		GPIO_01_Data = 0;
		// Enabling or disabling GP2 to GP7 modifies GPIO_23_Config and GPIO_4567_Config, and
		// setting GP4 to GP7 starts from GPIO_4567_Pre_Output_Data. These start values are
		// therefore the base for later GPIO calls.
		GPIO_23_Config = 0x0f;
		GPIO_23_Data = 0x03;
		GPIO_4567_Config = 0;
		GPIO_4567_Data = 0;
		GPIO_4567_Pre_Output_Data = 0;
	}


	/**
	 * Closes any open connection first and releases the claimed interface, so a null argument just
	 * disconnects.
	 */
	private void setUsbInterfaces(UsbDevice usbdevice) {
		
		if (mDeviceConnection != null) {
			if (mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
			}
			mDeviceConnection.close();
			mDevice = null;
			mDeviceConnection = null;
		}

		if (usbdevice != null) {
			UsbInterface usbIf = null;
			int UARTintf = 0;

			// Picks the first vendor-specific interface with subclass and protocol 0. If none
			// matches, UARTintf stays 0 and interface 0 is used.
			for (int i = 0; i < usbdevice.getInterfaceCount(); i++) {
				usbIf = usbdevice.getInterface(i);

				if ((UsbConstants.USB_CLASS_VENDOR_SPEC == usbIf
						.getInterfaceClass()) && (usbIf.getInterfaceProtocol() == 0)
						&& (usbIf.getInterfaceSubclass() == 0)) {
					UARTintf = i;
					break;
				}
			}

			DumpMsg("UARTintf index = " + UARTintf);
			usbIf = usbdevice.getInterface(UARTintf);			

			DumpMsg("Found " + usbIf);
			if (usbdevice == null || usbIf == null) {
				DumpMsg("USB interface not found");
				return;
			}

			UsbDeviceConnection connection = mManager.openDevice(usbdevice);
			if (connection != null) {
				
				// claimInterface with force true detaches any kernel driver bound to the
				// interface. Device, connection and interface are stored before the endpoint
				// lookup, so they stay set even when the lookup reports failure.
				if (connection.claimInterface(usbIf, true)) {
					DumpMsg("claim interface succeeded");
						
					mDevice = usbdevice;
					mDeviceConnection = connection;
					mInterface = usbIf;	
					if (getPLEndpoints(mInterface)) {
						DumpMsg("setPLEndpoints succeeded");
						return;
					}
					DumpMsg("not setPLEndpoints");	
				
				} else {
					DumpMsg("claim interface failed");
					connection.close();
				}
			}
			DumpMsg("USB interface not found");
		}// end of if (usbdevice != null)
	}

	/**
	 * Runs the shell command toolbox ls on the device node path. It returns true only when the
	 * output lines, joined without separators, equal the path exactly. A missing command or a read
	 * error (IOException) yields false, which makes enumerate() skip the device.
	 */
	boolean DoubleVerifyDeviceName(String strDevPath) {
		try {
			String output = "";
			boolean bResult = true;

            String cmd = "toolbox ls " + strDevPath;
            DumpMsg("cmd:" + cmd);
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                output+=line;
            }
            reader.close();
            process.destroy();
            
            DumpMsg("verify: " + output);
            if(strDevPath.compareTo(output) != 0)
            	bResult = false;
            
			return bResult;
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		return false;
	}
	
	/**
	 * Appends without checking for duplicates and keeps iSupportedDevListCnt in step; the loops in
	 * enumerate() and the receiver stop at that count.
	 */
	private boolean Set_NewVID_PID(String vid_pid) {
		Supported_VID_PID.add(vid_pid);
		iSupportedDevListCnt = Supported_VID_PID.size();
		
		return true;
	}
	
	/**
	 * Returns true only when a supported device already has permission, after handing it to mLoop.
	 * Otherwise it requests permission for each matching device and returns false, and the
	 * receiver opens the device later on grant.
	 */
	public boolean enumerate() {
		
		DumpMsg("enumerating");

		// The manager passed to the constructor is replaced by a fresh lookup from mContext.
		mManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devlist = mManager.getDeviceList();
		Iterator<UsbDevice> deviter = devlist.values().iterator();
		// The one PendingIntent built here is used for every permission request in the loop.
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		
		while (deviter.hasNext()){
			UsbDevice d = deviter.next();
			DumpMsg("Found device: "
					+ String.format("%04X:%04X", d.getVendorId(),
							d.getProductId()));
			DumpMsg("iSupportedDevListCnt: " + iSupportedDevListCnt);
			for (int i = 0; i < iSupportedDevListCnt; i++) {
				if ((String.format("%04X:%04X", d.getVendorId(),
						d.getProductId()).equals(Supported_VID_PID.get(i)))) {
	
					// A device counts only when the shell check confirms its node path.
					if (!DoubleVerifyDeviceName(d.getDeviceName())) {
						continue;
					}

			    	// The receiver is registered on each match, before the permission check, so it
			    	// can catch both a later grant and a detach. end() unregisters it through
			    	// bReceiverRegistered.
			    	IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
					mContext.registerReceiver(mPermissionReceiver, filter);
					bReceiverRegistered = true;

					// With permission already held, the device is opened and the method returns at
					// once, so later devices in the list are not examined.
					if (mManager.hasPermission(d)) {
						getInformation(d);
						// This flag is set after mLoop is started, but only initPL2303Chip reads
						// it. That method runs later from an Init call.
						if ((String.format("%04X:%04X", d.getVendorId(),
								d.getProductId())).equals("067B:2551")) {
							bIsPL2551BTYPE = true;
						}
						return true;
					} else {
						mManager.requestPermission(d, mPermissionIntent);
					}
				}
			}
		}
		
		DumpMsg("no more devices found");
		return false;
	}
	

    /**
     * Publishes the device in the static sDevice and opens it on a new thread. The open is
     * asynchronous, so an Init call made before isConnected() turns true fails on a null mDevice.
     */
    private void getInformation(UsbDevice d) {
    	sDevice = d;
   		new Thread( mLoop ).start();
    }
    
	/**
	 * This needs bHasPermission set and an opened device. It succeeds only when chip init
	 * identifies an HXD-type chip, and in queue mode, unless one is running, it creates, but does
	 * not start, the read thread.
	 */
	private boolean init() {
	
		boolean blResult = false;
		if (!bHasPermission) {
			DumpMsg("has not permission to access usb device");	
			return blResult;
		}
		if (mDevice == null) {
			DumpMsg("mDevice == null");
			return blResult;
		}

		// initPL2303Chip identifies the chip and already configures 9600 8N1 without flow control
		// through setup(). At that point mThread may still be null, so no poll delay is set.
		int res = initPL2303Chip(mDeviceConnection);
		if (res < 0) {
			DumpMsg("fail to init:initPL2303Chip"+res);
		}
		else 
		{
			// Only the HXD type is accepted. A chip classified as HXA type ends here with false
			// even though setup has run.
			if(mPL2303Type!=PL2303HXDTYPE)
				DumpMsg("No PL2303HXD chip");
			else
			{
				if (bWithSoftware4KQueue) {
					// a read thread that is still running is kept
					if (!iThreadAlive)
						mThread = new ReadDataThread();
				}
				else
					mThread = null;
				blResult =true;
			}
		} 

		return blResult;
	}


	/**
	 * Keeps the 9600 8N1 settings from chip init. On a first init mThread was null during that
	 * setup, so the read thread keeps its initial 500 ms poll delay.
	 */
	public boolean InitByDefualtValue() {
		if (!init()) {
			return false;
		}
		
		if (bWithSoftware4KQueue)
			StartReadThread();
		
		return true;
	}


	/**
	 * Runs after init() has created mThread, so setup() here also sets the poll delay for R. The
	 * thread starts only after the port is configured.
	 */
	public boolean InitByBaudRate(BaudRate R) {
		
		if (!init()) {
			return false;
		}
		
		int res = 0;
		// If setup throws, res stays 0 and the call still counts as success.
		try {
			res = setup(R, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

		if (res < 0) {
			DumpMsg("fail to InitByBaudRate" + R+"res:"+res);
			return false;
		}
		
		if (bWithSoftware4KQueue)
			StartReadThread();
		
		return true;
		
	}


    /**
     * Same sequence as InitByBaudRate, with every line parameter chosen by the caller. A negative
     * code from setup() (-2 to -6 or a transfer error) returns false without starting the thread.
     */
    public boolean InitByPortSetting(BaudRate R, DataBits D, StopBits S, Parity P, FlowControl F) {

		if (!init()) {
			return false;
		}

		int res = 0;
		try {
			res = setup(R, D, S, P, F);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

		if (res < 0) {
			DumpMsg("fail to InitByPortSetting");
			return false;
		} 
		
		if (bWithSoftware4KQueue)
			StartReadThread();
		
		return true;
	}
	

	/**
	 * This unregisters the receiver that enumerate() registered, and does nothing more if no
	 * device is open. Otherwise it stops the read thread and closes the connection through
	 * setUsbInterfaces(null).
	 */
	public void end() {
		if (bReceiverRegistered)
			mContext.unregisterReceiver(mPermissionReceiver);	
		bReceiverRegistered = false;
		if (mDevice == null)
			return;
		if (bWithSoftware4KQueue)
			StopReadThread();
		// Clearing the 2551 flag lets the next enumerate() decide it again.
		bIsPL2551BTYPE = false;
		setUsbInterfaces(null);
	}

	
	/**
	 * The endpoint fields survive a close, so after end() it is mDevice being null that makes this
	 * false.
	 */
	public boolean isConnected() {
		return ((mDevice != null) && (mPLEndpointBulkIN != null) && (mPLEndpointBulkOUT != null));
	}

	
	/**
	 * Keeps the last bulk IN, last bulk OUT and last interrupt IN endpoint found. It returns true
	 * for any non-null interface even if no bulk endpoint exists, and isConnected() then reports
	 * that.
	 */
	private boolean getPLEndpoints(UsbInterface usbIf) {
		
		boolean bResult = false;

		if (usbIf != null) {
			for (int i = 0; i < usbIf.getEndpointCount(); i++) {
				DumpMsg("EP: "
						+ String.format("0x%02X", usbIf.getEndpoint(i)
								.getAddress()));
				if (usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {							
					DumpMsg("Bulk Endpoint");
					if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						mPLEndpointBulkIN = usbIf.getEndpoint(i);
					} else {
						mPLEndpointBulkOUT = usbIf.getEndpoint(i);
					}
				} else if (usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
					if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						mPLEndpointIntr = usbIf.getEndpoint(i);
					}
				} else {
					DumpMsg("Not any ep");
				}
			}
			
			bResult = true;
		}
		
		return bResult;
	}
	
	
	/**
	 * A Thread object can be started only once. init() creates a new ReadDataThread whenever
	 * iThreadAlive is false, so this always starts a fresh object.
	 */
	private void StartReadThread() {
		if (!iThreadAlive) {
			mThread.start();	
			iThreadAlive = mThread.isAlive();
			DumpMsg("Start ReadThread:" + iThreadAlive);
		}
	}
	
	
	/**
	 * Blocks the caller until the thread's loop exits, which can take up to the 5000 ms bulk read
	 * timeout plus one poll delay. It then drops the thread so the next init() creates a fresh
	 * one.
	 */
	private void StopReadThread() {
		if ( iThreadAlive ) {	
			if ( mThread != null )
			{			
				mThread.StopReadDataThread();
				iThreadAlive = mThread.isAlive();
				mThread = null;
				DumpMsg("Stop ReadThread:" + iThreadAlive);
			}
		}	
	}
	
	
	/*
	 * Default timer
	 */
	private void SetThreadDelayTime(BaudRate R) {

		int				time;
		// Slower rates get longer waits between polls. For example, B115200 maps to
		// DelayTimeLevel[1] = 20 ms, B9600 to 50 ms, B75 to 200 ms and B0 to 10000 ms.
		int[]		    DelayTimeLevel = {10, 20, 25, 50, 100, 200};

		// Default Delay Time;
		time = DelayTimeLevel[3];	
		switch( R ) {
		case B0:
			time = 10000;
			break;
		case B75:
		case B150:	
			time = DelayTimeLevel[5]; 
			break;
		case B300:
		case B600:
			time = DelayTimeLevel[4];
			break;
			
		case B1200:
		case B1800:
		case B2400:
		case B4800:
		case B9600:
			time = DelayTimeLevel[3];
			break;
		case B14400:	
		case B19200:
		case B38400:
		case B57600:
			time = DelayTimeLevel[2];
			break;
		case B115200:
		case B230400:	
		case B460800:
		case B614400:	
		case B921600:
			time = DelayTimeLevel[1]; 
			break;
		case B1228800:
		case B2457600:
		case B3000000:
		case B6000000:
			time = DelayTimeLevel[0]; 
			break;
		default:
			DumpMsg("Baudrate not supported");
			return;			
		}
		DumpMsg("baudrate:" + R + "; time:" + time);
		if (mThread != null )
			mThread.SetDelayTimeMS( time );
	}

	/**
	 * 
	 * @param buf: buffer to receive data
	 * @return number of bytes read, 0 if no data
	 */
	public int read(byte[] buf) {
		
    	// buflen, not buf.length, bounds the copy, so a 10000-byte buffer gets at most 4096 bytes
    	// per call.
    	int buflen = buf.length;
    	int iRetVal = 0;
    	int queuelen;
    	
    	if (0 == buflen) {
    		DumpMsg("buf length :no data ");
    		return 0;
    	}
    	else if (buflen>READBUF_SIZE){
    		DumpMsg("buf length over READBUF_SIZE, re-assign buf size");
    		buflen = READBUF_SIZE;
    	}
    	
    	// Direct mode blocks for up to RdTransferTimeOut inside ReadFromHW. A negative transfer
    	// code becomes 0 here, so an error returns the same as no data.
    	if( !bWithSoftware4KQueue ) {
    		queuelen = ReadFromHW(buf, buflen);
    		if (queuelen > 0){
    			if (buflen >= queuelen){
    				iRetVal = queuelen;
    			}
    			else {
        			iRetVal = buflen;
        		}
    		}
    		else {
    			iRetVal = 0;
    		}

    		return iRetVal;
    	}
    	else {  
			// The read thread holds the same static lock while appending, so the size read here
			// stays valid through the poll loop. With 300 bytes queued and a 256-byte buffer, 256
			// are taken and 44 stay for the next call.
			synchronized(ReadQueueLock) {
			   queuelen = iReadQueueArray.size();
				if ( queuelen > 0 ) {
					DumpMsg("QueueCount=" + queuelen);
					if (buflen >= queuelen){
	    				iRetVal = queuelen;
	    			}
	    			else {
	        			iRetVal = buflen;
			        }

					for (int i = 0; i < iRetVal; i++) {
						Integer mdata = iReadQueueArray.poll();
						if (mdata == null) 
						{
							DumpMsg("this queue is empty" + iRetVal);
							break;
						}
						// Queue entries are sign-extended bytes; masking with 0xff and casting
						// gives back the original byte.
						buf[i] =(byte) (mdata & 0x000000ff);
		            	
		        	}
		    
				}
				else {
					iRetVal = 0;
				}
			}			
		}

    	return	iRetVal;
	}

	
	/**
	 * Serves first from bytes left in mReadbuf by an earlier bulk read, and starts a new bulk
	 * transfer only when the request is larger than what is left. Returns the number of bytes
	 * placed in buf, or the negative bulkTransfer code when the transfer fails.
	 */
	private int ReadFromHW(byte[] buf, int rlength) {
		
		int len = 0;
		int totalLen = 0;
		int i = 0;
		int ofst = 0;	
		
		if ( (buf.length == 0) || (rlength == 0) ) {
			DumpMsg("buf length :no data ");
			return 0;
		}
		
		// data remaining on mReadbuf
		if (mReadbufRemain > 0) {
			// Enough bytes are left, so rlength of them are copied, mReadbufOffset advances and
			// the call returns without touching USB.
			if (rlength <= mReadbufRemain) {
				//data remaining > requested length
				if( mReadPakcetChecker )
				{
					for (i = 0; i < rlength; i++) {
						buf[i] = mReadbuf[mReadbufOffset++];
						incReadCount++;
						// With the packet checker on, the counter skips past missing digits.
						// Example: with incReadCount at 14 the expected digit is '4'. If '6'
						// arrives, two lost bytes are logged and incReadCount ends at 17.
						while (((incReadCount-1)%10) != (buf[i] - 0x30)) {
							DumpMsg("!!! Lost Data !!! count : " + (incReadCount-1) + ", data : " + buf[i]);
							incReadCount++;
						}
					}
					DumpMsg("read buf length 1 : " + Integer.toString(rlength));
					totalReadCount += rlength;
					updateReadCount = true;
				}
				else
				{
					System.arraycopy(mReadbuf, mReadbufOffset, buf, 0, rlength);
					mReadbufOffset += rlength;
				}
								
				mReadbufRemain -= rlength;
				return rlength;
			} else {
				//data remaining < requested length
    			System.arraycopy(mReadbuf, mReadbufOffset, buf, ofst, mReadbufRemain);
				
				// update ofst, and reduce rlength
    			ofst += mReadbufRemain;
				// Too few bytes are left, so they go to the front of buf and ofst and rlength
				// record what is still owed. mReadbufOffset is not advanced because the bulk read
				// below refills mReadbuf from index 0.
				rlength -= mReadbufRemain;
			}
		}
		
		//no data remaining on mReadbuf
		len = mDeviceConnection.bulkTransfer(mPLEndpointBulkIN, mReadbuf, mReadbuf.length, RdTransferTimeOut);
		// On a failed transfer the caller gets the error code, and the leftover bytes already
		// copied into buf are not counted.
		if (len < 0) {
			return len;
		}
		else if (len != 0) {
			DumpMsg("ReadFromHW:Read Length:" + len + ";data="
					+ new String(mReadbuf, 0, len));
		
			// calculate and store into mReadbuf
			int quot = len / mPacketSize;
			int ret = len % mPacketSize;
				if (ret > 0) {
					quot ++;
				}
				
			mReadbufRemain = len;	// sync remaining length
			// regroup data
			int rbufindex = 0;
			// rbufindex always equals base + k1, so each byte is copied onto its own position and
			// the received order is kept. The loop covers whole packets, for example 192 positions
			// when len is 130.
			for (int j = 0; j < quot; j++) {
				int base = j * mPacketSize;
				for (int k1 = 0; k1 < mPacketSize; k1++) {
					mReadbuf[rbufindex++] = mReadbuf[base + k1];
				}
			}
			
			// At most rlength bytes are copied from the start of the new data. Anything beyond
			// that stays in mReadbuf, counted by mReadbufRemain, for the next call.
			mReadbufOffset = 0;
			while (rlength > 0) {
				
				if ( mReadbufRemain > 0 ) {
					
					buf[ofst++] = mReadbuf[mReadbufOffset++];
					
					if( mReadPakcetChecker ) {						
						incReadCount++;
						while (((incReadCount-1)%10) != (buf[ofst-1] - 0x30)) {
							DumpMsg("!!! Lost Data !!! count : " + (incReadCount-1) + ", data : " + Byte.toString(buf[ofst-1]));
							incReadCount++;
						}
					}
					
					mReadbufRemain--;
					rlength--;
				}
				else {
					break;
				}
			}
			
			if( mReadPakcetChecker ) {
				
				if( ofst > 0) {
					DumpMsg("read buf length 2 : " + Integer.toString(ofst));
					totalReadCount += ofst;
					updateReadCount = true;
				}
			
				
				if( updateReadCount ) {
					DumpMsg("Total of Read Count : " + totalReadCount);
					DumpMsg("Increment Read Count : " + incReadCount);
					updateReadCount = false;
				}
			}
			
			// ofst counts both the leftover bytes and the newly read ones, so a call can return
			// more data than one bulk transfer delivered.
			totalLen = ofst;
		}
		else {
			// the bytes left on mReadbuf were copied out above and are returned
			mReadbufRemain = 0;
			totalLen = ofst;
		}
		
		return totalLen;
	}
	
	
	/**
	 * 
	 * @param buf: data to send
	 * @return number of bytes written,
	 *  -1 if fail
	 */
	public int write(byte[] buf) {
		
		// Returns the total sent, or -1 on failure. For an empty array no transfer is made and 0
		// is returned.
		return write(buf, buf.length);
	}
	
	/**
	 * wlength must not exceed buf.length, or System.arraycopy throws.
	 */
	public int write(byte[] buf, int wlength) {

		byte[] write_buf = new byte[WRITEBUF_SIZE];
		int offset = 0;

		while ( offset < wlength ) {
			int write_size = WRITEBUF_SIZE;

			// Each transfer sends at most 4096 bytes, so 10000 bytes go out as 4096, 4096 and
			// 1808.
			if (( offset + write_size ) > wlength)
				write_size = wlength - offset;
			
			System.arraycopy(buf, offset, write_buf, 0, write_size);

			int actual_length = 0;
			
			DumpMsg("offset:" + offset + ",write_size:" + write_size + ",wlength:" + wlength);
			// Bulk OUT uses the 100 ms control timeout. A short transfer moves offset only by the
			// bytes actually taken, and the next pass sends again from there.
			actual_length = mDeviceConnection.bulkTransfer(mPLEndpointBulkOUT, write_buf, write_size, WrCTRLTransferTimeOut);
						
			if (actual_length < 0) {
				DumpMsg("fail to write:" + actual_length);
				return -1;
			}
			
			// A zero-length result leaves offset unchanged, so the loop retries the same chunk.
			offset += actual_length;
		}
		
		DumpMsg("Write Length:" + offset + ";"
					+ new String(write_buf, 0, Math.min(offset, WRITEBUF_SIZE)));
		
		return offset;
	}
	
	
	/**
	 * Reads the current 7-byte line coding, rebuilds it from the arguments, writes it back and
	 * clears break. It then sends the flow-control vendor request and, in RS485 mode, two more
	 * vendor commands. Returns 0 on success, -1 with no connection, -2 to -6 for a rejected
	 * argument, or the negative code of the first failing transfer. Nothing is rolled back when a
	 * later step fails.
	 */
	public int setup(BaudRate R, DataBits D, StopBits S, Parity P, FlowControl F)  throws IOException
	{
		int res;
		int iRetVal = 0;
		
		/* Sanity Check */
		if(mDeviceConnection == null)
		{
			/* device connection has been closed */
			DumpMsg("Connection closed");
			return -1;
		}	
		
		// The GET_LINE result only feeds the log, because every byte is overwritten below before
		// SET_LINE.
		res = mDeviceConnection.controlTransfer(GET_LINE_REQUEST_TYPE, GET_LINE_REQUEST, 0, 0, mPortSetting, 7,  WrCTRLTransferTimeOut);
		if (res < 0) {
			DumpMsg("fail to setup:get line request");						
			return res;	
		} else {
			DumpMsg("Current serial configuration:" + mPortSetting[0] + "," + mPortSetting[1] + "," + mPortSetting[2] + ","
					+ mPortSetting[3] + "," + mPortSetting[4] + "," + mPortSetting[5] + "," + mPortSetting[6]);
		}
		
		
		/* Check Baud rate to NumericBaudrate*/
		int baud=0;
		switch(R)
		{
		case B0:
			baud=BAUD0;
			break;
		case B75:
			baud=BAUD75;
			break;
		case B150:
			baud=BAUD150;
			break;
		case B300:
			baud=BAUD300;
			break;
		case B600:
			baud=BAUD600;
			break;			
		case B1200:
			baud=BAUD1200;
			break;			
		case B1800:
			baud=BAUD1800;
			break;			
		case B2400:
			baud=BAUD2400;
			break;
		case B4800:
			baud=BAUD4800;
			break;
		case B9600:
			baud=BAUD9600;
			break;
		case B14400:
			baud=BAUD14400;
			break;
		case B19200:
			baud=BAUD19200;
			break;
		case B38400:
			baud=BAUD38400;
			break;
		case B57600:
			baud=BAUD57600;
			break;
		case B115200:
			baud=BAUD115200;
			break;
		case B230400:
			baud=BAUD230400;
			break;	
		case B460800:
			baud=BAUD460800;
			break;
		case B614400:
			baud=BAUD614400;
			break;
		case B921600:
			baud=BAUD921600;
			break;
		case B1228800:
			baud=BAUD1228800;
			break;
		case B2457600:
			baud=BAUD2457600;
			break;
		case B3000000:
			baud=BAUD3000000;
			break;
		case B6000000:
			baud=BAUD6000000;
			break;
		default:
			DumpMsg("Baudrate not supported");
			return -2;
		}
		
		/* Baud rates above 1228800 need a known chip type */
		if( ((baud > BAUD1228800)) &&
			(mPL2303Type == 0))
		{		
			DumpMsg("Baudrate not supported: Only PL2303HX supports the higher baudrates");
			return -2;
		}	
		
		/* set delay time by baudrate */
		if (mThread != null ) {
			SetThreadDelayTime(R);
			DumpMsg("SetThreadDelayTime:"+baud);
		}	
		DumpMsg("setup:"+baud);
		/* Setup Baudrate & Data Format*/
		mPortSetting[0] = (byte) (baud & 0xff);
		// The baud is stored little-endian in bytes 0 to 3: 9600 = 0x2580 gives 0x80, 0x25, 0x00,
		// 0x00.
		mPortSetting[1] = (byte) ((baud >> 8) & 0xff);
		mPortSetting[2] = (byte) ((baud >> 16) & 0xff);
		mPortSetting[3] = (byte) ((baud >> 24) & 0xff);
		
		// Byte 4 gets 0 for S1 and 2 for S2, byte 5 gets 0, 1 or 2 for none, odd or even parity,
		// and byte 6 gets the data bit count itself.
		switch (S) {
		case S1:
			mPortSetting[4] = 0;
			break;
		case S2:
			mPortSetting[4] = 2;
			break;
		default:
			DumpMsg("Stopbit setting not supported");
			return -3;			
		}

		switch (P) {
		case NONE:
			mPortSetting[5] = 0;
			break;
		case ODD:
			mPortSetting[5] = 1;
			break;
		case EVEN:
			mPortSetting[5] = 2;
			break;
		default:
			DumpMsg("Parity setting not supported");
			return -4;		
		}

		switch (D) {
		case D5:
			mPortSetting[6] = 5;
			break;
		case D6:
			mPortSetting[6] = 6;
			break;
		case D7:
			mPortSetting[6] = 7;
			break;
		case D8:
			mPortSetting[6] = 8;
			break;
		default:
			DumpMsg("Databit setting not supported");
			return -5;		
		}

				
		// The whole 7-byte buffer is sent as SET_LINE, and mPortSetting keeps these values
		// afterwards.
		res = mDeviceConnection.controlTransfer(SET_LINE_REQUEST_TYPE, SET_LINE_REQUEST,
								0, 0, mPortSetting, 7,  WrCTRLTransferTimeOut);
		if(res<0)
		{		
			DumpMsg("Error in setting serial configuration");
			return res;
		}
		else
		{
			DumpMsg("New serial configuration:" + mPortSetting[0] + "," + mPortSetting[1] + "," + mPortSetting[2] + ","
					+ mPortSetting[3] + "," + mPortSetting[4] + "," + mPortSetting[5] + "," + mPortSetting[6]);
		}	
		
		/* Break OFF */		 
		res = mDeviceConnection.controlTransfer(BREAK_REQUEST_TYPE, BREAK_REQUEST,
					 				BREAK_OFF, 0, null, 0,  WrCTRLTransferTimeOut);
				
		if (res < 0) {
			DumpMsg("fail to setup:break off");	
			return res;
		}
		
		/* Flow Control Config */
		switch (F) {
		// Each flow-control mode writes vendor value 0 with its own index. With RFRCTS, or DTRDSR
		// on a non-HXD chip, nothing is sent and the chip's previous setting remains.
		case OFF:
			res = mDeviceConnection.controlTransfer(VENDOR_WRITE_REQUEST_TYPE, VENDOR_WRITE_REQUEST,
									0x00, 0, null, 0,  WrCTRLTransferTimeOut);
			if (res < 0) {
				DumpMsg("fail to setup:write request");						
				return res;
			}			
			DumpMsg("FlowControl disabled");
			break;
		case XONXOFF:
			res = mDeviceConnection.controlTransfer(VENDOR_WRITE_REQUEST_TYPE, VENDOR_WRITE_REQUEST,
								0x00, 0xC0, null, 0,  WrCTRLTransferTimeOut);
			if (res < 0) {
				DumpMsg("fail to setup");	
				return res;
			}
			break;
		case RTSCTS:
			res = mDeviceConnection.controlTransfer(VENDOR_WRITE_REQUEST_TYPE, VENDOR_WRITE_REQUEST,
									0x00, 0x41, null, 0,  WrCTRLTransferTimeOut);
			if (res < 0) {
				DumpMsg("fail to setup");	
				return res;
			}
			DumpMsg("RTS/CTS FlowControl enabled");
			break;
		case RFRCTS:
			break;
		case DTRDSR:
			if( PL2303HXDTYPE == mPL2303Type )
			{
				res = mDeviceConnection.controlTransfer(VENDOR_WRITE_REQUEST_TYPE, VENDOR_WRITE_REQUEST,
										0x00, 0x08, null, 0,  WrCTRLTransferTimeOut);
				if (res < 0) {
					DumpMsg("fail to setup");	
					return res;
				}
			}
			break;
		default:
			DumpMsg("failed to FlowControl ");
			return -6;					
		}	
		
		/* RS485 RTS Invert */
		if( isRS485Mode )
		{
			DumpMsg("RS485 Mode detected");
			// Only checkRS485Mode sets isRS485Mode, during chip init, so every later setup repeats
			// that method's two vendor writes.
			res = SetPL2303VendorCommand(0x00, 0x31);
			if (res < 0) {
				DumpMsg("fail to Set RS485 CommandA");						
				return res;
			}

			res = SetPL2303VendorCommand(0x01, 0x08);
			if (res < 0) {
				DumpMsg("fail to Set RS485 CommandB");						
				return res;
			}
		}
		
		return iRetVal;
	}
	
	/**
	 * Returns 0 only when the chip ends up classified as HXD type and the default 9600 8N1 setup
	 * succeeds. It returns -1 for any other type, or the negative code of the first failing
	 * transfer.
	 */
	private int initPL2303Chip(UsbDeviceConnection conn) {
		int res = 0;
		
		int[] vals = new int[2];
		vals[0] = 0;
		
		// For the 2551 product all probing is skipped and the type is set directly.
		if ( bIsPL2551BTYPE )
		{
			mPL2303Type = PL2303HXDTYPE;
		}
		else
		{
			/* check Identify */
			if (!PL2303_IsEEPROM067B())
			{
				// Hardware init runs only when the EEPROM check finds no match. That check also
				// sets isEEPROM, which gates the RS485 check below.
				DumpMsg("Init PL2303HW");
				res = PL2303_InitHW();
				if (res < 0) {
					return res;
				}
			}
		
			/* Get mPL2303Type */
			// Get DeviceDescriptor
			byte mDeviceDescriptor[] = conn.getRawDescriptors();
        
			// The raw descriptors start with the standard 18-byte USB device descriptor, so index
			// 13 is the high byte of bcdDevice. A value of 0x04 there marks the HXD type before
			// the register probe, which may still change it.
			if( 0x04 == mDeviceDescriptor[13] )
			{
				mPL2303Type = PL2303HXDTYPE;
			}

			/* check to device */
			res = checkPL2303ChipType();
			if (res < 0) {
				return res;
			} 			
		
			// isEEPROM stays true once set, so the RS485 check runs on every later init of this
			// driver object.
			if (isEEPROM) {
				/* check RS485 mode */
				res = checkRS485Mode();
				if (res < 0) {
					return res;
				}
			}
		}
	
		if(mPL2303Type == PL2303HXDTYPE) {
		
			/* Read Vendor Command */
			DumpMsg("mPL2303Type="+mPL2303Type);
			// The three register reads only log their values, but any failure aborts init with its
			// code.
			for( int j=0x80; j<=0x82 ; j++)
			{
				vals=GetPL2303VendorCommand(j);
				if (vals[0] < 0) {
					if (bDebugMesg_EEPROMCommand) {
	 					DumpMsg("fail GetPL2303_EEPROMData;");
					}
					return vals[0];
				}
				DumpMsg("DCR["+(j-0x80)+"] = 0x"+IntToHex2(vals[1]));
			}
			
			try {
				res = setup(BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF);
				
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			
			if (res < 0) {
				DumpMsg("fail to initPL2303Chip: setup");	
				return res;
			}

			return 0;
		}

		// Reached for any chip type other than HXD.
		return -1;
	}

	/**
	 * Probes the chip by writing 0xFF through vendor value 0x01 and reading back via 0x81. A low
	 * nibble of 0x0F selects the D branch, and anything else selects the HXA type. The D branch
	 * reads EEPROM addresses 250 and 251 to narrow the type down. The original value is written
	 * back at the end, but an error along the way returns before that restore.
	 */
	private int checkPL2303ChipType() {
	
		int[] vals = new int[2];
		int oldConfigValue = 0;
		int checkValue =	0xFF;
		int[] verValue = new int[2];
		
		/* Get old Configuration */
		vals = GetPL2303VendorCommand(0x81);	
		if (vals[0] < 0) {
			DumpMsg("fail checkPL2303ChipType;");
			return vals[0];
		}
		DumpMsg("old Config Value:0x" + IntToHex2(vals[1]));
		
		oldConfigValue = vals[1];
		vals[0] = SetPL2303VendorCommand(0x01,checkValue);
		if (vals[0] < 0) {
			DumpMsg("fail checkPL2303ChipType;");
			return vals[0];
		}
		
		/* Get new Configuration */
		vals = GetPL2303VendorCommand(0x81);	
		if (vals[0] < 0) {
			DumpMsg("fail checkPL2303ChipType;");
			return vals[0];
		}
		
		DumpMsg("checkPL2303ChipType data: 0x"+IntToHex2(vals[1]));
		
		/* Compute the low nibble of reg */
		checkValue = (vals[1]&0x0F);
		
		if (0x0F == checkValue ) {
			DumpMsg("PL2303 D serial");
			mPL2303Type = PL2303HXDTYPE;
			
			/* Check EEPROM */
			vals = GetPL2303_EEPROMData(250);//arg = address
			if (vals[0] < 0) {
				DumpMsg("fail checkPL2303ChipType;");
				return vals[0];
			}
			
			DumpMsg("FA data: 0x"+IntToHex2(vals[1]));
			verValue[0]=vals[1];
			vals = GetPL2303_EEPROMData(251);
			
			if (vals[0] < 0) {
				DumpMsg("fail checkPL2303ChipType;");
				return vals[0];
			}
			
			DumpMsg("FB data: 0x"+ IntToHex2(vals[1]));
			verValue[1]=vals[1];
			// The pairs read from addresses 250 and 251 decide the type: (0x01, 0x04) and (0x01,
			// 0x03) switch it to HXA. (0x02, 0x04), (0x03, 0x04) and any other pair keep HXD and
			// differ only in the log.
			if ((verValue[0] == 0x01) && (verValue[1] == 0x04)) {
				DumpMsg("PL2303SA chip");
				mPL2303Type = PL2303HXATYPE;
			}else if ((verValue[0] == 0x02) && (verValue[1] == 0x04)) {
				DumpMsg("PL2303EA chip");
			}else if ((verValue[0] == 0x03) && (verValue[1] == 0x04)) {
				DumpMsg("PL2303RA chip");
			}else if ((verValue[0] == 0x01) && (verValue[1] == 0x03)) {
				DumpMsg("PL2303HXC chip");
				mPL2303Type = PL2303HXATYPE;
			}else {
				DumpMsg("PL2303HXD chip");
			}
		}else {
			DumpMsg("PL2303 A serial");
			mPL2303Type = PL2303HXATYPE;
		}
		
		/* Reset old Configuration */
		vals[0] = SetPL2303VendorCommand(0x01,oldConfigValue);
		if (vals[0] < 0) {
			DumpMsg("fail checkPL2303ChipType;");
			return vals[0];
		}
		
		return 0;
	}

	/**
	 * Formats the low 8 bits as two lowercase hex digits and ignores higher bits, so a
	 * sign-extended byte such as -16 prints as "f0".
	 */
	private String IntToHex2(int Value) {
		  char HEX2[]= {
		    Character.forDigit((Value>>4)& 0x0F,16),
		    Character.forDigit(Value& 0x0F, 16)};
		  return new String(HEX2);
	}
	
	/**
	 * Reads the byte at vendor value 0x81. When bit 0x08 is set, it sends two vendor writes and
	 * sets isRS485Mode. Returns the last status: the read's non-negative status when the bit is
	 * clear, otherwise the second write's result.
	 */
	private int checkRS485Mode() {
        
        int buffValue = 0;
        int[] vals = new int[2];
		
		vals = GetPL2303VendorCommand(0x81);
		if (vals[0] < 0) {
			DumpMsg("fail checkRS485Mode;");
			return vals[0];
		}
		
		DumpMsg("DCR[1] = 0x"+IntToHex2(vals[1]));
		buffValue = (vals[1]&0x08);
        if (buffValue == 0x08) {
			vals[0] = SetPL2303VendorCommand(0x00,0x31);
			if (vals[0] < 0) {
				DumpMsg("fail checkRS485Mode;");
				return vals[0];
			}
			
			vals[0] = SetPL2303VendorCommand(0x01,0x08);
			if (vals[0] < 0) {
				DumpMsg("fail checkRS485Mode;");
				return vals[0];
			}
			
			DumpMsg("RS485 Mode detected");
			isRS485Mode = true;
        }
		
        return vals[0];
	}
	
	/**
	 * Returns 0 on success, -1 for no connection or a GPIO_Num outside 0 to 7, or a negative
	 * transfer code. Pins 0 and 1 change a bit in a byte read back from the chip. Pins 2 to 7
	 * change the cached GPIO_23_Config or GPIO_4567_Config and write the whole cache, so the other
	 * pins in a group get whatever the cache holds.
	 */
	public int PL2303HXD_Enable_GPIO(int GPIO_Num,boolean Enable) {

		int iRetValue = -1;
		int[] vals = new int[2];
		 
		 DumpMsg("Enter Enable_GPIO ");
		 if(mDeviceConnection == null) {
			 /* device connection has been closed */
			 DumpMsg("Connection closed");
			 return iRetValue;
		 }

		 switch(GPIO_Num) 
		 {
		 	// GP0 uses bit 0x10 and GP1 bit 0x20 of the byte read with value 0x81 and written back
		 	// with value 0x01; other bits are kept.
		 	case 0:
			/* GP0 Mode */
				vals = GetPL2303VendorCommand(0x81);

				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals[0];
				}
				
				DumpMsg("DCR 1 buffer: 0x"+IntToHex2(vals[1]));
				if(Enable)
					vals[1] = vals[1] | 0x10;
				else
					vals[1] = vals[1] & ~(0x10);
				
				vals[0] = SetPL2303VendorCommand(0x01, vals[1]);
				if (vals[0] < 0) {
					DumpMsg("fail SetPL2303VendorCommand;");
					return vals[0];
				}
				
				DumpMsg("Exit GP0_OUTPUT_ENABLE-- enable: "+Enable);
			break;
			case 1:
			/* GP1 Mode */
				vals = GetPL2303VendorCommand(0x81);
				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals[0];
				}
				
				DumpMsg("DCR 1 buffer: 0x"+IntToHex2(vals[1]));
				
				if(Enable)
					vals[1] = vals[1] | 0x20;
				 else 
					vals[1] = vals[1] & ~(0x20);
					
				 vals[0] = SetPL2303VendorCommand(0x01, vals[1]);
				 if (vals[0] < 0) {
					DumpMsg("fail SetPL2303VendorCommand;");
					return vals[0];
				 }
				
				DumpMsg("Exit GP1_OUTPUT_ENABLE-- enable: "+Enable);
			break;
			// GP2 owns bits 0x03 and GP3 bits 0x0C of GPIO_23_Config, which is sent with value
			// 0x0C. Example: starting from the initial 0x0f, disabling GP2 sends 0x0c.
			case 2:
			/* GP2 Mode */
				// Set Config & Data
			   DumpMsg("GPIO 2_3 conf : 0x"+IntToHex2(GPIO_23_Config));
			   if(Enable)
				   GPIO_23_Config = GPIO_23_Config | 3;
			   else
				   GPIO_23_Config = GPIO_23_Config & ~3;
			   
			   vals[0] = SetPL2303VendorCommand(0x0C,GPIO_23_Config);
				if (vals[0] < 0) {
					DumpMsg("fail SetPL2303VendorCommand;");
					return vals[0];
				}
			   
				DumpMsg("Enable GP2: "+String.valueOf(Enable)+" New GPIO 2_3 conf : 0x"+IntToHex2(GPIO_23_Config));
				DumpMsg("Exit GP2_OUTPUT_ENABLE-- enable: "+Enable);
			break;
			case 3:	
			/* GP3 Mode */
				// Set Config & Data
				DumpMsg("GPIO 2_3 conf : 0x"+IntToHex2(GPIO_23_Config));
			    if(Enable)
			    	GPIO_23_Config = (GPIO_23_Config | 12);
			    else
			    	GPIO_23_Config = (GPIO_23_Config & ~12);
			    
			    vals[0] = SetPL2303VendorCommand(0x0C,GPIO_23_Config);
				if (vals[0] < 0) {
					DumpMsg("fail SetPL2303VendorCommand;");
					return vals[0];
				}
			    
				DumpMsg("Enabl GP3: "+String.valueOf(Enable)+" New GPIO 2_3 conf : 0x"+IntToHex2(GPIO_23_Config));
				DumpMsg("Exit GP3_OUTPUT_ENABLE-- enable: "+Enable);
			break;
			
			// GP4 to GP7 own two bits each of GPIO_4567_Config (0x03, 0x0C, 0x30, 0xC0), which is
			// sent with value 0x06. The cache is updated before the write, so it keeps the new
			// bits even when the write fails. Example: starting from 0, enabling GP5 and then GP7
			// sends 0x0C, then 0xCC.
			case 4:
			/* GP4 Mode */
				// Set Config & Data
				DumpMsg("GPIO 4567 conf : 0x"+IntToHex2(GPIO_4567_Config));
				if(Enable)
					GPIO_4567_Config = GPIO_4567_Config | 3;
				else
					GPIO_4567_Config = GPIO_4567_Config & ~3;
				
				 vals[0] = SetPL2303VendorCommand(0x06,GPIO_4567_Config);
				 DumpMsg("Enabl GP4: "+String.valueOf(Enable)+" New GPIO 4567 conf : 0x"+IntToHex2(GPIO_4567_Config));
				 DumpMsg("Exit GP4_OUTPUT_ENABLE-- enable: "+Enable);
			break;
			case 5:	
			/* GP5 Mode */
				// Set Config & Data
				DumpMsg("GPIO 4567 conf : 0x"+IntToHex2(GPIO_4567_Config));
				if(Enable)
					GPIO_4567_Config = GPIO_4567_Config | 12;
				else
					GPIO_4567_Config = GPIO_4567_Config & ~12;
				
				 vals[0] = SetPL2303VendorCommand(0x06,GPIO_4567_Config);
				 DumpMsg("Enabl GP5: "+String.valueOf(Enable)+" New GPIO 4567 conf : 0x"+IntToHex2(GPIO_4567_Config));
				 DumpMsg("Exit GP5_OUTPUT_ENABLE-- enable: "+Enable);
			break;
			case 6:
			/* GP6 Mode */
				// Set Config & Data
				DumpMsg("GPIO 4567 conf : 0x"+IntToHex2(GPIO_4567_Config));
				if(Enable)
					GPIO_4567_Config = GPIO_4567_Config | 48;
				else
					GPIO_4567_Config = GPIO_4567_Config & ~48;
				
				 vals[0] = SetPL2303VendorCommand(0x06,GPIO_4567_Config);
				 DumpMsg("Enabl GP6: "+String.valueOf(Enable)+" New GPIO 4567 conf : 0x"+IntToHex2(GPIO_4567_Config));
				 DumpMsg("Exit GP6_OUTPUT_ENABLE-- enable: "+Enable);
			break;
			case 7:	
			/* GP7 Mode*/
				// Set Config & Data
				DumpMsg("GPIO 4567 conf : 0x"+IntToHex2(GPIO_4567_Config));
				if(Enable)
					GPIO_4567_Config = GPIO_4567_Config | 192;
				else
					GPIO_4567_Config = GPIO_4567_Config & ~192;
				
				 vals[0] = SetPL2303VendorCommand(0x06,GPIO_4567_Config);
				 DumpMsg("Enabl GP7: "+String.valueOf(Enable)+" New GPIO 4567 conf : 0x"+IntToHex2(GPIO_4567_Config));
				 DumpMsg("Exit GP7_OUTPUT_ENABLE-- enable: "+Enable);
			break;
			default:
				DumpMsg("No GPIO number");
				return iRetValue;
		}
		// Cases 4 to 7 leave their write result unchecked inside the switch, and this check
		// catches their failures.
		if (vals[0] < 0) {
			DumpMsg("fail SetPL2303VendorCommand;");
			return vals[0];
		}
		DumpMsg("Exit Enable_GPIO ");
		return 0;
	}

	/**
	 * Returns 0 on success, -1 for no connection or an unknown pin, or a negative transfer code.
	 */
	public int PL2303HXD_Set_GPIO_Value(int GPIO_Num, int val) {
		/*
		 *  val 0x01 sets the pin high, any other value sets it low
		 */
		int iRetValue = -1;
		int[] vals = new int[2];
    
		DumpMsg("Enter PL2303HXD_Set_GPIO_Value ");
		
		if (mDeviceConnection == null) {
			/* device connection has been closed */
 			DumpMsg("Connection closed");
 			return iRetValue;
 		}

		switch (GPIO_Num) {
			// GP0 and GP1 set bits 0x40 and 0x80 in the byte read with 0x81 and written back with
			// 0x01. The enable calls use bits 0x10 and 0x20 of the same byte.
			case 0:
			/* GP0 val*/
 				vals = GetPL2303VendorCommand(0x81);
 				
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
 				DumpMsg("DCR 1 buffer: 0x"+IntToHex2(vals[1]));

				if(val==0x01)
					vals[1] = vals[1] | 0x40;
				 else
					vals[1] = vals[1] & ~(0x40);

				vals[0] = SetPL2303VendorCommand(0x01, vals[1]);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("Exit GP0_SET_VALUE-- val: 0x"+val);
			break;

			case 1:
			/* GP1 val*/
 				vals = GetPL2303VendorCommand(0x81);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("DCR 1 buffer: 0x"+IntToHex2(vals[1]));
				if(val==0x01)
					vals[1] = vals[1] | 0x80;
				 else
					vals[1] = vals[1] & ~(0x80);
				
				vals[0] = SetPL2303VendorCommand(0x01, vals[1]);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}

				DumpMsg("Exit GP1_SET_VALUE-- val: 0x"+val);
			break;
			
			// GP2 and GP3 use bits 0x01 and 0x02 of the byte read with 0x8D and written with 0x0D;
			// the cached GPIO_23_Data is not used.
			case 2:
			/* GP2 val*/
 				vals = GetPL2303VendorCommand(0x8D);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("GPIO23 data: 0x"+IntToHex2(vals[1]));
				if(val==0x01)
					vals[1] = vals[1] | 0x01;
				 else
					vals[1] = vals[1] & ~(0x01);
				
				DumpMsg("GPIO23 new data: 0x"+IntToHex2(vals[1]));
				vals[0] = SetPL2303VendorCommand(0x0D, vals[1]);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("Exit GP2_SET_VALUE-- val: 0x"+val);
			break;

			case 3:
			/* GP3 val*/
				vals = GetPL2303VendorCommand(0x8D);
				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
				
				DumpMsg("GPIO23 data: 0x"+IntToHex2(vals[1]));
				if(val==0x01)
					vals[1] = vals[1] | 0x02;
				 else
					vals[1] = vals[1] & ~(0x02);
				
				DumpMsg("GPIO23 new data: 0x"+IntToHex2(vals[1]));
				vals[0] = SetPL2303VendorCommand(0x0D, vals[1]);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("Exit GP3_SET_VALUE-- val: 0x"+val);
			break;

			case 4:
			/* GP4 val*/
				DumpMsg("GPIO4567 data: 0x"+IntToHex2(GPIO_4567_Pre_Output_Data));
				// GP4 to GP7 are not read from the chip. Each call starts from
				// GPIO_4567_Pre_Output_Data, so the other three output bits keep the values this
				// object last wrote. Example: GP4 high and then GP6 high sends 0x01, then 0x05.
				if(GPIO_4567_Pre_Output_Data==0)
					GPIO_4567_Data = 0;
				else
					GPIO_4567_Data = GPIO_4567_Pre_Output_Data;
				
				if(val==0x01)
					GPIO_4567_Data = GPIO_4567_Data | 0x01;
				else
					GPIO_4567_Data = GPIO_4567_Data & ~(0x01);
				
				// The cache is updated before the transfer, so a failed write still changes what
				// later calls send.
				GPIO_4567_Pre_Output_Data = GPIO_4567_Data;
				DumpMsg("GPIO4567 new data: 0x"+IntToHex2(GPIO_4567_Data));
				
				vals[0] = SetPL2303VendorCommand(0x07, GPIO_4567_Data);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("Exit GP4_SET_VALUE-- val: 0x"+val);
			break;

			
			case 5:
			/* GP5 val*/
				DumpMsg("GPIO4567 data: 0x"+IntToHex2(GPIO_4567_Pre_Output_Data));
				if(GPIO_4567_Pre_Output_Data==0)
					GPIO_4567_Data = 0;
				else
					GPIO_4567_Data = GPIO_4567_Pre_Output_Data;
				
				if(val==0x01)
					GPIO_4567_Data = GPIO_4567_Data | 0x02;
				else
					GPIO_4567_Data = GPIO_4567_Data & ~(0x02);
				
				GPIO_4567_Pre_Output_Data = GPIO_4567_Data;
				DumpMsg("GPIO4567 new data: 0x"+IntToHex2(GPIO_4567_Data));
				vals[0] = SetPL2303VendorCommand(0x07, GPIO_4567_Data);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("Exit GP5_SET_VALUE-- val: 0x"+val);
			break;

			case 6:
			/* GP6 val*/
				DumpMsg("GPIO4567 data: 0x"+IntToHex2(GPIO_4567_Pre_Output_Data));
				if(GPIO_4567_Pre_Output_Data==0)
					GPIO_4567_Data = 0;
				else
					GPIO_4567_Data = GPIO_4567_Pre_Output_Data;
				
				if(val==0x01)
					GPIO_4567_Data = GPIO_4567_Data | 0x04;
				else
					GPIO_4567_Data = GPIO_4567_Data & ~(0x04);
				
				GPIO_4567_Pre_Output_Data = GPIO_4567_Data;
				DumpMsg("GPIO4567 new data: 0x"+IntToHex2(GPIO_4567_Data));
				vals[0] = SetPL2303VendorCommand(0x07, GPIO_4567_Data);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("Exit GP6_SET_VALUE-- val: 0x"+val);
			break;

			case 7:
			/* GP7 val*/
				DumpMsg("GPIO4567 data: 0x"+IntToHex2(GPIO_4567_Pre_Output_Data));
				if(GPIO_4567_Pre_Output_Data==0)
					GPIO_4567_Data = 0;
				else
					GPIO_4567_Data = GPIO_4567_Pre_Output_Data;
				
				if(val==0x01)
					GPIO_4567_Data = GPIO_4567_Data | 0x08;
				else
					GPIO_4567_Data = GPIO_4567_Data & ~(0x08);
				
				GPIO_4567_Pre_Output_Data = GPIO_4567_Data;
				DumpMsg("GPIO4567 new data: 0x"+IntToHex2(GPIO_4567_Data));
				vals[0] = SetPL2303VendorCommand(0x07, GPIO_4567_Data);
 				if (vals[0] < 0) {
 					DumpMsg("fail GetPL2303VendorCommand;");
 					return vals[0];
 				}
 				
				DumpMsg("Exit GP7_SET_VALUE-- val: 0x"+val);
			break;

			default:
				DumpMsg("No GPIO number");
				return iRetValue;
		}
   	  
		DumpMsg("Exit PL2303HXD_Set_GPIO_Value ");
		return 0;
	
	}
	
	/**
	 * Returns a two-slot array: slot 0 holds the status and slot 1 the pin level as 0 or 1 on
	 * success. Slot 0 is negative on failure, or -1 for no connection or an unknown pin.
	 */
	public int[] PL2303HXD_Get_GPIO_Value(int GPIO_Num) {
		
		int[] vals = new int[2];
    
		 DumpMsg("Enter PL2303HXD_Set_GPIO_Value ");
		 
		 if(mDeviceConnection == null) {
			 /* device connection has been closed */
			 DumpMsg("Connection closed");
			 vals[0] = -1;
			 return vals;
	 	 }
		 
		 switch(GPIO_Num) {
			 // GP0 and GP1 read bits 0x40 and 0x80 of the byte at 0x81, the same bits the set
			 // calls write.
			 case 0:
			// GP0 val
				vals = GetPL2303VendorCommand(0x81);
				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals;
				}
				DumpMsg("DCR 1 buffer: 0x"+IntToHex2(vals[1]));

				vals[1] = (vals[1] & 0x40); 
				if (vals[1] == 0x40)
					vals[1] = 1;
				else
					vals[1] = 0;

				DumpMsg("Exit GP0_GET_VALUE-- val: 0x"+vals[1]);
			break;
			
			case 1:
			// GP1 val
				vals = GetPL2303VendorCommand(0x81);

				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals;
				}
				DumpMsg("DCR 1 buffer: 0x"+IntToHex2(vals[1]));
				vals[1] = (vals[1] & 0x80); 

				if (vals[1] == 0x80)
					vals[1] = 1;
				else
					vals[1] = 0;

				DumpMsg("Exit GP1_GET_VALUE-- val: 0x"+vals[1]);
			break;
			
			case 2:
			// GP2 val
 				vals = GetPL2303VendorCommand(0x8D);
				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals;
				}
				DumpMsg("GPIO23 data: 0x"+IntToHex2(vals[1]));
				vals[1] = (vals[1] & 0x01); 

				if (vals[1] == 1)
					vals[1] = 1;
				else
					vals[1] = 0;
				
				DumpMsg("Exit GP2_GET_VALUE-- val: 0x"+vals[1]);
			break;
			
			case 3:
			// GP3 val
 				vals = GetPL2303VendorCommand(0x8D);
				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals;
				}
 				
				DumpMsg("GPIO23 data: 0x"+IntToHex2(vals[1]));
				vals[1] = (vals[1] & 0x02);
						 
				if (vals[1] == 2)
					vals[1] = 1;
				else
					vals[1] = 0;
					
				DumpMsg("Exit GP3_GET_VALUE-- val: 0x"+vals[1]);
			break;
			
			// GP4 to GP7 read bits 0x01 to 0x08 of the byte at 0x87 from the chip, while the set
			// calls work from the cache.
			case 4:
			// GP4 val
				vals = GetPL2303VendorCommand(0x87);
				
				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals;
				}
				
				DumpMsg("GPIO4567 data: 0x"+IntToHex2(vals[1]));
				vals[1] = vals[1] & 0x01;
						 
					
  					if (vals[1] == 1)
  						vals[1] = 1;
  					else
  						vals[1] = 0;
				
				DumpMsg("Exit GP4_GET_VALUE-- val: 0x"+vals[1]);
			break;
			
			case 5:
			// GP5 val
				vals = GetPL2303VendorCommand(0x87);
				
				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals;
				}
				
				DumpMsg("GPIO4567 data: 0x"+IntToHex2(vals[1]));
				vals[1] = vals[1] & 0x02;
							  
					
  					if(vals[1] == 2)
  						vals[1] = 1;
  					else
  						vals[1] = 0;
								
					DumpMsg("Exit GP5_GET_VALUE-- val: 0x"+vals[1]);
			break;
			
			case 6:
			// GP6 val
				vals = GetPL2303VendorCommand(0x87);
				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals;
				}
   		 		DumpMsg("GPIO4567 data: 0x"+IntToHex2(vals[1]));
   		 		vals[1] = vals[1] & 0x04;
  						
   					if(vals[1] == 4)
   						vals[1] = 1;
   					else
   						vals[1] = 0;
				
				DumpMsg("Exit GP6_GET_VALUE-- val: 0x"+vals[1]);
			break;
			
			case 7:
			// GP7 val
				vals = GetPL2303VendorCommand(0x87);
				if (vals[0] < 0) {
					DumpMsg("fail GetPL2303VendorCommand;");
					return vals;
				}
				DumpMsg("GPIO4567 data: 0x"+IntToHex2(vals[1]));
				vals[1] = vals[1] & 0x08;
							
					if(vals[1] == 8)
						vals[1] = 1;
					else
						vals[1] = 0;
					
					DumpMsg("Exit GP7_GET_VALUE-- val: 0x"+vals[1]);
			break;
			
			default:
				DumpMsg("No GPIO number");
				vals[0] = -1;
				return vals;
		}
   		 	
		DumpMsg("Exit PL2303HXD_Set_GPIO_Value ");
		return vals;
    }

	
	/**
	 * Sends a vendor OUT control request with value and index and no data stage. Returns the
	 * controlTransfer result, negative on failure, or -1 with no connection. Callers put the
	 * target in value and the byte in index, for example (0x01, bits) in the GPIO code.
	 */
	private int SetPL2303VendorCommand(int value, int index) {

		if (bDebugMesg_VendorCommand) {
			DumpMsg("Enter SetPL2303VendorCommand");
		}
		
		int res;

		/* Sanity Check */
		if(mDeviceConnection == null)
		{
			/* device connection has been closed */
			if (bDebugMesg_VendorCommand) {
				DumpMsg("Connection closed");
			}
			return -1;
		}

		if (bDebugMesg_VendorCommand) {
			DumpMsg("value-index: 0x"+IntToHex2(value)+"-0x"+IntToHex2(index));
		}
		/* SendIOCtlRequest */
		res = mDeviceConnection.controlTransfer(VENDOR_WRITE_REQUEST_TYPE, VENDOR_WRITE_REQUEST,
									value, index, null, 0,  WrCTRLTransferTimeOut);
		if (res < 0) {
			if (bDebugMesg_VendorCommand) {
				DumpMsg("Failed : SetPL2303VendorCommand");						
			}
		}
		else {
				if (bDebugMesg_VendorCommand) {
				DumpMsg("Exit SetPL2303VendorCommand");
			}
		}
		
		return res;
	}

	
	/**
	 * Reads one byte with a vendor IN request for the given value. Slot 0 holds the status: the
	 * transfer result, or -1 without a connection. Slot 1 holds the byte sign-extended, so 0xF0
	 * arrives as -16, and it stays 0 on failure.
	 */
	private int[] GetPL2303VendorCommand(int value) {

		int[] res = new int[2];
		byte []bytes = new byte[1];
		res[0] = 0;
		if (bDebugMesg_VendorCommand) {
			DumpMsg("Enter GetPL2303VendorCommand");
		}
		
		if (bDebugMesg_VendorCommand) {
			DumpMsg("value: 0x"+IntToHex2(value));
		}
		/* Sanity Check */
		if(mDeviceConnection == null)
		{
			/* device connection has been closed */
			if (bDebugMesg_VendorCommand) {
				DumpMsg("Connection closed");
			}
			res[0] = -1;
			return res;
		}

		/* SendIOCtlRequest */
		res[0] = mDeviceConnection.controlTransfer(VENDOR_READ_REQUEST_TYPE, VENDOR_READ_REQUEST,
									value, 0, bytes, 1,  WrCTRLTransferTimeOut);
		if (res[0] < 0) {
			if (bDebugMesg_VendorCommand) {
					DumpMsg("Faild: GetPL2303VendorCommand");
			}
		}
		else {
			res[1] = bytes[0];
			if (bDebugMesg_VendorCommand) {
					DumpMsg("Exit GetPL2303VendorCommand, Data: 0x"+
							IntToHex2(res[1]));
			}
		}
		
		return res;
	}
	

	/**
	 * Reads one byte from address through four vendor requests in order: read 0x84, write the
	 * address with value 0x04, read 0x84 again, then read 0x83. The byte from the last read is
	 * returned in slot 1. The two 0x84 reads only feed debug logs, yet a failure in any step
	 * returns that step's status.
	 */
	private int[] GetPL2303_EEPROMData(int address) {

		int[] res = new int[2];
		res[0] = 0;
    
		if (bDebugMesg_EEPROMCommand) {
			DumpMsg("Enter GetPL2303_EEPROMData");
		}
		
    	/* Read data */
		res=GetPL2303VendorCommand(0x84);
		if(res[0] < 0){
             
			if (bDebugMesg_EEPROMCommand) {
				DumpMsg("fail GetPL2303_EEPROMData;");
			}
			return res;
		}
		
		if (bDebugMesg_EEPROMCommand) {
			DumpMsg("1_ data: 0x"+IntToHex2(res[1]));
		}

         /* Set Address */
		res[0] = SetPL2303VendorCommand(0x04,address);
		if (res[0] < 0) {
			if (bDebugMesg_EEPROMCommand) {
				DumpMsg("fail GetPL2303_EEPROMData;");
			}
			return res;
		}

		res=GetPL2303VendorCommand(0x84);
		if(res[0] < 0) {
			if (bDebugMesg_EEPROMCommand) {
				DumpMsg("fail GetPL2303_EEPROMData;");
			}
			return res;
		}
		
		if (bDebugMesg_EEPROMCommand) {
			DumpMsg("2_ data: 0x"+ IntToHex2(res[1]));
		}

		/* Read data */
		res=GetPL2303VendorCommand(0x83);
		if(res[0] < 0) {
			if (bDebugMesg_EEPROMCommand) {
				DumpMsg("fail GetPL2303_EEPROMData;");
			}
			return res;
		}
 
		if (bDebugMesg_EEPROMCommand) {
			DumpMsg("3_ data: 0x"+ IntToHex2(res[1]));
		}
				
		if (bDebugMesg_EEPROMCommand) {
			DumpMsg("Exit GetPL2303_EEPROMData");
		}

		return res;
	}
	
	/**
	 * Runs the same four-request sequence as GetPL2303_EEPROMData for addresses 0 and 1, and sets
	 * isEEPROM when they hold 0x7B and 0x06. A failing transfer returns the current isEEPROM, so
	 * it counts as no match unless an earlier call already set the flag, which is never cleared.
	 */
	private boolean PL2303_IsEEPROM067B(){
		int i;
		int[] res = new int[2];
		int rValue[] = new int[2];

		if (bDebugMesg_EEPROMCommand) {
			DumpMsg("Enter GetPL2303_EEPROMData");
		}

		for (i=0; i<2; i++) {
			/* Read data */
			res = GetPL2303VendorCommand(0x84);
			if (res[0] < 0) {
				if (bDebugMesg_EEPROMCommand) {
					DumpMsg("fail GetPL2303_EEPROMData;");
				}
				return isEEPROM;
			}

			if (bDebugMesg_EEPROMCommand) {
				DumpMsg("1_ data: 0x"+IntToHex2(res[1]));
			}

			/* Set Address */
			res[0] = SetPL2303VendorCommand(0x04,i);
			if (res[0] < 0) {
				if (bDebugMesg_EEPROMCommand) {
					DumpMsg("fail GetPL2303_EEPROMData;");
				}
				return isEEPROM;
			}

			res=GetPL2303VendorCommand(0x84);
			if (res[0] < 0) {
				if (bDebugMesg_EEPROMCommand) {
					DumpMsg("fail GetPL2303_EEPROMData;");
				}
				return isEEPROM;
			}
			
			if (bDebugMesg_EEPROMCommand) {
				DumpMsg("2_ data: 0x"+ IntToHex2(res[1]));
			}

			/* Read data */
			res=GetPL2303VendorCommand(0x83);
			if(res[0] < 0) {				
				if (bDebugMesg_EEPROMCommand) {
					DumpMsg("fail GetPL2303_EEPROMData;");
				}
				return isEEPROM;
			}
			
			if (bDebugMesg_EEPROMCommand) {
				DumpMsg("3_ data: 0x"+ IntToHex2(res[1]));
			}
			
			rValue[i]=res[1];
		}

		if ( (rValue[0] == 0x7B) && (rValue[1] == 0x06) ) {
			DumpMsg("IsEEPROM067B: Yes ");
			isEEPROM = true;
		} else {
			DumpMsg("IsEEPROM067B: No ");
		}	

		return isEEPROM;
	}

	/**
	 * Writes the three initial bytes 0x01, 0x00 and 0x44 with values 0, 1 and 2, then reads 0x80
	 * to 0x82 only to log them. Returns the last read's status, so a non-negative value means
	 * every step passed.
	 */
	private int PL2303_InitHW()
	{
		int	DCR[] = new int[3];
		
		/* initial DCR values */
		DCR[0]=0x01; DCR[1]=0x00; DCR[2]=0x44;
				
		int vals[] = new int[2];

		DumpMsg("Enter PL2303_InitHW");
		
		for( int i=0;i<=2;i++) {
			vals[0]=SetPL2303VendorCommand(i, DCR[i]);
			if (vals[0] < 0) {
				DumpMsg("fail checkPL2303ChipType;");
				return vals[0];
			}
		}

		for( int j=0x80; j<=0x82; j++)
		{
			vals=GetPL2303VendorCommand(j);
			if (vals[0] < 0) {
				if (bDebugMesg_EEPROMCommand) {
 					DumpMsg("fail GetPL2303_EEPROMData;");
				}
				return vals[0];
			}
			DumpMsg("DCR["+(j-0x80)+"] = 0x"+IntToHex2(vals[1]));
		}

		return vals[0];
	}
	
	/**
	 * Copies as many characters of the version string as fit into byVersion, one byte per
	 * character. Nothing is terminated or cleared after that, so a 4-byte array gets only the
	 * first four characters.
	 */
	public void PL2303LibGetVersion(byte[] byVersion)
	{
		int iLength = 0;
		if( byVersion.length < strLibVerionNumber.length() )
			iLength = byVersion.length;
		else
			iLength = strLibVerionNumber.length();

		char[] buffer = strLibVerionNumber.toCharArray();
		for( int i=0; i<iLength; i++) {
			byVersion[i] = (byte) buffer[i] ;
		}
	}

	/**
	 * Reports whether the platform declares the USB host feature; it does not look at any device.
	 */
	public boolean PL2303USBFeatureSupported() {

		boolean res = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);	
		DumpMsg("USB feature: " + res);
		return res;	
	}
	
	/**
	 * True once mLoop has run, whether or not the open succeeded.
	 */
	public boolean PL2303Device_IsHasPermission() {

		DumpMsg("Permission to access usb device :" + String.valueOf(bHasPermission));
		return bHasPermission;	
	}
	
	/**
	 * end() does not reset mPL2303Type, so the answer reflects the last chip classified by this
	 * object.
	 */
	public boolean PL2303Device_IsSupportChip() {
		
		boolean IsSupportChip = false;

		if(mPL2303Type == PL2303HXDTYPE)
			IsSupportChip= true;
			
		DumpMsg("PL2303 chip can support this Android: " + String.valueOf(IsSupportChip));
		return IsSupportChip;	
	}

	/**
	 * All logging passes through here and is off while bDebugMesg is false. Callers still build
	 * the message string in every case.
	 */
	private static void DumpMsg(Object s) {
		if (bDebugMesg) {
			Log.d("PL2303HXDLib", ">==<" + " " + s.toString() + " " + ">==<");
		}
	}


	/**
	 * Polls ReadFromHW in a loop and appends the bytes to the shared queue under ReadQueueLock,
	 * waiting between polls. In queue mode read() never calls ReadFromHW, so this thread alone
	 * uses mReadbuf and its offset and remain counters.
	 */
	class ReadDataThread extends Thread {
		private boolean ret = true;
		private volatile boolean bStop = false;
		/**
		 * The initial 500 ms delay stays until SetThreadDelayTime changes it. An AtomicInteger
		 * lets setup() change it from another thread while run() reads it.
		 */
		private AtomicInteger iDelayTimeMS = new AtomicInteger(500); 
		private int iQueueCount, iReadCnt;

		/**
		 * These are ordinary void methods, not constructors, so creating a ReadDataThread does not
		 * clear the queue; StopReadDataThread clears it instead.
		 */
		public void ReadDataThead(){
			iQueueCount = 0;
			iReadCnt = 0;
			iReadQueueArray.clear();
		}
		public void ReadDataThead(int mTimeMS){
			ReadDataThead();
			SetDelayTimeMS( mTimeMS );
		}

		public void SetDelayTimeMS(int mTimeMS){
			iDelayTimeMS.set( mTimeMS );
		}

		public void StopReadDataThread() {
			bStop = true;
			// Spins without sleeping until run() returns. bStop is volatile, so the loop sees the
			// flag after its current read and delay.
			while (this.isAlive()) 
			{ 
			};			
			iReadQueueArray.clear();
		}

		/**
		 * Waits by spinning with Thread.yield until more than dwTimeMS ms have passed by the
		 * system clock, keeping a core busy meanwhile; 0 returns at once.
		 */
		private void DelayTime(int dwTimeMS){
			if (dwTimeMS != 0) {
				long CheckTime;
				long StartTime = System.currentTimeMillis();
				do{
					CheckTime = System.currentTimeMillis();
					Thread.yield();
				}while(CheckTime - StartTime <= dwTimeMS);
			}
		}

		@Override
		public void run() {
			try {
				int time;
				byte[] rbuf = new byte[READBUF_SIZE];

				while (bStop == false) {		
					// Reads up to 4096 bytes. With no data this blocks until the 5000 ms bulk
					// timeout, and a negative code is treated like no data.
					iReadCnt = ReadFromHW(rbuf, rbuf.length);
					DumpMsg("iReadCnt=" + iReadCnt);	
					if( iReadCnt > 0 ) {
						synchronized( ReadQueueLock ) {
							iQueueCount = iReadQueueArray.size();					
							if ( READBUF_SIZE != iQueueCount )					
							{
								// Adding stops at the 4096-entry capacity and the rest is dropped:
								// with 4000 queued and 200 read, 96 are added and 104 are lost.
								for (int i=0; (i<iReadCnt) && (iQueueCount<READBUF_SIZE); i++) 
								{
									ret = iReadQueueArray.offer(Integer.valueOf(rbuf[i]));
									if (!ret) {
										DumpMsg("Queue is full");
										break;
									}
									iQueueCount = iReadQueueArray.size();
								}

							}
							else
							{
								DumpMsg("Queue is full");
							}
						}
					}
					/* wait before the next read */
					time = iDelayTimeMS.get();
					DelayTime(time);
				}
			} catch (Exception e) {
					// Any exception ends the thread with only this log. iThreadAlive stays true,
					// so no replacement thread starts until StopReadThread has run.
					DumpMsg("error: " + e.getMessage());
			}
		}
	}	
}
