package cmu.android.RadioSense;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the radio server device that RadioSense reaches over RFCOMM. It answers one
 * connection at a time, on a thread of its own, over the streams of Robolectric's Bluetooth
 * socket, and keeps the titles that it was sent:
 * '@' gets '{', then the phone's address up to '%' and each title up to '*' get a '{' each,
 * until '^'; '>' gets '@', the titles that it holds one a line, and '^'.
 */
public class RadioServer {
	/** This device's own address, the one that the app connects to. */
	static final String ADDRESS = "00:06:66:04:DC:4A";
	final List<String> titles = new ArrayList<String>();
	String phone;

	/** Makes the device's socket anew for the app's next connection and answers that. */
	public void serve() throws IOException {
		ShadowBluetoothDevice.reset();
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		final InputStream in = shadowOf(socket).getOutputStreamSink();
		final OutputStream out = shadowOf(socket).getInputStreamFeeder();
		Thread thread = new Thread(() -> {
			try {
				answer(in, out);
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void answer(InputStream in, OutputStream out) throws IOException {
		int request = in.read();
		if (request == '>') {
			out.write(("@" + String.join("\n", titles) + "^").getBytes());
		} else if (request == '@') {
			ByteArrayOutputStream item = new ByteArrayOutputStream();
			out.write('{');
			out.flush();
			for (int c = in.read(); c != '^' && c != -1; c = in.read()) {
				if (c == '%' || c == '*') {
					if (c == '%') {
						phone = item.toString();
					} else {
						titles.add(item.toString());
					}
					item.reset();
					out.write('{');
					out.flush();
				} else {
					item.write(c);
				}
			}
		}
		out.flush();
	}
}
