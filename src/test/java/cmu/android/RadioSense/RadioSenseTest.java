/*
 * Drives the RadioSense activity under Robolectric against a RadioServer on Robolectric's
 * Bluetooth stack and a MediaLibrary fed from a temporary text file, then checks the text that
 * textView1 shows after a button is tapped. Every test begins in start(), which turns the adapter
 * on, gives it a fixed address and registers two songs. A test that expects a whole exchange calls
 * server.serve() before tapping, because serve() makes the device's socket anew and answers only
 * that one connection. Failure tests instead take the device's socket through serversSocket() and
 * break it before the tap.
 */
package cmu.android.RadioSense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class RadioSenseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * JUnit makes a new test instance for each test, so the titles and phone that the server keeps
	 * start empty every time but last across several taps in one test.
	 */
	private final RadioServer server = new RadioServer();
	private BluetoothAdapter adapter;
	private RadioSense app;

	@Before
	public void start() throws IOException {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The app sends this address with its colons dropped, which is why the tests expect
		// "001A7DDA7113".
		shadowOf(adapter).setAddress("00:1A:7D:DA:71:13");
		File songs = folder.newFile();
		// Each line is artist|title|album|path, the format that MediaLibrary splits.
		Files.write(songs.toPath(), Arrays.asList("Queen|Bohemian Rhapsody|Opera|/a.mp3",
				"Miles Davis|So What|Kind of Blue|/b.mp3"));
		MediaLibrary.register(songs);
		app = Robolectric.buildActivity(RadioSense.class).setup().get();
	}

	private BluetoothSocket serversSocket() throws IOException {
		return adapter.getRemoteDevice(RadioServer.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/**
	 * Returns the status text as it stands right after the click, so the button's work must
	 * already show on the screen by then.
	 */
	private String tap(int button) {
		app.findViewById(button).performClick();
		return ((TextView) app.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void mainScreenOpens() {
		assertEquals("", ((TextView) app.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Send songs", ((Button) app.findViewById(R.id.button1)).getText().toString());
		assertEquals("Get playlist", ((Button) app.findViewById(R.id.button2)).getText().toString());
	}

	@Test
	public void sendsAddressAndEveryTitle() throws IOException {
		server.serve();
		// Each song appears as title, " - ", artist, one per line in file order, under the header
		// line.
		assertEquals("Songs added: \nBohemian Rhapsody - Queen\nSo What - Miles Davis\n", tap(R.id.button1));
		assertEquals("001A7DDA7113", server.phone);
		assertEquals(Arrays.asList("Bohemian Rhapsody", "So What"), server.titles);
	}

	@Test
	public void sendsNoTitlesFromAnEmptyLibrary() throws IOException {
		// An empty file gives a cursor with no rows, so only the address reaches the server and
		// the header stands alone.
		MediaLibrary.register(folder.newFile());
		server.serve();
		assertEquals("Songs added: \n", tap(R.id.button1));
		assertEquals("001A7DDA7113", server.phone);
		assertEquals(Arrays.asList(), server.titles);
	}

	@Test
	public void sendStopsWhenTheLinkDrops() throws IOException {
		// No serve() here; closing the input side before the tap makes the app's first read fail,
		// and the text after "Could not read: " is that stream's exception message.
		serversSocket().getInputStream().close();
		assertEquals("Could not read: Pipe closed", tap(R.id.button1));
	}

	@Test
	public void getsTheServersList() throws IOException {
		// The server answers '@', these titles joined by newlines, then '^', so the shown list has
		// no trailing newline.
		server.titles.addAll(Arrays.asList("Let It Be", "So What"));
		server.serve();
		assertEquals("Let It Be\nSo What", tap(R.id.button2));
	}

	@Test
	public void getStopsWhenTheServerHangsUpEarly() throws IOException {
		// Feeding "@Let It" and then closing ends the stream before any '^', so the app stops
		// partway through the list.
		OutputStream link = shadowOf(serversSocket()).getInputStreamFeeder();
		link.write("@Let It".getBytes());
		link.close();
		assertEquals("Could not read: connection closed", tap(R.id.button2));
	}

	@Test
	public void asksForBluetoothWhenItIsOff() throws IOException {
		// After this message the same activity, not a rebuilt one, must still work once Bluetooth
		// is on again, as the second tap checks.
		shadowOf(adapter).setEnabled(false);
		assertEquals("Please enable your BT and re-run this program.", tap(R.id.button2));
		shadowOf(adapter).setEnabled(true);
		server.titles.add("So What");
		server.serve();
		assertEquals("So What", tap(R.id.button2));
	}

	@Test
	public void saysWhenThePhoneHasNoBluetooth() {
		// With Bluetooth reported as unsupported, the app gets no default adapter and never tries
		// to connect.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("Bluetooth not available", tap(R.id.button1));
	}

	/** A Bluetooth stack that can make no socket. */
	@Implements(BluetoothDevice.class)
	public static class NoSockets extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// This message never reaches the screen; both buttons report "btSocket is null"
			// instead.
			throw new IOException("no sockets");
		}
	}

	@Test
	@Config(shadows = NoSockets.class)
	public void saysWhenNoSocketCanBeMade() {
		assertEquals("btSocket is null", tap(R.id.button2));
		// A fresh activity is built so that button1's message is checked on one that has had no
		// earlier tap.
		app = Robolectric.buildActivity(RadioSense.class).setup().get();
		assertEquals("btSocket is null", tap(R.id.button1));
	}

	@Test
	public void givesUpOnAnUnreachableServer() throws IOException {
		BluetoothSocket socket = serversSocket();
		socket.close();
		shadowOf(socket).setConnectException(new IOException("host is down"));
		// The connect failure's own message follows "Could not connect: " on the screen.
		assertEquals("Could not connect: host is down", tap(R.id.button2));
	}
}
