/*
 * Runs PL2303Driver through the steps an app takes, under Robolectric. It turns on the USB host
 * feature, creates the driver with a permission action and plugs an adapter without permission, so
 * enumerate() fails. It then grants permission and broadcasts the user's answer, which lets the
 * driver connect. Once connected, it sets the baud rate and writes text that the adapter's
 * loopback returns to read(). It also drives GPIO pin 0 high, reads the pin back and ends the
 * driver. Each step prints its result and throws on a mismatch.
 */
import static org.robolectric.Shadows.shadowOf;

import adapter.PL2303Adapter;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.meldaren.driver.pl2303.PL2303Driver;

/**
 * What an app does with the driver, on the adapter stand-in from stubs/ (a loopback plug):
 * mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private static final String ACTION_USB_PERMISSION = "com.example.pl2303.USB_PERMISSION";

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With the feature off, PL2303USBFeatureSupported() reports false, as
		// usbHostFeatureIsReported in the driver tests shows.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		PL2303Driver driver = new PL2303Driver(usbManager, app, ACTION_USB_PERMISSION);
		step("USB host supported", driver.PL2303USBFeatureSupported(), true);

		// Plugged with permissionHeld false, so the enumerate() on the next line returns false.
		PL2303Adapter adapter = PL2303Adapter.plug(0x067B, 0x2303, false);
		step("enumerate() without permission", driver.enumerate(), false);
		// The permission is granted in the shadow UsbManager before the granted answer is
		// broadcast, matching the order in permissionAnswerOpensAdapterOnlyWhenGranted.
		usbManager.grantPermission(adapter.device);
		app.sendBroadcast(new Intent(ACTION_USB_PERMISSION)
				.putExtra(UsbManager.EXTRA_DEVICE, adapter.device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// Delivers the broadcast to receivers on the main looper; the connection then appears
		// later, so it is polled.
		shadowOf(Looper.getMainLooper()).idle();
		step("connected after the user allowed it",
				waitFor(() -> driver.isConnected() && driver.PL2303Device_IsHasPermission()), true);
		step("InitByBaudRate(B115200)", driver.InitByBaudRate(PL2303Driver.BaudRate.B115200), true);
		step("chip supported", driver.PL2303Device_IsSupportChip(), true);

		String text = "Hello, PL2303!";
		// write() returns the byte count, 14 for this ASCII text.
		step("bytes written", driver.write(text.getBytes(StandardCharsets.US_ASCII)), text.length());
		StringBuilder received = new StringBuilder();
		byte[] buf = new byte[64];
		waitFor(() -> {
			int n = driver.read(buf);
			received.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
			return received.length() >= text.length();
		});
		step("text read back", received.toString(), text);

		step("GP0 to output", driver.PL2303HXD_Enable_GPIO(0, true), 0);
		step("GP0 set high", driver.PL2303HXD_Set_GPIO_Value(0, 1), 0);
		// Index 1 of the returned array holds the pin level.
		step("GP0 level", driver.PL2303HXD_Get_GPIO_Value(0)[1], 1);

		driver.end();
		step("connected after end()", driver.isConnected(), false);
	}

	/**
	 * Compares with equals, so the boxed types must match: an int result boxes to Integer and is
	 * compared with Integer 14, not Long.
	 */
	private static void step(String what, Object result, Object expected) {
		System.out.println(what + ": " + result);
		if (!expected.equals(result)) {
			throw new IllegalStateException(what + ": expected " + expected + ", got " + result);
		}
	}

	/**
	 * Polls every 10 ms for up to 5000 ms and returns false on timeout instead of failing.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
