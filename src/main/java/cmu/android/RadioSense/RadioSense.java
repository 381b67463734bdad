/*
 * Runs one of two text exchanges with one fixed Bluetooth device over an RFCOMM socket, each
 * started by a button. run_app sends '@' and then answers each '{' from the server, first with
 * this phone's adapter address and then with one music title per request, and ends with '^'.
 * get_song sends '>' and shows whatever the server sends between '@' and '^'. Both methods
 * re-inflate the layout, attach new button listeners and block the UI thread while connecting and
 * reading. The adapter, socket and streams are fields that both exchanges share and reassign.
 */
package cmu.android.RadioSense;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class RadioSense extends Activity {
    
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord in both exchanges; the server
	 * device must advertise a service record under this UUID.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Hard-coded address of the server device; if getRemoteDevice rejects it with
	 * IllegalArgumentException, both exchanges show "Cannot find device".
	 */
	private static String address = "00:06:66:04:DC:4A";
	private static String speaker_address = "00:16:74:F0:63:CF";
	/**
	 * Sent by run_app to open a session; in get_song, received bytes are stored only after this
	 * character has arrived.
	 */
	private static char first_char = '@';
	/**
	 * Ends the adapter address that run_app sends.
	 */
	private static char second_char = '%';
	/**
	 * Ends each song title that run_app sends.
	 */
	private static char middle_char = '*';
	private static char equals_char = '=';
	/**
	 * Ends a session in both directions: run_app sends it after the last title, and get_song stops
	 * reading when it arrives.
	 */
	private static char end_char = '^';
	/**
	 * Reassigned by each exchange, so between clicks they hold whatever the last exchange left,
	 * including an already closed socket.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothServerSocket btsSocket;
	private BluetoothSocket btSocket = null;
	private BluetoothSocket btSpeakerSocket = null;
	private InputStream inStream;
	private OutputStream outStream;
	       
	/**
	 * The listeners set here cover only the first layout; each exchange inflates a new layout and
	 * sets its own listeners on the new buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final TextView tv = (TextView)findViewById(R.id.textView1);
		final Button send = (Button)findViewById(R.id.button1);
		final Button get = (Button)findViewById(R.id.button2);
		// Lets a long song list scroll inside the text view.
		tv.setMovementMethod(new ScrollingMovementMethod());
	    
	    send.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		run_app();	
	    	}
	    });
	    
	    get.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		get_song();	
	    	}
	    });
	}
	
	/**
	 * Asks the server for its list and shows it. This runs on the calling thread and blocks until
	 * '^' is read or the link fails.
	 */
	public void get_song() {
		// Re-inflating the layout gives new views. They get click listeners again at the end,
		// however the exchange went.
		setContentView(R.layout.main);
		final TextView tv = (TextView)findViewById(R.id.textView1);
		final Button send = (Button)findViewById(R.id.button1);
		final Button get = (Button)findViewById(R.id.button2);
		// Becomes true only when '^' arrives, so the collected text replaces the status only after
		// a complete list; after a read error the error message stays.
		boolean done = false;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if(mBluetoothAdapter == null) {
	    	tv.setText("Bluetooth not available");
	    } else if (!mBluetoothAdapter.isEnabled()) {
	    	tv.setText("Please enable your BT and re-run this program.");
	    } else {
	    	// BT socket stuff
	    	BluetoothDevice device = null;
	    	try {
	    		device = mBluetoothAdapter.getRemoteDevice(address);
	    	} catch (IllegalArgumentException exception) {
	    		tv.setText("Cannot find device");
	    	}
	    	if (device != null) {
	    		try {
	    			btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
	    		} catch (IOException exception) {
	    			tv.setText("Socket creation failed.");
	    		}
	    		// Discovery is stopped before connecting, since a running discovery slows down
	    		// connect().
	    		mBluetoothAdapter.cancelDiscovery();
	    		
	    		boolean connected = false;
	    		// Up to ten attempts with a one-second pause after each failure, so an absent
	    		// server holds the UI thread for at least ten seconds plus each connect timeout.
	    		for (int i = 0; i < 10; i++) {
	    			try {
	    				if (btSocket == null) {tv.setText("btSocket is null"); break;}
	    				btSocket.connect();
	    				connected = true;
	    				break;
	    			} catch (IOException exception) {
	    				tv.setText("Could not connect: " + exception.getMessage());
	    				try {
	    					Thread.sleep(1000);
	    				}catch (InterruptedException e){
	    					e.printStackTrace();
	    				}
	    			}
	    		}
	    		// A stream call that fails only sets a message; the code below still uses the
	    		// stream.
	    		if (connected) {
	    			try {
	    				inStream = btSocket.getInputStream();
	    			} catch (IOException exception) {
	    				tv.setText("Input stream creation failed");
	    			}
	    			try {
	    				outStream = btSocket.getOutputStream();
	    			} catch (IOException exception) {
	    				tv.setText("Output stream creation failed.");
	    			}
	    			
	    			// Get songs
	    			int i;
	    			char wait = ' ';
	    			String str_msg = ">";
	    			// The request is the single character '>', encoded with the platform's default
	    			// charset.
	    			byte[] msgBuffer = str_msg.getBytes();
	    			try {
	    				for (i = 0; i < msgBuffer.length; i++) {
	    					outStream.write(msgBuffer[i]);
	    				}
	    				outStream.flush();
	    				tv.setText(str_msg);
	    			} catch (IOException exception) {
	    				tv.setText("Cannot connect to server: " + exception.getMessage());
	    			}
	    			
	    			// Collect everything between the start and end markers
	    			ByteArrayOutputStream songs = new ByteArrayOutputStream();
	    			// Bytes before the first '@' are dropped, '@' itself is never stored, and
	    			// every other byte up to '^' is kept; for example "xx@Song A*Song B*^" yields
	    			// "Song A*Song B*".
	    			boolean saw_first = false;
	    			while (true) {
	    				try {
	    					// Bytes are kept as they come and decoded as a whole, as getBytes() encodes.
	    					wait = (char)inStream.read();
	    				} catch (IOException exception) {
	    					tv.setText("Could not read: " + exception.getMessage());
	    					break;
	    				}
	    				// read() gives -1, the end of the stream, once the server has closed the link.
	    				if (wait == (char)-1) {
	    					tv.setText("Could not read: connection closed");
	    					break;
	    				}
	    				if (wait == first_char) {
	    					saw_first = true;
	    				} else if (wait == end_char) {
	    					done = true;
	    					break;
	    				} else if (saw_first) {
	    					songs.write(wait);
	    				}
	    			}
	    			if (done) {
	    				// Decodes the collected bytes with the platform's default charset, the
	    				// same one getBytes() used on the sending side.
	    				tv.setText(songs.toString());
	    			}
	    			
	    			// Reached after '^' or after a read failure, so the socket is closed either
	    			// way.
	    			try {
	    				btSocket.close();
	    			} catch (IOException exception) {
	    				tv.setText("Couldn't close socket: " + exception.getMessage());
	    			}
	    		} else if (btSocket != null) {
	    			try {
	    				btSocket.close();
	    			} catch (IOException exception) {
	    			}
	    		}
	    	} else {
	    		tv.setText("Device not found");
	    	}
	    }
	    // New listeners are needed because setContentView at the top replaced the buttons.
	    send.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		run_app();	
	    	}
	    });
	        
	    get.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		get_song();	
	    	}
	    });
	}
	
	/**
	 * Sends this device's music titles to the server, one per '{' request, and then shows the
	 * titles and artists it sent.
	 */
	public void run_app() {
		setContentView(R.layout.main);
		final TextView tv = (TextView)findViewById(R.id.textView1);
		final Button send = (Button)findViewById(R.id.button1);
		final Button get = (Button)findViewById(R.id.button2);
		boolean sent_address = false;
		boolean sent_song = false;
		// Gathers "Title - Artist" lines, which are shown only after '^' has been sent.
		StringBuilder songs = new StringBuilder("Songs added: \n");
		String str_msg = "";
		byte[] msgBuffer;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if(mBluetoothAdapter == null) {
	    	tv.setText("Bluetooth not available");
	    } else if (!mBluetoothAdapter.isEnabled()) {
	    	tv.setText("Please enable your BT and re-run this program.");
	    } else {
	    	// Retrieving media files
	    	final String selection = MediaStore.Audio.Media.IS_MUSIC+" != 0";
	    	final ArrayList<String> songList = new ArrayList<String>();
    		final String[] projection = {MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA};	        
	    	// The cursor starts before the first row, so each title is read only after moveToNext;
	    	// managedQuery ties the cursor to the activity's lifecycle.
	    	Cursor cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
	        	
	    	// BT socket stuff
	    	BluetoothDevice device = null;
	    	try {
	    		device = mBluetoothAdapter.getRemoteDevice(address);
	    	} catch (IllegalArgumentException exception) {
	    		tv.setText("Cannot find device");
	    	}
	    	if (device != null) {
	    		try {
	    			btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
	    		} catch (IOException exception) {
	    			tv.setText("Socket creation failed.");
	    		}
	    		mBluetoothAdapter.cancelDiscovery();
	    		
	    		boolean connected = false;
	    		for (int i = 0; i < 10; i++) {
	    			try {
	    				if (btSocket == null) {tv.setText("btSocket is null"); break;}
	    				btSocket.connect();			
	    				connected = true;
	    				break;
	    			} catch (IOException exception) {
	    				tv.setText("Could not connect: " + exception.getMessage());
	    				try {
	    					Thread.sleep(1000);
	    				}catch (InterruptedException e){
	    					e.printStackTrace();
	    				}
	    			}
	    		}
	    		if (connected) {
	    			try {
	    				inStream = btSocket.getInputStream();
	    			} catch (IOException exception) {
	    				tv.setText("Input stream creation failed");
	    			}
	    			try {
	    				outStream = btSocket.getOutputStream();
	    			} catch (IOException exception) {
	    				tv.setText("Output stream creation failed.");
	    			}
	    			
	    			int i;
	    			char wait = ' ';
	    			// Opens the session; the server's '{' requests follow.
	    			str_msg = "" + first_char;
	    			msgBuffer = str_msg.getBytes();
	    			try {
	    				for (i = 0; i < msgBuffer.length; i++) {
	    					outStream.write(msgBuffer[i]);
	    				}
	    				outStream.flush();
	    				tv.setText(str_msg);
	    			} catch (IOException exception) {
	    				tv.setText("Cannot connect to server: " + exception.getMessage());
	    			}
	    			// Each '{' from the server asks for the next item: first our address, then one song at a time
	    			while (true) {
	    				try {
	    					wait = (char)inStream.read();
	    				} catch (IOException exception) {
	    					tv.setText("Could not read: " + exception.getMessage());
	    					break;
	    				}
	    				// read() gives -1, the end of the stream, once the server has closed the link.
	    				if (wait == (char)-1) {
	    					tv.setText("Could not read: connection closed");
	    					break;
	    				}
	    				// Status for each received byte; a later setText in the same pass replaces
	    				// it.
	    				tv.setText("wait: " + wait);
	    				if (wait == '{') {
	    					if(!sent_address) {
	    						// The colons are stripped and '%' is appended, so an address of
	    						// six colon-separated pairs is sent as twelve characters followed
	    						// by '%'.
	    						str_msg = mBluetoothAdapter.getAddress().replace(":", "") + second_char;
	    						msgBuffer = str_msg.getBytes();
	    						try {
	    							for (i = 0; i < msgBuffer.length; i++) {
	    								outStream.write(msgBuffer[i]);
	    							}
	    							outStream.flush();
	    							tv.setText(str_msg);
	    						} catch (IOException exception) {
	    							tv.setText("Cannot connect to server: " + exception.getMessage());
	    						}
	    						sent_address = true;
	    					}
	    					else {
	    						// Set only by a '{' that comes after the address, and handled by
	    						// the block just below in the same pass; bytes other than '{'
	    						// change nothing.
	    						sent_song = true;
	    					}
	    				}
	    				if (sent_song) {
	    					// Once the last row, if any, is sent, the next request gets '^' instead
	    					// of a title and the loop ends. With 3 songs, the server sends '{'
	    					// five times: one for the address, three for titles, and one that gets
	    					// '^'.
	    					if (cursor.getCount() == 0 || cursor.isLast()) {
	    						str_msg = "" + end_char;
	    		        		msgBuffer = str_msg.getBytes();
	    		        		try {
	    		        			for (i = 0; i < msgBuffer.length; i++) {
	    		        				outStream.write(msgBuffer[i]);
	    		        			}
	    		        			outStream.flush();
	    		        			tv.setText(songs.toString());
	    		        		} catch (IOException exception) {
	    		        			tv.setText("Cannot connect to server: " + exception.getMessage());
	    		        		}
	    		        		break;
	    					}
	    					
	    		        	// On the first title request this moves from before the first row onto
	    		        	// it; the isLast check above ensures that a next row exists.
	    		        	cursor.moveToNext();
	    		        	songList.add(cursor.getString(3));
	    		        	// Only the title and '*' go to the server; the artist goes only into
	    		        	// the on-screen list.
	    		        	str_msg = cursor.getString(1)+middle_char;
	    		        	songs.append(cursor.getString(1) + " - " + cursor.getString(0) + "\n");
	    		        		
	    		        	msgBuffer = str_msg.getBytes();
	    		        	try {
	    		        		for (i = 0; i < msgBuffer.length; i++) {
	    		        			outStream.write(msgBuffer[i]);
	    		        		}
	    		        		outStream.flush();
	    		        	} catch (IOException exception) {
	    		        		tv.setText("Cannot connect to server: " + exception.getMessage());
	    		        	}
	    					// Cleared so that each further title waits for its own '{'.
	    					sent_song = false;
	    				}
	    			}
	    			// Reached after '^' is sent or after a read failure or closed stream.
	    			try {
	    				btSocket.close();
	    			} catch (IOException exception) {
	    				tv.setText("Couldn't close socket: " + exception.getMessage());
	    			}
	    		} else if (btSocket != null) {
	    			// Closes a socket that never connected; any error from closing it is ignored.
	    			try {
	    				btSocket.close();
	    			} catch (IOException exception) {
	    			}
	    		}
	    	} else {
	    		tv.setText("Device not found");
	    	}
	    }
	    // Listeners are attached to the freshly inflated buttons, so the user can try again.
	    send.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		run_app();	
	    	}
	    });
	        
	    get.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		get_song();	
	    	}
	    });
	}
}
