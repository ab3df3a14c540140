/*
 * Stand-in for a PL2303 USB-to-serial adapter, which these machines don't have: the chip's
 * registers, EEPROM, line coding and a loopback plug (TXD wired to RXD), plugged into
 * Robolectric's USB host. ShadowPL2303Connection serves it to the driver.
 */
package adapter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public class PL2303Adapter {

	private static final Map<String, PL2303Adapter> PLUGGED = new HashMap<>();

	public final UsbDevice device;
	private final byte[] registers = new byte[128];
	private final byte[] eeprom = new byte[256];
	/** 9600 baud, 1 stop bit, no parity, 8 data bits, as the chip powers up */
	private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};
	/** the bytes that have arrived on RXD and are not yet read */
	private final ArrayDeque<Byte> rxd = new ArrayDeque<>();
	private int registerOneBits = 0xFF;

	private PL2303Adapter(UsbDevice device) {
		this.device = device;
		Arrays.fill(eeprom, (byte) 0xFF);
		eeprom[0] = 0x7B;
		eeprom[1] = 0x06;
	}

	/**
	 * Plugs an adapter with the given VID:PID into Robolectric's USB host, as Android reports it:
	 * one vendor-specific interface with an interrupt IN, a bulk OUT and a bulk IN endpoint.
	 */
	public static PL2303Adapter plug(int vendorId, int productId, boolean permissionHeld) throws IOException {
		UsbManager manager = usbManager();
		synchronized (PLUGGED) {
			// what an earlier test plugged left Robolectric's USB host when it was reset
			PLUGGED.keySet().retainAll(manager.getDeviceList().keySet());
		}
		File node = File.createTempFile("usb-dev-", "");
		node.deleteOnExit();
		UsbInterface uart = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		uart.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new UsbInterface[] {uart});
		UsbDevice device = new UsbDevice.Builder(node.getPath(), vendorId, productId, 0, 0, 0,
				"Prolific", "USB-Serial Controller", "4.00", new UsbConfiguration[] {config}, null,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		PL2303Adapter adapter = new PL2303Adapter(device);
		synchronized (PLUGGED) {
			PLUGGED.put(device.getDeviceName(), adapter);
		}
		shadowOf(manager).addOrUpdateUsbDevice(device, permissionHeld);
		return adapter;
	}

	/** The plugged adapter behind a device, or null once it is unplugged. */
	static PL2303Adapter of(UsbDevice device) {
		synchronized (PLUGGED) {
			return PLUGGED.get(device.getDeviceName());
		}
	}

	/**
	 * Pulls the adapter out: it leaves the UsbManager, its transfers fail from then on, and
	 * Android's ACTION_USB_DEVICE_DETACHED is broadcast with the device: the main looper, once
	 * let run, delivers it.
	 */
	public void unplug() {
		synchronized (PLUGGED) {
			PLUGGED.remove(device.getDeviceName());
		}
		shadowOf(usbManager()).removeUsbDevice(device);
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Sets a register before the driver reads it. */
	public synchronized PL2303Adapter preset(int register, int value) {
		registers[register] = (byte) value;
		return this;
	}

	/** Sets an EEPROM byte before the driver reads it. */
	public synchronized PL2303Adapter presetEeprom(int address, int value) {
		eeprom[address] = (byte) value;
		return this;
	}

	/** Makes this an older chip, whose register 1 keeps only its bits 0-2 of the low four. */
	public synchronized PL2303Adapter older() {
		registerOneBits = 0xF7;
		return this;
	}

	public synchronized int register(int register) {
		return registers[register] & 0xFF;
	}

	public synchronized byte[] lineCoding() {
		return lineCoding.clone();
	}

	/** The 18-byte USB device descriptor, little-endian. */
	synchronized byte[] deviceDescriptor() {
		int vid = device.getVendorId(), pid = device.getProductId();
		return new byte[] {18, 1, 0x10, 0x01, 0, 0, 0, 64,
				(byte) vid, (byte) (vid >> 8), (byte) pid, (byte) (pid >> 8),
				0x00, 0x04, 1, 2, 0, 1}; // bcdDevice 0x0400: an HXD chip
	}

	/** Vendor write: register value := low byte of index. */
	synchronized void writeRegister(int value, int index) {
		registers[value & 0x7F] = (byte) (value == 1 ? index & registerOneBits : index);
	}

	/** Vendor read: 0x83 is the EEPROM byte at the address in register 4, else a register. */
	synchronized int readRegister(int value) {
		return value == 0x83 ? eeprom[registers[4] & 0xFF] : registers[value & 0x7F];
	}

	synchronized void getLineCoding(byte[] buffer, int length) {
		System.arraycopy(lineCoding, 0, buffer, 0, Math.min(length, lineCoding.length));
	}

	synchronized void setLineCoding(byte[] buffer, int length) {
		System.arraycopy(buffer, 0, lineCoding, 0, Math.min(length, lineCoding.length));
	}

	/** Bulk OUT: the bytes leave on TXD, which the loopback plug wires to RXD. */
	synchronized int transmit(byte[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			rxd.add(buffer[i]);
		}
		return length;
	}

	/** Bulk IN: at most length bytes that have arrived on RXD, 0 at once when there are none. */
	synchronized int receive(byte[] buffer, int length) {
		int count = 0;
		// Android's bulk IN transfer waits up to its timeout for data; this one never waits.
		while (count < length && !rxd.isEmpty()) {
			buffer[count++] = rxd.poll();
		}
		return count;
	}
}
