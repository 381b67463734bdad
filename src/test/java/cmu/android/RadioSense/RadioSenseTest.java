package cmu.android.RadioSense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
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
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class RadioSenseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final RadioServer server = new RadioServer();
	private BluetoothAdapter adapter;
	private RadioSense app;

	@Before
	public void start() throws IOException {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("00:1A:7D:DA:71:13");
		File songs = folder.newFile();
		Files.write(songs.toPath(), Arrays.asList("Queen|Bohemian Rhapsody|Opera|/a.mp3",
				"Miles Davis|So What|Kind of Blue|/b.mp3"));
		MediaLibrary.register(songs);
		app = Robolectric.buildActivity(RadioSense.class).setup().get();
	}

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
		assertEquals("Songs added: \nBohemian Rhapsody - Queen\nSo What - Miles Davis\n", tap(R.id.button1));
		assertEquals("001A7DDA7113", server.phone);
		assertEquals(Arrays.asList("Bohemian Rhapsody", "So What"), server.titles);
	}

	@Test
	public void getsTheServersList() throws IOException {
		server.titles.addAll(Arrays.asList("Let It Be", "So What"));
		server.serve();
		assertEquals("Let It Be\nSo What", tap(R.id.button2));
	}

	@Test
	public void asksForBluetoothWhenItIsOff() {
		shadowOf(adapter).setEnabled(false);
		assertEquals("Please enable your BT and re-run this program.", tap(R.id.button2));
	}

	@Test
	public void saysWhenThePhoneHasNoBluetooth() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("Bluetooth not available", tap(R.id.button1));
	}

	@Test
	public void givesUpOnAnUnreachableServer() throws IOException {
		BluetoothSocket socket = adapter.getRemoteDevice(RadioServer.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket.close();
		shadowOf(socket).setConnectException(new IOException("host is down"));
		assertEquals("Could not connect: host is down", tap(R.id.button2));
	}
}
