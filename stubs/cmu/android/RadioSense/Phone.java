package cmu.android.RadioSense;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the phone and its user, run by Robolectric, with RadioServer as the radio server
 * device and MediaLibrary as the phone's music.
 * mvn -q test -Dtest=Phone -Dsongs=FILE -Dtaps=send,get [-Dbluetooth=off]
 * It taps the buttons named in taps in order (send is button1, get is button2) and prints the
 * text on the screen after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	@Test
	public void use() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("bluetooth")));
		shadowOf(adapter).setAddress("00:1A:7D:DA:71:13");
		MediaLibrary.register(new File(System.getProperty("songs", "stubs/songs.txt")));
		RadioSense app = Robolectric.buildActivity(RadioSense.class).setup().get();
		RadioServer server = new RadioServer();
		for (String tap : System.getProperty("taps", "send,get").split(",")) {
			server.serve();
			if (tap.equals("send")) {
				app.findViewById(R.id.button1).performClick();
			} else if (tap.equals("get")) {
				app.findViewById(R.id.button2).performClick();
			} else {
				throw new IllegalArgumentException("No such tap: " + tap);
			}
			System.out.println(tap + ":\n" + ((TextView) app.findViewById(R.id.textView1)).getText());
		}
	}
}
