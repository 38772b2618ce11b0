/*
 * Drives a magnetic-card reader over a Bluetooth RFCOMM socket, and builds the dialogs that change
 * the reader's settings. A connect call starts ConnectionThread, which opens the socket and hands
 * it to ReceiverThread; that thread reads replies and posts them through mHandler to onReceive.
 * Each command method stores an operationType before writing its frame. The receiver copies
 * operationType into currentType when a reply arrives, so onReceive knows which command the reply
 * answers. After most replies the type falls back to 19; replies to the restore-defaults chain
 * (type 11) keep it, so that chain can run its multi-step sequence.
 */
package com.evlalio.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The connection, the current command type and the dialog state all live on this one instance, so
 * one helper serves one reader at a time.
 */
public class IDTechOpenHelper implements IDTechReader {

	/**
	 * Codes passed to inputMethod; codes 0 to 3 take multi-character text, and codes 4 and 5 take
	 * a single character.
	 */
	public static final int	INPUT_METHOD_POSTAMBLE	= 0;

	public static final int	INPUT_METHOD_PREAMBLE	= 1;
	public static final int	INPUT_METHOD_PREFIX		= 2;
	public static final int	INPUT_METHOD_SUFFIX		= 3;
	public static final int	INPUT_METHOD_SEPARATOR	= 4;
	public static final int	INPUT_METHOD_TERMINATOR	= 5;

	/**
	 * Type reported for replies that no command asked for; setDefaultType and a disconnect both
	 * set 19 again.
	 */
	private int				currentType				= 19;		// Current type

	/**
	 * Type of the command most recently written; the receiver copies it into currentType when a
	 * reply arrives.
	 */
	private int				operationType			= -1;
	private int			mCount					= 0;						// Step of the restore-defaults command sequence
	private int			failedCount				= 0;						// Failed attempts at the current restore-defaults step
	/**
	 * Preselected row for the next settings dialog; -1 selects no row, and onReceive fills it in
	 * from a review reply.
	 */
	private int				mCheckedItem			= -1;
	/**
	 * Set true by the receive loop on each pass and false when the loop ends; ReceiverThread's
	 * timer polls it to fire onConnected once.
	 */
	private boolean			isAvailable				= false;
	/**
	 * Blocks a second connect while a connection thread is running or connected; cleared by
	 * destroy, a failed connect or a disconnect.
	 */
	private boolean			hasStarted				= false;
	/**
	 * When true, a reply to a review command opens the matching settings dialog; the review
	 * methods that take a boolean change it.
	 */
	private boolean			isControl				= true;
	private OnReceiveListener	receiveListener;							// Listener for reader events
	private Context				mContext				= null;
	/**
	 * Built on the constructing thread, so every listener callback posted through it runs on that
	 * thread's looper, not on the Bluetooth threads.
	 */
	private Handler				mHandler				= new Handler();

	private BluetoothAdapter			mBluetoothAdapter	= BluetoothAdapter.getDefaultAdapter();
	private UUID						MYUUID				= UUID.fromString( "" );
	private IDTechOpenHelper.ConnectionThread	mConnectionThread	= null;
	private IDTechOpenHelper.ReceiverThread	mReceiverThread		= null;

	public IDTechOpenHelper( Context context ) {
		mContext = context;
	}

	/**
	 * Init devices option menu.
	 */
	public final void onCreatedDeviceOption() {

		// Lists the bonded devices in a single-choice dialog; picking one connects to it and then
		// reports onConnecting.
		final Context c = mContext;
		// Reason code 0 means there is no Bluetooth adapter; the other codes are 1 for socket
		// failures, 2 for a null device and 3 for a bad address.
		if( mBluetoothAdapter == null ) {
			connectErrorInfo( "The com.evlalio.bluetooth is unsurpported in your device.", 0 );
			return;
		}
		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();

		// Copied into a list so that a dialog row index maps to a device in the same order as the
		// names array.
		final ArrayList<BluetoothDevice> devicesTmp = new ArrayList<BluetoothDevice>();
		devicesTmp.addAll( devices );

		int deviceCount = devices.size();
		// With no bonded devices, the dialog offers to open the system Bluetooth settings screen,
		// and no device list is shown.
		if( deviceCount == 0 ) {
			new AlertDialog.Builder( c ).setTitle( "warning" ).setMessage( "Bluetooth is close, whether to open com.evlalio.bluetooth?" ).setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {

				public void onClick( DialogInterface dialog, int which ) {
					dialog.cancel();
				}
			} ).setPositiveButton( "", new DialogInterface.OnClickListener() {

				public void onClick( DialogInterface dialog, int which ) {
					dialog.cancel();
					c.startActivity( new Intent( Settings.ACTION_BLUETOOTH_SETTINGS ) );
				}
			} ).show();
			return;
		}

		String[] deviceNames = new String[deviceCount];
		for( int i = 0; i < deviceCount; i++ ) {
			deviceNames[i] = devicesTmp.get( i ).getName();
		}
		new AlertDialog.Builder( c ).setTitle( "Devices" ).setSingleChoiceItems( deviceNames, -1, new DialogInterface.OnClickListener() {

			public void onClick( DialogInterface dialog, int which ) {
				// Connects first, then closes the dialog, then tells the listener a connection
				// attempt has begun.
				connect( devicesTmp.get( which ) );
				dialog.cancel();
				if( receiveListener != null ) {
					receiveListener.onConnecting();
				}
			}
		} ).setPositiveButton( "Cancel", new DialogInterface.OnClickListener() {

			public void onClick( DialogInterface dialog, int which ) {
				dialog.cancel();
			}
		} ).show();
	}

	/**
	 * Connect by {@link BluetoothDevice}
	 * 
	 * @param device {@link BluetoothDevice}
	 */
	public synchronized void connect( BluetoothDevice device ) {
		// A null device only reports error 2, and the code goes on to the adapter check below.
		if( device == null ) {
			connectErrorInfo( "Can't find the com.evlalio.bluetooth device<null>.", 2 );
		}
		if( mBluetoothAdapter == null ) {
			connectErrorInfo( "The com.evlalio.bluetooth is unsurpported in your device.", 0 );
		} else {
			// Ignores the call while an earlier connection is in progress or up; synchronized so
			// that two callers cannot both pass this check.
			if( hasStarted ) {
				return;
			}
			startConnectionThread( device );
		}
	}

	/**
	 * Connect by address.
	 * 
	 * @param address device address.
	 */
	public void connect( String address ) {
		// getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
		// reported as reason 3.
		if( address == null ) {
			connectErrorInfo( "address is illegal<null>.", 3 );
		}
		if( mBluetoothAdapter != null ) {
			try {
				connect( mBluetoothAdapter.getRemoteDevice( address ) );
			} catch( IllegalArgumentException e ) {
				connectErrorInfo( "address is illegal<invalid>.", 3 );
			}
		} else {
			connectErrorInfo( "The com.evlalio.bluetooth is unsurpported in your device.", 0 );
		}
	}

	/**
	 * Start connect thread.
	 * 
	 * @param device {@link BluetoothDevice}
	 */
	private void startConnectionThread( BluetoothDevice device ) {
		// Tears down any receiver and connection thread first, so that at most one socket is held;
		// hasStarted is set only after the new thread starts.
		destroy();
		ConnectionThread thread = new ConnectionThread( device );
		thread.start();
		this.mConnectionThread = thread;
		hasStarted = true;
	}

	/**
	 * Closes the receiver before the connection thread, and clears hasStarted only when a
	 * connection thread existed.
	 */
	private void destroy() {
		if( mReceiverThread != null ) {
			mReceiverThread.close();
			mReceiverThread = null;
		}
		if( mConnectionThread != null ) {
			mConnectionThread.close();
			mConnectionThread = null;
			hasStarted = false;
		}
	}

	/**
	 * Posts the error to the handler thread; nothing is reported when no listener is set.
	 */
	private void connectErrorInfo(final String msg, final int reasion ) {
		mHandler.post( new Runnable() {

			public void run() {
				if( receiveListener != null ) {
					receiveListener.onConnectedError( reasion, msg );
				}
			}
		} );
	}

	/**
	 * Moves a reply from the receiver thread to the handler thread before onReceive reads or
	 * changes the dialog state.
	 */
	private void receive(final byte[] reviewDatas, final int type ) {
		mHandler.post( new Runnable() {

			public void run() {
				onReceive( reviewDatas, type );
			}
		} );
	}

	public void close() {
		destroy();
	}

	public int getCurrentType() {
		return currentType;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setOnReceiveListener( OnReceiveListener receiveListener ) {
		this.receiveListener = receiveListener;
	}

	/**
	 * Returns false when no receiver thread exists yet, for example before the socket connects or
	 * after a disconnect.
	 */
	public boolean write( byte[] data ) {
		if( mReceiverThread != null ) {
			return mReceiverThread.write( data );
		}
		return false;
	}

	private BluetoothSocket getBluetoothSocket(BluetoothDevice device) throws IOException{
        // Reads the API level from the string SDK field; level 10 and up gets an insecure RFCOMM
        // socket, older levels get the secure one.
        if( Integer.parseInt( android.os.Build.VERSION.SDK ) >= 10 ){       
            return device.createInsecureRfcommSocketToServiceRecord(MYUUID);
        }else{
            return device.createRfcommSocketToServiceRecord(MYUUID);
        }
    }

	/**
	 * Replaces any running receiver with one bound to the newly connected socket.
	 */
	private void managerBluetoothSocket(final BluetoothSocket socket) {
		if( socket == null ) {
			return;
		}
		if( mReceiverThread != null ) {
			mReceiverThread.close();
		}
		ReceiverThread thread = new ReceiverThread( socket );
		thread.start();
		mReceiverThread = thread;
	}

	/**
	 * Posts onConnected to the handler thread; it is called from ReceiverThread's polling timer.
	 */
	private void connected() {
		mHandler.post( new Runnable() {

			public void run() {
				if( receiveListener != null ) {
					receiveListener.onConnected();
				}
			}
		} );
	}

	/**
	 * Owns the socket's streams and runs a blocking read loop until a read fails.
	 */
	private class ReceiverThread extends Thread {

		private BluetoothSocket	mBluetoothSocket	= null;
		private InputStream		mInputStream		= null;
		private OutputStream	mOutputStream		= null;
		private Timer			mTimer				= null;

		public ReceiverThread(BluetoothSocket bluetoothSocket ) {
			try {
				this.mBluetoothSocket = bluetoothSocket;
				mInputStream = bluetoothSocket.getInputStream();
				mOutputStream = bluetoothSocket.getOutputStream();
				mTimer = new Timer();
				// Polls every 50 ms from time 0 until isAvailable turns true, then reports
				// onConnected once and stops the timer.
				mTimer.scheduleAtFixedRate( new TimerTask() {

					@Override
					public void run() {
						if( isAvailable ) {
							connected();
							mTimer.cancel();
						}
					}
				}, 0, 50 );
			} catch( Exception e ) {
				// Failing to get a stream leaves the stream fields null; the read loop then throws
				// on its first pass and takes the disconnect path.
				connectErrorInfo( "Can't get stream because of " + e.getMessage(), 1 );
			}
		}

		public void run() {
			// Each pass reads up to 1024 bytes; one read is treated as one reply, so a reply split
			// across reads reaches onReceive in pieces.
			while( true ) {
				isAvailable = true;
				try {
					byte[] buffer = new byte[1024];
					int nBytes = mInputStream.read( buffer );
					// At end of stream read returns -1, and this array size throws, which ends the
					// loop through the catch below.
					byte[] data = new byte[nBytes];
					System.arraycopy( buffer, 0, data, 0, nBytes );
					// One- or two-byte ACK or NAK replies are posted inside handleReplyMessage;
					// any other read is posted as data, type 0.
					if( handleReplyMessage( data, nBytes ) ) {
						continue;
					} else {
						currentType = operationType;
						receive( data, 0 );
					}
				} catch( Exception e ) {
					e.printStackTrace();
					mHandler.post( new Runnable() {

						public void run() {
							if( receiveListener != null ) {
								receiveListener.onDisconnected();
							}
						}
					} );
					isAvailable = false;
					currentType = 19;
					close();
					hasStarted = false;
					break;
				}
			}
		}

		/**
		 * Close errors are ignored so that all three references are still cleared to null.
		 */
		public void close() {
			try {
				if( mBluetoothSocket != null ) {
					mBluetoothSocket.close();
				}
				if( mInputStream != null ) {
					mInputStream.close();
				}
				if( mOutputStream != null ) {
					mOutputStream.close();
				}

			} catch( Exception e ) {}
			mBluetoothSocket = null;
			mInputStream = null;
			mOutputStream = null;
		}

		/**
		 * Returns true only when the bytes were written and flushed; a closed or missing stream
		 * gives false.
		 */
		public boolean write( byte[] data ) {
			try {
				if( mOutputStream != null ) {
					mOutputStream.write( data );
					mOutputStream.flush();
					return true;
				}
			} catch( Exception e ) {}
			return false;
		}

		// Short replies starting with ACK (0x06) or NAK (0x15) are acknowledgements.
		private boolean handleReplyMessage( byte[] data, int nBytes ) {
			// A three-byte or longer reply is data even when it starts with 6 or 21, so only short
			// replies count as acknowledgements.
			if( nBytes == 1 || nBytes == 2 ) {
				if( data[0] == 6 ) {
					currentType = operationType;
					receive( data, 6 );
					return true;
				} else if( data[0] == 21 ) {
					currentType = operationType;
					receive( data, 21 );
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Opens the RFCOMM socket off the calling thread; on success it passes the socket to
	 * managerBluetoothSocket.
	 */
	private class ConnectionThread extends Thread {

		private BluetoothDevice		mBluetoothDevice;

		private BluetoothSocket		mBluetoothSocket;

		public ConnectionThread(BluetoothDevice device ) {
			// The model check picks either createRfcommSocket on channel 1, called by reflection,
			// or getBluetoothSocket.
			try {
				String modelName = Build.MODEL;
				if( modelName != null ) {
					if( modelName.toUpperCase().contains( "" ) ) {
						mBluetoothSocket = (BluetoothSocket) device.getClass().getMethod( "createRfcommSocket", int.class ).invoke( device, 1 );
					} else {
						mBluetoothSocket = getBluetoothSocket(device);
					}
				} else {
					mBluetoothSocket = getBluetoothSocket(device);
				}
				mBluetoothDevice = device;
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				// Discovery is cancelled before connecting because an ongoing scan slows RFCOMM
				// connects on Android.
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothSocket.connect();
				managerBluetoothSocket( mBluetoothSocket );
			} catch( Exception e ) {
				// A failed connect frees the socket and clears hasStarted so that a later connect
				// call can retry.
				close();
				hasStarted = false;
				String name = (mBluetoothDevice!=null)?mBluetoothDevice.getName():"<NULL>";
				connectErrorInfo( "Failed to connect " + name + " because of " + e.getMessage(), 1 );
			}
		}

		public void close() {
			try {
				if( mBluetoothSocket != null ) {
					mBluetoothSocket.close();
				}
			} catch( Exception e ) {}
			mBluetoothSocket = null;
		}
	};

	/**
	 * Handles a reply from the reader: type 0 is data, 6 is ACK, 21 is NAK.
	 * @param data byte[]
	 * @param type int
	 */
	protected void onReceive(byte[] data, int type ) {
		// Only the codes 21, 6 and 0 are handled; for any other code only the type reset at the
		// end runs.
		switch( type ) {
			case 21:
				// Outside the restore-defaults chain, a NAK simply reports the failed type.
				if( currentType != 11 ) {
					if( receiveListener != null ) {
						receiveListener.onReceivedFailed( currentType );
					}
				} else {
					// Inside the chain, a NAK resends the command of the current step while
					// failedCount is under 3. For example, NAKs at counts 0, 1 and 2 each resend
					// and raise the count to 3, and the fourth NAK reports failure instead.
					switch( mCount ) {
						case 0:
							if( failedCount < 3 ) {
							setDefault( IDTechReader.CHANGE_TO_DEFAULT_CMD1 );
						}
						break;
						case 1:
							if( failedCount < 3 ) {
							setDefault( IDTechReader.CHANGE_TO_DEFAULT_CMD2 );
						}
						break;
						case 2:
							if( failedCount < 3 ) {
							setDefault( IDTechReader.CHANGE_TO_DEFAULT_CMD3 );
						}
						break;
						case 3:
							if( failedCount < 3 ) {
							setDefault( IDTechReader.CHANGE_TO_DEFAULT_CMD4 );
						}
						break;
					}
					if( failedCount >= 3 ) {
						if( receiveListener != null ) {
							receiveListener.onReceivedFailed( currentType );
						}
					}
					// Counts the NAKs of the current step; an ACK sets it back to 0.
					failedCount++;
				}
				break;
			case 6:
				// These are the types set by the setter and review methods; each ACK reports
				// success for that type.
				switch( currentType ) {
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 10:
						if( receiveListener != null ) {
							receiveListener.onReceivedSuccess( currentType );
						}
						break;
					case 11:
						// Each ACK in the chain sends the next command: CMD1's ACK sends CMD2, and
						// so on. The ACK for CMD4, at mCount 3, resets the step and reports
						// success once.
						switch( mCount ) {
							case 0:
								setDefault( IDTechReader.CHANGE_TO_DEFAULT_CMD2 );
								mCount++;
								break;
							case 1:
								setDefault( IDTechReader.CHANGE_TO_DEFAULT_CMD3 );
								mCount++;
								break;
							case 2:
								setDefault( IDTechReader.CHANGE_TO_DEFAULT_CMD4 );
								mCount++;
								break;
							case 3:
								mCount = 0;
								if( receiveListener != null ) {
									receiveListener.onReceivedSuccess( currentType );
								}
							break;
						}
						failedCount = 0;
						break;
					default:
						if( receiveListener != null ) {
							receiveListener.onReceivedSuccess( currentType );
						}
						break;
				}
				break;
			case 0:

				try {
					// Reset before parsing, so a reply that matches no case opens its dialog with
					// no row preselected.
					mCheckedItem = -1;
					// For review replies, byte 4 holds the current setting. ASCII '0' to '4' map
					// to rows 0 to 4, the same order as the cmds array of setDecodingMethodReview.
					if( currentType == 6 && isControl ) {
						switch( data[4] ) {
							case 48:
								mCheckedItem = 0;
								break;
							case 49:
								mCheckedItem = 1;
								break;
							case 50:
								mCheckedItem = 2;
								break;
							case 51:
								mCheckedItem = 3;
								break;
							case 52:
								mCheckedItem = 4;
								break;
						}
						setDecodingMethodReview();
					} else if( currentType == 10 && isControl ) {
						// '2' maps to row 0 and '1' to row 1, matching the cmds order {0x32, 0x31}
						// of setEncryptionReview.
						switch( data[4] ) {
							case 49:
								mCheckedItem = 1;
								break;
							case 50:
								mCheckedItem = 0;
								break;
						}
						setEncryptionReview();
					} else if( currentType == 8 && isControl ) {
						switch( data[4] ) {
							case 48:
								mCheckedItem = 0;
								break;
							case 49:
								mCheckedItem = 1;
								break;
						}
						setKeyManagementTypeReview();
					} else if( currentType == 7 && isControl ) {
						// Byte 13 selects row 0 and byte 0 row 1, matching the cmds {0x0D, 0x00};
						// any other value selects row 2, the custom-character entry.
						switch( data[4] ) {
							case 0:
								mCheckedItem = 1;
								break;
							case 13:
								mCheckedItem = 0;
								break;
							default:
								mCheckedItem = 2;
						}
						setTerminatorReview();
					} else if( currentType == 2 && isControl ) {
						// ASCII '0' to '9' map to rows 0 to 9, in the order of the ten items of
						// setMagneticTrackReview.
						switch( data[4] ) {
							case 48:
								mCheckedItem = 0;
								break;
							case 49:
								mCheckedItem = 1;
								break;
							case 50:
								mCheckedItem = 2;
								break;
							case 51:
								mCheckedItem = 3;
								break;
							case 52:
								mCheckedItem = 4;
								break;
							case 53:
								mCheckedItem = 5;
								break;
							case 54:
								mCheckedItem = 6;
								break;
							case 55:
								mCheckedItem = 7;
								break;
							case 56:
								mCheckedItem = 8;
								break;
							case 57:
								mCheckedItem = 9;
								break;
						}
						setMagneticTrackReview();
					} else if( currentType == 3 && isControl ) {
						// Same rule as the terminator: 13 selects row 0, 0 selects row 1, and
						// anything else selects row 2.
						switch( data[4] ) {
							case 0:
								mCheckedItem = 1;
								break;
							case 13:
								mCheckedItem = 0;
								break;
							default:
								mCheckedItem = 2;
						}
						setMagneticTrackSeparatorReview();
					}
				} catch( Exception e ) {}
				if( receiveListener != null ) {
					receiveListener.onReceivedData( currentType, data );
				}
				break;
		}

		// Returns later, unrequested replies to type 19; the restore-defaults chain keeps type 11
		// so that its next ACK or NAK still routes to the chain.
		if( currentType != 11 ) {
			setDefaultType();
		}
	}

	public final void inputMethod(final int type ) {
		final Context context = mContext;
		final EditText ev = new EditText( context );
		// Postamble and preamble allow 15 characters, prefix and suffix 6, and separator and
		// terminator 1. These limits match the truncation in the methods that send them.
		if( type >= INPUT_METHOD_POSTAMBLE && type <= INPUT_METHOD_SUFFIX ) {
			int count;
			if( type == INPUT_METHOD_POSTAMBLE || type == INPUT_METHOD_PREAMBLE ) {
				count = 15;
			} else {
				count = 6;
			}
			ev.setFilters( new InputFilter[]
			{
				new InputFilter.LengthFilter( count )
			} );
			Toast.makeText( context, "Can only input " + count + " characters.", Toast.LENGTH_SHORT ).show();
		} else {
			ev.setFilters( new InputFilter[]
			{
				new InputFilter.LengthFilter( 1 )
			} );
			Toast.makeText( context, "Can only input 1 character.", Toast.LENGTH_SHORT ).show();
		}
		ev.addTextChangedListener( new TextWatcher() {

			// Holds the text from before each edit, so that an edit adding a restricted character
			// can be rolled back.
			String	beforeInput	= ev.getText().toString();

			public void onTextChanged(CharSequence s, int start, int before, int count ) {
				if( IDTechUtils.hasRestrictedCharacter( s.toString() ) ) {
					ev.setText( beforeInput );
					Toast.makeText( context, "Can't input \"% E ? ; +\" characters", Toast.LENGTH_SHORT ).show();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after ) {
				beforeInput = s.toString();
			}

			public void afterTextChanged(Editable s ) {}
		} );
		new AlertDialog.Builder( context ).setTitle( "Input" ).setView( ev ).setPositiveButton( "", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which ) {
				String content = ev.getText().toString();
				// Empty input sends nothing.
				if( content != null && !"".equals( content ) ) {
					switch( type ) {
						case 0:
							postamble( content );
							break;
						case 1:
							preamble( content );
							break;
						case 2: {
							// Track codes 0x34 to 0x36 are the values trackPrefix accepts; the
							// suffix codes 0x37 to 0x39 are the ones trackSuffix accepts.
							int[] cmds = new int[]
							{
								0x34, 0x35, 0x36
							};
							chooseTrackMethod( context, content, cmds, INPUT_METHOD_PREFIX );
						}
						break;
						case 3: {
							int[] cmds = new int[]
							{
								0x37, 0x38, 0x39
							};
							chooseTrackMethod( context, content, cmds, INPUT_METHOD_SUFFIX );
						}
						break;
						case 4: {
							// Only the first character is sent; the length filter already limits
							// the input to one character.
							setMagneticTrackSeparator( content.charAt( 0 ) );
						}
						break;
						case 5: {
							terminator( content.charAt( 0 ) );
						}
						break;
					}
					dialog.cancel();
				}
			}
		} ).setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which ) {
				dialog.cancel();
			}
		} ).show();
	}

	/**
	 * trackNumbers is indexed by the chosen row, so it must hold exactly three codes, in track
	 * order.
	 */
	private void chooseTrackMethod(final Context context, final String fix, final int[] trackNumbers, final int type ) {
		String[] tracks = new String[]
		{
			"Track1", "Track2", "Track3"
		};
		new AlertDialog.Builder( context ).setTitle( "Choose Track" ).setSingleChoiceItems( tracks, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which ) {
				if( type == INPUT_METHOD_PREFIX ) {
					trackPrefix( trackNumbers[which], fix );
				} else if( type == INPUT_METHOD_SUFFIX ) {
					trackSuffix( trackNumbers[which], fix );
				}
				dialog.cancel();
			}
		} ).setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which ) {
				dialog.cancel();
			}
		} ).show();
	}

	/**
	 * type selects the setter that receives cmds[which]; for the separator and terminator, row 2
	 * opens a one-character input instead of sending a fixed value.
	 */
	private void settings(final Context context, final String[] items, final int[] cmds, final int type ) {
		// mCheckedItem, set by the review reply or the no-argument review methods, preselects the
		// row.
		AlertDialog dialog = new AlertDialog.Builder( context ).setTitle( "Your Choice" ).setSingleChoiceItems( items, mCheckedItem, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which ) {
				switch( type ) {
					case 6:
						setDecodingMethod( cmds[which] );
						break;
					case 8:
						setKeyManagementType( cmds[which] );
						break;
					case 2:
						setMagneticTrack( cmds[which] );
						break;
					case 3:
						if( which == 2 ) {
							inputMethod( INPUT_METHOD_SEPARATOR );
						} else {
							setMagneticTrackSeparator( (char) cmds[which] );
						}
						break;
					case 7:
						if( which == 2 ) {
							inputMethod( INPUT_METHOD_TERMINATOR );
						} else {
							terminator( cmds[which] );
						}
						break;
					case 10:
						setEncryption( cmds[which] );
						break;
					// Type 1 and type 0 send the review command of the chosen track for prefix or
					// suffix, rather than a setting.
					case 1:
						switch( which ) {
							case 0:
								setTrackPrefixReview( IDTechReader.PREFIX_TRACK1_REVIEW_CMD );
								break;
							case 1:
								setTrackPrefixReview( IDTechReader.PREFIX_TRACK2_REVIEW_CMD );
								break;
							case 2:
								setTrackPrefixReview( IDTechReader.PREFIX_TRACK3_REVIEW_CMD );
								break;
						}
						break;
					case 0:
						switch( which ) {
							case 0:
								setTrackSuffixReview( IDTechReader.SUFFIX_TRACK1_REVIEW_CMD );
								break;
							case 1:
								setTrackSuffixReview( IDTechReader.SUFFIX_TRACK2_REVIEW_CMD );
								break;
							case 2:
								setTrackSuffixReview( IDTechReader.SUFFIX_TRACK3_REVIEW_CMD );
								break;
						}
						break;
				}
				dialog.cancel();
			}
		} ).setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which ) {
				dialog.cancel();
			}
		} ).create();
		dialog.show();
	}

	/**
	 * Builds the choices for the decoding-method dialog; position i of items is sent as cmds[i].
	 */
	protected void setDecodingMethodReview() {
		int[] cmds = new int[]
		{
			0x30, 0x31, 0x32, 0x33, 0x34
		};
		String[] items = new String[]
		{
				"Raw Data Decoding in Both Directions, send out in ID TECH mode",
				"Decoding in Both Directions",
				"Moving stripe along head in direction of encoding",
				"Moving stripe along head against direction of encoding",
				"Raw Data Decoding in Both Directions, send out in other mode"
		};
		settings( mContext, items, cmds, 6 );
	}

	protected void setEncryptionReview() {
		int[] cmds = new int[]
		{
			0x32, 0x31
		};
		String[] items = new String[]
		{
				"Enable AES Encryption", "Enable TDES Encryption"
		};
		settings( mContext, items, cmds, 10 );
	}

	protected void setKeyManagementTypeReview() {
		int[] cmds = new int[]
		{
			0x30, 0x31
		};
		String[] items = new String[]
		{
				"Fix Key", ""
		};
		settings( mContext, items, cmds, 8 );
	}

	protected void setMagneticTrackReview() {
		int[] cmds = new int[]
		{
				0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39
		};
		String[] items = new String[]
		{
				"Any Track", "Require Track 1 Only", "Require Track 2 Only", "Require Track 1 and Track 2", "Require Track 3 Only", "Require Track 1 and Track 3", "Require Track 2 and Track 3",
				"Require All Tracks", "Any Track 1 and 2", "Any Track 2 and 3"
		};
		settings( mContext, items, cmds, 2 );
	}

	protected void setMagneticTrackSeparatorReview() {
		int[] cmds = new int[]
		{
				0x0D, 0x00, 0x01
		};
		String[] items = new String[]
		{
				"", "NONE(00h)", "Others"
		};
		settings( mContext, items, cmds, 3 );
	}

	protected void setTerminatorReview() {
		int[] cmds = new int[]
		{
				0x0D, 0x00, 0x01
		};
		String[] items = new String[]
		{
				"", "NONE(00h)", "Others"
		};
		settings( mContext, items, cmds, 7 );
	}

	/**
	 * Clears mCheckedItem first so that no track is preselected, since no reply has set it.
	 */
	public void setTrackPrefixReview() {
		mCheckedItem = -1;
		int[] cmds = new int[]{ 0, 1, 2 };
		String[] items = new String[]{ "Track1", "Track2", "Track3" };
		settings( mContext, items, cmds, 1 );
	}

	public void setTrackSuffixReview() {
		mCheckedItem = -1;
		int[] cmds = new int[]{ 0, 1, 2 };
		String[] items = new String[]{ "Track1", "Track2", "Track3" };
		settings( mContext, items, cmds, 0 );
	}

	/**
	 * Post amble.
	 * 
	 * @param post_amble
	 */
	public void postamble( String post_amble ) {
		try {
			// Sends the text as a length-prefixed frame with an empty command header; a null
			// string makes getBytes fail, and the catch swallows it so nothing is sent.
			if( post_amble != null && post_amble.length() > 15 ) {
				post_amble = post_amble.substring( 0, 15 );
			}
			operationType = 12;
			write( getBytes( post_amble, new byte[]{} ) );
		} catch( Exception e ) {}
	}

	/**
	 * Frame layout: cmd, then data, then 0x03, then one check byte. The check byte XORs
	 * IDTechUtils.xor of cmd and of data with 0x03. For example, cmd {0x02,'S',0x34} and "AB" give
	 * 3 + 4 + 2 = 9 bytes, with 0x03 at index 7.
	 */
	private byte[] getBytes( String alphas, byte[] cmd ) {
		byte[] data = getBytes( alphas );
		int cmd_len = cmd.length;
		int data_len = data.length;
		int len = cmd_len + data_len + 2;
		byte lead_cmd[] = new byte[len];
		lead_cmd[len -2] = 0x03;
		System.arraycopy( cmd, 0, lead_cmd, 0, cmd_len );
		System.arraycopy( data, 0, lead_cmd, cmd_len, data_len );
		int xor = 0;
		xor = IDTechUtils.xor( cmd );
		xor ^= IDTechUtils.xor( data );
		xor ^= 03;
		lead_cmd[len -1] = (byte) xor;
		return lead_cmd;
	}

	/**
	 * Prefixes the string's bytes with two length bytes: the byte count plus 1, then the character
	 * count. For "AB" this gives {3, 2, 'A', 'B'}; a null string returns null.
	 */
	private byte[] getBytes( String alphas ) {
		byte[] cmd = null;
		if( alphas != null ) {
			// Uses the platform default charset, so a non-ASCII character can make the byte count
			// differ from the character count.
			byte[] values = alphas.getBytes();
			byte alpha_len = (byte) alphas.length();
			byte data_len = (byte) (values.length + 1);
			cmd = new byte[values.length + 2];
			cmd[0] = data_len;
			cmd[1] = alpha_len;
			System.arraycopy( values, 0, cmd, 2, values.length );
		}
		return cmd;
	}

	public void preamble( String pre_amble ) {
		try {
			if( pre_amble != null && pre_amble.length() > 15 ) {
				pre_amble = pre_amble.substring( 0, 15 );
			}
			operationType = 12;
			write( getBytes( pre_amble, new byte[]{} ) );
		} catch( Exception e ) {}
	}

	/**
	 * Each review call only sets the type that the next reply is filed under, then writes an empty
	 * array.
	 */
	public void review() {
		operationType = 14;
		write( new byte[]{} );
	}

	public void reviewFirmwareVersion() {
		operationType = 15;
		write( new byte[]{} );
	}

	public void reviewKSN() {
		operationType = 16;
		write( new byte[]{} );
	}

	public void reviewSecurityLevel() {
		operationType = 17;
		write( new byte[]{} );
	}

	public void reviewSerialNumber() {
		operationType = 18;
		write( new byte[]{} );
	}

	public void setDecodingMethod( int cmd ) {
		// Seven-byte frame: STX 0x02, 'S', the setting code, length 1, the value, ETX 0x03, and a
		// check byte. The check byte is computed while index 6 still holds zero.
		byte[] values = new byte[7];
		values[0] = 0x02;
		values[1] = (byte) 'S';
		values[2] = 0x1D;
		values[3] = 0x01;
		values[5] = 0x03;
		// Values other than 0x30 to 0x34 send nothing and leave operationType unchanged.
		switch( cmd ) {
			case 0x30:
			case 0x31:
			case 0x32:
			case 0x33:
			case 0x34:
				values[4] = (byte) cmd;
				values[6] = IDTechUtils.xor( values );

				operationType = 6;
				write( values );
				break;
		}
	}

	/**
	 * Starts the four-step restore chain with CMD1; onReceive then sends each following command on
	 * ACK.
	 */
	public void setDefault() {
		setDefault( CHANGE_TO_DEFAULT_CMD1 );
		mCount = 0;
		failedCount = 0;
	}

	public void setEncryption( int cmd ) {
		byte[] values = new byte[7];
		values[0] = 0x02;
		values[1] = (byte) 'S';
		values[2] = 0x4C;
		values[3] = 0x01;
		values[5] = 0x03;

		// Only 0x30 to 0x32 are sent, although the encryption dialog offers 0x31 and 0x32 only.
		switch( cmd ) {
			case 0x30:
			case 0x31:
			case 0x32:
				values[4] = (byte) cmd;
				values[6] = IDTechUtils.xor( values );
				operationType = 10;
				write( values );
				break;
		}
	}

	public void setKeyManagementType( int cmd ) {
		byte[] values = new byte[7];
		values[0] = 0x02;
		values[1] = (byte) 'S';
		values[2] = 0x58;
		values[3] = 0x01;
		values[5] = 0x03;
		switch( cmd ) {
			case 0x30:
			case 0x31:
				values[4] = (byte) cmd;
				values[6] = IDTechUtils.xor( values );
				operationType = 8;
				write( values );
				break;
		}
	}

	public void setMagneticTrack( int cmd ) {
		byte[] values = new byte[7];
		values[0] = 0x02;
		values[1] = (byte) 'S';
		values[2] = 0x13;
		values[3] = 0x01;
		values[5] = 0x03;
		switch( cmd ) {
			case 0x30:
			case 0x31:
			case 0x32:
			case 0x33:
			case 0x34:
			case 0x35:
			case 0x36:
			case 0x37:
			case 0x38:
			case 0x39:
				values[4] = (byte) cmd;
				values[6] = IDTechUtils.xor( values );
				operationType = 2;
				write( values );
				break;
		}
	}

	public void setMagneticTrackSeparator( char cmd ) {
		// Accepts only 7-bit characters; other characters send nothing.
		if( cmd >= 0x00 && cmd <= 0x7F ) {
			byte[] values = new byte[7];
			values[0] = 0x02;
			values[1] = (byte) 'S';
			values[2] = 0x17;
			values[3] = 0x01;
			values[4] = (byte) cmd;
			values[5] = 0x03;
			operationType = 3;
			values[6] = IDTechUtils.xor( values );
			write( values );
		}
	}

	public void setMSRReading( int cmd ) {
		byte[] values = new byte[7];
		values[0] = 0x02;
		values[1] = (byte) 'S';
		values[2] = 0x1A;
		values[3] = 0x01;
		values[5] = 0x03;
		// Values other than 0x30 and 0x31 are still sent, but operationType keeps its earlier
		// value.
		switch( cmd ) {
			case 0x30:
				operationType = 4;
				break;
			case 0x31:
				operationType = 5;
				break;
		}
		values[4] = (byte) cmd;
		values[6] = IDTechUtils.xor( values );
		write( values );
	}

	public void setSentinelOnTrack2( int cmd ) {
		byte[] values = new byte[7];
		values[0] = 0x02;
		values[1] = (byte) 'S';
		values[2] = 0x19;
		values[3] = 0x01;
		values[5] = 0x03;
		switch( cmd ) {
			case 0x30:
			case 0x31:
			case 0x32:
			case 0x33:
			case 0x34:
			case 0x35:
			case 0x36:
			case 0x37:
			case 0x38:
			case 0x39:
			case 0x3A:
			case 0x3B:
			case 0x3C:
			case 0x3D:
			case 0x3E:
			case 0x3F:
				values[4] = (byte) cmd;
				values[6] = IDTechUtils.xor( values );
				operationType = 9;
				write( values );
				break;
		}
	}

	/**
	 * Has no range check; cmd is cast to a byte, so only its low 8 bits are sent.
	 */
	public void terminator( int cmd ) {
		byte[] values = new byte[7];
		values[0] = 0x02;
		values[1] = (byte) 'S';
		values[2] = 0x21;
		values[3] = 0x01;
		values[4] = (byte) cmd;
		values[5] = 0x03;
		operationType = 7;
		values[6] = IDTechUtils.xor( values );
		write( values );
	}

	public void trackPrefix( int trackNo, String alphas ) {
		// Truncates to 6 characters. A null string reaches getBytes, which returns null, so frame
		// building throws and no catch surrounds it here.
		if( alphas != null && alphas.length() > 6 ) {
			alphas = alphas.substring( 0, 6 );
		}
		byte[] values = new byte[3];
		values[0] = 0x02;
		values[1] = 'S';
		// Only the track codes 0x34 to 0x36 are sent; any other code sends nothing.
		switch( trackNo ) {
			case 0x34:
			case 0x35:
			case 0x36:
				values[2] = (byte) trackNo;
				operationType = 1;
				write( getBytes( alphas, values ) );
				break;
		}
	}

	public void trackSuffix( int trackNo, String alphas ) {
		if( alphas != null && alphas.length() > 6 ) {
			alphas = alphas.substring( 0, 6 );
		}
		byte[] values = new byte[3];
		values[0] = 0x02;
		values[1] = 'S';
		// Only the track codes 0x37 to 0x39 are sent.
		switch( trackNo ) {
			case 0x37:
			case 0x38:
			case 0x39:
				values[2] = (byte) trackNo;
				operationType = 0;
				write( getBytes( alphas, values ) );
				break;
		}
	}

	/**
	 * Restored setting default values.
	 * 
	 * @param cmds default settings.
	 */
	protected void setDefault(byte[] cmds ) {
		// Type 11 keeps onReceive in the restore chain until CMD4 is acknowledged or a step fails.
		operationType = 11;
		write( cmds );
	}

	/**
	 * The isControl flag stays set after this call, so later data replies follow it too.
	 */
	public void setDecodingMethodReview(byte[] cmds,boolean isControl ) {
		this.isControl = isControl;
		operationType = 6;
		write( cmds );
	}

	public void setEncryptionReview(byte[] cmds,boolean isControl ) {
		this.isControl = isControl;
		operationType = 10;
		write( cmds );
	}

	public void setKeyManagementTypeReview(byte[] cmds,boolean isControl ) {
		this.isControl = isControl;
		operationType = 8;
		write( cmds );
	}

	public void setMagneticTrackReview(byte[] cmds,boolean isControl ) {
		this.isControl = isControl;
		operationType = 2;
		write( cmds );
	}

	public void setMagneticTrackSeparatorReview(byte[] cmds,boolean isControl ) {
		this.isControl = isControl;
		operationType = 3;
		write( cmds );
	}

	public void setTerminatorReview(byte[] cmds,boolean isControl ) {
		this.isControl = isControl;
		operationType = 7;
		write( cmds );
	}

	/**
	 * Leaves isControl unchanged, unlike the review methods above.
	 */
	public void setTrackPrefixReview(byte[] cmds ) {
		operationType = 1;
		write( cmds );
	}

	public void setTrackSuffixReview(byte[] cmds ) {
		operationType = 0;
		write( cmds );
	}

	/**
	 * Makes later replies be reported as type 19 until another command sets a new type.
	 */
	public void setDefaultType() {
		operationType = 19;
	}

	public String reviewSDKVersion() {
		return "idtech-bluetooth-v1.61";
	}

}
