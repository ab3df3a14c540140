/*
 * Tests PL2303Driver under Robolectric by plugging PL2303Adapter objects into the shadow USB host
 * and opening them, either through enumerate() or a permission broadcast. Every driver comes from
 * newDriver, so the @After hook ends each one and no read thread outlives its test. Assertions
 * inspect the adapter's line coding bytes and registers after init and setup. Other tests cover
 * read-back through the loopback in both driver modes, GPIO pins, error codes, unplug handling and
 * the version string.
 */
package tw.com.meldaren.driver.pl2303;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.PL2303Adapter;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.meldaren.driver.pl2303.PL2303Driver.BaudRate;
import tw.com.meldaren.driver.pl2303.PL2303Driver.DataBits;
import tw.com.meldaren.driver.pl2303.PL2303Driver.FlowControl;
import tw.com.meldaren.driver.pl2303.PL2303Driver.Parity;
import tw.com.meldaren.driver.pl2303.PL2303Driver.StopBits;

@RunWith(RobolectricTestRunner.class)
public class PL2303DriverTest {

	/**
	 * The action given to every driver; sendPermissionAnswer broadcasts with it so the driver
	 * takes the intent as the permission answer.
	 */
	private static final String PERMISSION = "tw.com.meldaren.driver.pl2303.test.USB_PERMISSION";

	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
	/**
	 * JUnit builds a new instance per test, so this list holds only the current test's drivers;
	 * drivers.get(0) is the first one that test created.
	 */
	private final List<PL2303Driver> drivers = new ArrayList<>();

	@After
	public void endDrivers() {
		for (PL2303Driver driver : drivers) {
			driver.end();
		}
	}

	/**
	 * The flag is passed through as the constructor's fourth argument; tests use true and false to
	 * exercise the two read paths.
	 */
	private PL2303Driver newDriver(boolean withQueue) {
		PL2303Driver driver = new PL2303Driver(usbManager, app, PERMISSION, withQueue);
		drivers.add(driver);
		return driver;
	}

	/** enumerate() on the adapters plugged so far, then waits for the background open. */
	private PL2303Driver open(boolean withQueue) throws InterruptedException {
		PL2303Driver driver = newDriver(withQueue);
		// Needs a matching adapter plugged with permission held, otherwise enumerate() returns
		// false and the test fails here.
		assertTrue(driver.enumerate());
		// The connection is made in the background, so isConnected() is polled rather than read
		// once.
		waitFor(driver::isConnected);
		return driver;
	}

	/**
	 * Unlike Example's version, this fails the test with "timed out" after 5 s; a condition that
	 * is already true returns at once.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Builds the 7-byte line coding: the baud rate as four little-endian bytes, then the stop,
	 * parity and data-bits bytes. For example, 9600 = 0x2580 gives {0x80, 0x25, 0, 0, 0, 0, 8},
	 * the adapter's power-up value.
	 */
	private static void assertLine(PL2303Adapter adapter, int baud, int stop, int parity, int data) {
		assertArrayEquals(new byte[] {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16),
				(byte) (baud >> 24), (byte) stop, (byte) parity, (byte) data}, adapter.lineCoding());
	}

	private void sendPermissionAnswer(PL2303Adapter adapter, boolean granted) {
		app.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, adapter.device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		// Runs the main looper so receivers registered on it have handled the intent before this
		// method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reads with a buffer of the given size until count bytes came back. */
	private static byte[] readBack(PL2303Driver driver, int count, int bufferSize) throws InterruptedException {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] buf = new byte[bufferSize];
		// A read returning 0 keeps the loop going, so only reaching count bytes or the 5 s timeout
		// ends it.
		for (long end = System.currentTimeMillis() + 5000; received.size() < count; ) {
			int n = driver.read(buf);
			// A read must never report more bytes than the buffer holds.
			assertTrue(n <= bufferSize);
			received.write(buf, 0, n);
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
		return received.toByteArray();
	}

	@Test
	public void usbHostFeatureIsReported() {
		PL2303Driver driver = newDriver(true);
		// The same driver follows each flip of the flag, so the feature is checked at call time,
		// not at construction.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		assertTrue(driver.PL2303USBFeatureSupported());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
		assertFalse(driver.PL2303USBFeatureSupported());
	}

	@Test
	public void enumerateOpensListedAdapterWhenPermissionIsHeld() throws Exception {
		PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		assertTrue(driver.isConnected());
		assertTrue(driver.PL2303Device_IsHasPermission());
	}

	@Test
	public void enumerateLeavesAloneWhatItMayNotOpen() throws Exception {
		PL2303Driver driver = newDriver(true);
		PL2303Adapter.plug(0x1234, 0x5678, true);
		assertFalse(driver.enumerate());
		PL2303Adapter gone = PL2303Adapter.plug(0x067B, 0x2303, true);
		assertTrue(new File(gone.device.getDeviceName()).delete());
		assertFalse(driver.enumerate());
		PL2303Adapter.plug(0x067B, 0x2303, false);
		assertFalse(driver.enumerate());
		// Gives any background open 200 ms to happen before asserting that none did.
		Thread.sleep(200);
		assertFalse(driver.isConnected());
		assertFalse(driver.PL2303Device_IsHasPermission());
	}

	@Test
	public void permissionAnswerOpensAdapterOnlyWhenGranted() throws Exception {
		PL2303Adapter adapter = PL2303Adapter.plug(0x067B, 0x2303, false);
		PL2303Driver driver = newDriver(true);
		assertFalse(driver.enumerate());
		sendPermissionAnswer(adapter, false);
		Thread.sleep(200);
		assertFalse(driver.isConnected());
		usbManager.grantPermission(adapter.device);
		sendPermissionAnswer(adapter, true);
		waitFor(driver::isConnected);
		assertTrue(driver.PL2303Device_IsHasPermission());
	}

	@Test
	public void initByPortSettingSetsUpHxdChip() throws Exception {
		PL2303Adapter adapter = PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		assertTrue(driver.InitByPortSetting(BaudRate.B19200, DataBits.D7, StopBits.S2, Parity.EVEN,
				FlowControl.RTSCTS));
		assertTrue(driver.PL2303Device_IsSupportChip());
		// Expects 19200 baud, stop byte 2, parity byte 2 and 7 data bits.
		assertLine(adapter, 19200, 2, 2, 7);
		assertEquals(0x41, adapter.register(0));
	}

	@Test
	public void initByDefaultValueAndByBaudRate() throws Exception {
		PL2303Adapter adapter = PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(false);
		// This earlier setup is overwritten: InitByDefualtValue restores 9600 baud with 0, 0, 8
		// and clears register 0; InitByBaudRate then changes only the rate.
		driver.setup(BaudRate.B57600, DataBits.D5, StopBits.S2, Parity.ODD, FlowControl.XONXOFF);
		assertTrue(driver.InitByDefualtValue());
		assertLine(adapter, 9600, 0, 0, 8);
		assertEquals(0, adapter.register(0));
		assertTrue(driver.InitByBaudRate(BaudRate.B115200));
		assertLine(adapter, 115200, 0, 0, 8);
	}

	@Test
	public void initFailsOnOtherChipTypes() throws Exception {
		// older() masks register 1 with 0xF7, and with that mask init fails.
		PL2303Adapter older = PL2303Adapter.plug(0x067B, 0x2303, true).older();
		PL2303Driver driver = open(true);
		assertFalse(driver.InitByBaudRate(BaudRate.B9600));
		assertFalse(driver.PL2303Device_IsSupportChip());
		// The first driver is ended and its adapter unplugged, so the second enumerate() finds
		// only the EEPROM-preset adapter.
		driver.end();
		older.unplug();

		PL2303Adapter.plug(0x067B, 0x2303, true).presetEeprom(250, 0x01).presetEeprom(251, 0x04);
		PL2303Driver sa = open(true);
		assertFalse(sa.InitByDefualtValue());
		assertFalse(sa.PL2303Device_IsSupportChip());
	}

	@Test
	public void pl2551IsTakenAsHxdWithoutProbing() throws Exception {
		// The same register-1 mask that makes the 0x2303 case fail does not stop init for this
		// product ID.
		PL2303Adapter adapter = PL2303Adapter.plug(0x067B, 0x2551, true).older();
		PL2303Driver driver = open(true);
		assertTrue(driver.InitByBaudRate(BaudRate.B38400));
		assertTrue(driver.PL2303Device_IsSupportChip());
		assertLine(adapter, 38400, 0, 0, 8);
	}

	@Test
	public void initBeforeOpenFails() {
		PL2303Driver driver = newDriver(true);
		assertFalse(driver.InitByDefualtValue());
		assertFalse(driver.InitByBaudRate(BaudRate.B9600));
		assertFalse(driver.InitByPortSetting(BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE,
				FlowControl.OFF));
	}

	@Test
	public void eepromDecidesRs485AndHardwareInit() throws Exception {
		// Register 1 is preset to 0x08 with the default EEPROM; after init, register 0 reads 0x31
		// and register 1 keeps 0x08.
		PL2303Adapter rs485 = PL2303Adapter.plug(0x067B, 0x2303, true).preset(1, 0x08);
		assertTrue(open(true).InitByBaudRate(BaudRate.B9600));
		assertEquals(0x31, rs485.register(0));
		assertEquals(0x08, rs485.register(1));
		drivers.get(0).end();
		rs485.unplug();

		// With EEPROM byte 0 set to 0xFF, init leaves registers 0 and 1 at zero and sets register
		// 2 to 0x44.
		PL2303Adapter blank = PL2303Adapter.plug(0x067B, 0x2303, true).preset(1, 0x08)
				.presetEeprom(0, 0xFF);
		assertTrue(open(true).InitByBaudRate(BaudRate.B9600));
		assertEquals(0x00, blank.register(0));
		assertEquals(0x00, blank.register(1));
		assertEquals(0x44, blank.register(2));
	}

	@Test
	public void setupPutsEachChoiceOnChip() throws Exception {
		PL2303Adapter adapter = PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		assertTrue(driver.InitByDefualtValue());
		// Indexed by ordinal: S1 expects stop byte 0 and S2 expects 2. The array has two entries,
		// so a third StopBits value would throw.
		int[] stop = {0, 2};
		for (StopBits s : StopBits.values()) {
			assertEquals(0, driver.setup(BaudRate.B921600, DataBits.D8, s, Parity.NONE, FlowControl.OFF));
			assertLine(adapter, 921600, stop[s.ordinal()], 0, 8);
		}
		for (Parity p : Parity.values()) {
			assertEquals(0, driver.setup(BaudRate.B300, DataBits.D8, StopBits.S1, p, FlowControl.OFF));
			assertLine(adapter, 300, 0, p.ordinal(), 8);
		}
		for (DataBits d : DataBits.values()) {
			assertEquals(0, driver.setup(BaudRate.B6000000, d, StopBits.S1, Parity.NONE, FlowControl.OFF));
			// The data-bits byte is 5 + ordinal, so the first DataBits value expects 5.
			assertLine(adapter, 6000000, 0, 0, 5 + d.ordinal());
		}
		int[] flowRegister = {0x00, 0x41, 0x00, 0x08, 0xC0};
		for (FlowControl f : FlowControl.values()) {
			// Register 0 is preset to 0xAA before each setup. RFRCTS expects 0xAA still there,
			// meaning setup leaves the register untouched; every other value expects its table
			// entry, e.g. ordinal 3 gives 0x08.
			adapter.preset(0, 0xAA);
			assertEquals(0, driver.setup(BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, f));
			assertEquals(f.name(), f == FlowControl.RFRCTS ? 0xAA : flowRegister[f.ordinal()],
					adapter.register(0));
		}
	}

	@Test
	public void setupRefusesWithoutConnectionOrKnownChip() throws Exception {
		assertEquals(-1, newDriver(true).setup(BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE,
				FlowControl.OFF));
		PL2303Adapter adapter = PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		// Without any Init, B3000000 gets -2 and the line coding stays at the power-up 9600.
		// B1228800 on the same driver returns 0 and is applied.
		assertEquals(-2, driver.setup(BaudRate.B3000000, DataBits.D8, StopBits.S1, Parity.NONE,
				FlowControl.OFF));
		assertLine(adapter, 9600, 0, 0, 8);
		assertEquals(0, driver.setup(BaudRate.B1228800, DataBits.D8, StopBits.S1, Parity.NONE,
				FlowControl.OFF));
		assertLine(adapter, 1228800, 0, 0, 8);
	}

	@Test
	public void queueModeReadsBackOldestFirst() throws Exception {
		PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		assertTrue(driver.InitByBaudRate(BaudRate.B115200));
		byte[] sent = "0123456789".getBytes(StandardCharsets.US_ASCII);
		assertEquals(10, driver.write(sent));
		// Ten bytes read with a 4-byte buffer take at least three reads, and the order must match
		// the order they were written.
		assertArrayEquals(sent, readBack(driver, 10, 4));
		assertEquals(0, driver.read(new byte[4]));
		// With nothing left, read returns 0, and an empty buffer also gives 0.
		assertEquals(0, driver.read(new byte[0]));
	}

	@Test
	public void directModeReadsBackWithoutThread() throws Exception {
		PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(false);
		assertTrue(driver.InitByBaudRate(BaudRate.B115200));
		byte[] sent = "0123456789".getBytes(StandardCharsets.US_ASCII);
		// Only the first 4 bytes are sent, so the loopback holds "0123" followed by "0123456789".
		// Reads of 6 then give "012301", "234567", 2 bytes ("89") and finally 0.
		assertEquals(4, driver.write(sent, 4));
		assertEquals(10, driver.write(sent));
		byte[] buf = new byte[6];
		assertEquals(6, driver.read(buf));
		assertEquals("012301", new String(buf, StandardCharsets.US_ASCII));
		assertEquals(6, driver.read(buf));
		assertEquals("234567", new String(buf, StandardCharsets.US_ASCII));
		assertEquals(2, driver.read(buf));
		assertEquals(0, driver.read(buf));

		// 2600 two-byte UTF-8 characters make 5200 bytes, read back in READBUF_SIZE chunks.
		byte[] large = "\u00e9".repeat(2600).getBytes(StandardCharsets.UTF_8);
		assertEquals(large.length, driver.write(large));
		assertArrayEquals(large, readBack(driver, large.length, PL2303Driver.READBUF_SIZE));
	}

	@Test
	public void gpioPinsAreDrivenAndReadBack() throws Exception {
		PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		assertTrue(driver.InitByDefualtValue());
		// Pins 0 to 7 are all set high first, then each is set low and checked alone. An output
		// pin reads {1, level}.
		for (int pin = 0; pin < 8; pin++) {
			assertEquals(0, driver.PL2303HXD_Enable_GPIO(pin, true));
			assertEquals(0, driver.PL2303HXD_Set_GPIO_Value(pin, 1));
		}
		for (int pin = 0; pin < 8; pin++) {
			assertArrayEquals("GP" + pin, new int[] {1, 1}, driver.PL2303HXD_Get_GPIO_Value(pin));
		}
		for (int pin = 0; pin < 8; pin++) {
			assertEquals(0, driver.PL2303HXD_Set_GPIO_Value(pin, 0));
			assertArrayEquals("GP" + pin, new int[] {1, 0}, driver.PL2303HXD_Get_GPIO_Value(pin));
		}
	}

	@Test
	public void gpioRefusesUnknownPinAndClosedConnection() throws Exception {
		PL2303Driver closed = newDriver(true);
		assertEquals(-1, closed.PL2303HXD_Enable_GPIO(0, true));
		assertEquals(-1, closed.PL2303HXD_Set_GPIO_Value(0, 1));
		assertEquals(-1, closed.PL2303HXD_Get_GPIO_Value(0)[0]);
		PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		assertTrue(driver.InitByDefualtValue());
		// Pin 8 is outside 0 to 7 and gets the same -1 as a closed driver.
		assertEquals(-1, driver.PL2303HXD_Enable_GPIO(8, true));
		assertEquals(-1, driver.PL2303HXD_Set_GPIO_Value(8, 1));
		assertEquals(-1, driver.PL2303HXD_Get_GPIO_Value(8)[0]);
	}

	private static boolean readThreadAlive() {
		// Looks among all live threads for one of the driver's ReadDataThread type.
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t instanceof PL2303Driver.ReadDataThread && t.isAlive());
	}

	@Test
	public void endClosesPortAndStopsReadThread() throws Exception {
		// end() on a driver that never connected must not throw.
		newDriver(true).end();
		PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		assertTrue(driver.InitByDefualtValue());
		assertTrue(readThreadAlive());
		driver.end();
		assertFalse(readThreadAlive());
		assertFalse(driver.isConnected());
		// end() also leaves no broadcast receivers registered on the application.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertEquals(-1, driver.setup(BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE,
				FlowControl.OFF));
		driver.end();
	}

	@Test
	public void unplugEndsDriverAndTellsApp() throws Exception {
		PL2303Adapter other = PL2303Adapter.plug(0x1234, 0x5678, true);
		PL2303Adapter adapter = PL2303Adapter.plug(0x067B, 0x2303, true);
		PL2303Driver driver = open(true);
		assertTrue(driver.InitByDefualtValue());
		other.unplug();
		shadowOf(Looper.getMainLooper()).idle();
		// Detaching an unrelated device leaves this driver connected.
		assertTrue(driver.isConnected());

		adapter.unplug();
		// Transfers fail as soon as the adapter is pulled, before the driver has handled the
		// detach broadcast.
		assertEquals(-1, driver.write(new byte[1]));
		// Only after the looper runs does the driver disconnect, stop its read thread, broadcast
		// tw.PL2303USBMessage with USB.Detached "255" and show a "disconnect" toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(driver.isConnected());
		assertFalse(readThreadAlive());
		Intent told = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "tw.PL2303USBMessage".equals(i.getAction())).findFirst().get();
		assertEquals("255", told.getStringExtra("USB.Detached"));
		assertEquals("disconnect", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionIsCutToBuffer() {
		PL2303Driver driver = newDriver(true);
		byte[] large = new byte[12];
		// The version bytes are copied up to the buffer length. A 12-byte buffer keeps zeros after
		// the text, while a 3-byte buffer gets only "2.0".
		driver.PL2303LibGetVersion(large);
		assertArrayEquals("2.0.9.21\0\0\0\0".getBytes(StandardCharsets.US_ASCII), large);
		byte[] small = new byte[3];
		driver.PL2303LibGetVersion(small);
		assertArrayEquals("2.0".getBytes(StandardCharsets.US_ASCII), small);
	}
}
