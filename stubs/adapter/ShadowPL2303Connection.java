/*
 * Stand-in for the PL2303 chip at the other end of a UsbDeviceConnection: a Robolectric shadow,
 * registered in robolectric.properties, that answers the requests PL2303Driver makes from the
 * PL2303Adapter of the device the connection was opened for. Once that adapter is unplugged, or
 * the connection closed, every transfer fails (-1).
 */
package adapter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowPL2303Connection {

	@RealObject
	private UsbDeviceConnection realConnection;
	private volatile boolean closed;

	private PL2303Adapter chip() {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		return closed ? null : PL2303Adapter.of(device);
	}

	@Implementation
	protected byte[] getRawDescriptors() {
		PL2303Adapter chip = chip();
		return chip == null ? null : chip.deviceDescriptor();
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		// The interface and force are ignored. Android's claimInterface with force true also
		// detaches a kernel driver from the interface.
		return chip() != null;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return chip() != null;
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index,
			byte[] buffer, int length, int timeout) {
		PL2303Adapter chip = chip();
		if (chip == null) {
			return -1;
		}
		switch (requestType << 8 | request) {
		case 0x4001: // vendor write
			chip.writeRegister(value, index);
			return 0;
		case 0xC001: // vendor read
			buffer[0] = (byte) chip.readRegister(value);
			return 1;
		case 0xA121: // GET_LINE_CODING
			chip.getLineCoding(buffer, length);
			return length;
		case 0x2120: // SET_LINE_CODING
			chip.setLineCoding(buffer, length);
			return length;
		case 0x2123: // SEND_BREAK
			return 0;
		default: // the chip stalls on a request it doesn't know
			return -1;
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		PL2303Adapter chip = chip();
		if (chip == null) {
			return -1;
		}
		return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
				? chip.transmit(buffer, length) : chip.receive(buffer, length);
	}
}
