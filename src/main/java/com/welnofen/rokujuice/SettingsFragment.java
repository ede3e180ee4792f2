/*
 * Builds the Home view, whose buttons start the device picker or ask the activity to start or stop
 * the media service. Once the activity exists, it reads the settings if no shared info has come
 * in, shows the device line and sends any pending share once. A share's MIME type picks a playlist
 * file and type. The item's path is written as a one-track playlist to external storage, and the
 * device is asked to fetch it from the phone's server. Results arrive as messages to handler,
 * which also receives the scanner's findings.
 */
package com.welnofen.rokujuice;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * The Home tab: the selected device and the phone's address, the device list, the media service,
 * and a share from another app, which is sent to the device as a one-track playlist.
 */
public class SettingsFragment extends JuiceFragment {

	/**
	 * Set by pendingShare, then read and cleared in onActivityCreated.
	 */
	private Intent shareIntent;
	private TextView tvDevice;
	private TextView tvPhoneIP;

	/**
	 * Called before the fragment is attached; the share is sent once it is.
	 */
	public void pendingShare(Intent intent) {
		shareIntent = intent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings, container, false);
		tvDevice = (TextView) v.findViewById(R.id.tvDevice);
		tvPhoneIP = (TextView) v.findViewById(R.id.tvPhoneIP);
		v.findViewById(R.id.btPickDevice).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				// MainTabsPager takes the result: a selected device or a request to scan.
				getActivity().startActivityForResult(new Intent(getActivity(), DeviceList.class), SettingsValues.MENU_ITEM_PICK_DEVICE);
			}
		});
		v.findViewById(R.id.btStartService).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				sendActivityMessage(FragmentNotification.FRAG_ACTION_SERVICE_START);
			}
		});
		v.findViewById(R.id.btStopService).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				sendActivityMessage(FragmentNotification.FRAG_ACTION_SERVICE_STOP);
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The settings are read only when no shared info has arrived through shareInfo yet.
		if (fragshare == null) {
			PrefsRead();
		}
		showDevice();
		if (shareIntent != null && Intent.ACTION_SEND.equals(shareIntent.getAction())) {
			sendShare(shareIntent);
		}
		// Cleared after use, so a later pass through onActivityCreated on this instance does not
		// send the same share again.
		shareIntent = null;
	}

	@Override
	public void shareInfo(FragShare sharedInfo, int iItem) {
		super.shareInfo(sharedInfo, iItem);
		showDevice();
	}

	private void showDevice() {
		// Either may still be missing: the view before onCreateView, and the shared info before
		// settings are read or shared.
		if (tvDevice == null || fragshare == null) return;
		if (fragshare.prefRokuIPAddress == null || fragshare.prefRokuIPAddress.length() < 1) {
			tvDevice.setText("No device selected");
		} else {
			// A device named Den with address A and port 8060 shows as 'Den (A:8060)'.
			tvDevice.setText(fragshare.prefRokuName + " (" + fragshare.prefRokuIPAddress + ":" + fragshare.prefRokuPort + ")");
		}
		tvPhoneIP.setText("Phone: " + fragshare.phoneIPAddrStr);
	}

	/**
	 * Writes the shared image, video or song as a one-track playlist and sends it to the device;
	 * other types are ignored.
	 */
	private void sendShare(Intent intent) {
		// A share with no type becomes the empty string and ends in the ignored branch.
		// 'image/jpeg' picks slideshow.xml as an image playlist, and 'audio/mpeg' picks
		// playlist.xml as audio.
		String sType = intent.getType() == null ? "" : intent.getType();
		String sFile, sListType;
		if (sType.startsWith("image/")) {
			sFile = "slideshow.xml";
			sListType = SettingsValues.PLAYLIST_TYPE_IMAGE;
		} else if (sType.startsWith("video/")) {
			sFile = "videolist.xml";
			sListType = SettingsValues.PLAYLIST_TYPE_VIDEO;
		} else if (sType.startsWith("audio/")) {
			sFile = "playlist.xml";
			sListType = SettingsValues.PLAYLIST_TYPE_AUDIO;
		} else {
			return;
		}
		String sPath = getPath((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		if (sPath == null) return;
		// The phone's address is checked before it goes into the track's URL and into the send
		// below.
		checkPhoneIPAddress();
		FileUtil futil = new FileUtil();
		if (futil.CreateXMLPlaylist("/RokuRemote", sFile)) {
			futil.WriteXMLTrack(sPath, "-", "-", new File(sPath).getName(), sPath,
					fragshare.phoneIPAddrStr, DeviceManager.DEVICE_PORT_JUICE_CLIENT, 0, false);
			futil.CloseXMLPlaylist();
			// Gives the device the playlist's full path on external storage and the phone's
			// address and server port to fetch it from. The answer arrives as a message to
			// handler.
			rokuHTTP.SendInput(fragshare.phoneIPAddrStr, String.valueOf(DeviceManager.DEVICE_PORT_JUICE_CLIENT),
					Environment.getExternalStorageDirectory().getAbsolutePath() + "/RokuRemote/" + sFile,
					"Share", "-", "-", sListType, handler);
		} else {
			sendActivityMessage(FragmentNotification.FRAG_ACTION_SHARE_COMPLETE, "Could not write to SD Card.  Is it full?");
		}
	}

	private String getPath(Uri uri) {
		if (uri == null) return null;
		// A file URI already holds the path. Any other URI is queried for its DATA column, and the
		// first row's value is returned, or null.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		String sPath = null;
		Cursor c = getActivity().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) sPath = c.getString(0);
			c.close();
		}
		return sPath;
	}

	/**
	 * Sweeps the phone's own subnet for hosts and shows what answered.
	 */
	public void scan() {
		// DoScan runs on its own thread, and its result is posted back as SCANNER_FOUND, where the
		// progress indicator is turned off.
		final Scanners scanner = new Scanners();
		scanner.myIPAddress = fragshare.phoneIPAddrStr;
		progressOn();
		new Thread() {
			public void run() {
				handler.obtainMessage(SettingsValues.SCANNER_FOUND, scanner.DoScan()).sendToTarget();
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RokuHTTP.HTTP_STATUS_OK_SEND_INPUT) {
				sendActivityMessage(FragmentNotification.FRAG_ACTION_SHARE_COMPLETE, "Sent to Roku");
			} else if (msg.what == RokuHTTP.HTTP_STATUS_ERROR_SEND_INPUT) {
				sendActivityMessage(FragmentNotification.FRAG_ACTION_SHARE_COMPLETE, "Problem sending to Roku: " + msg.obj);
			} else if (msg.what == SettingsValues.SCANNER_FOUND && getActivity() != null) {
				progressOff();
				new AlertDialog.Builder(getActivity()).setTitle("Scan").setMessage(msg.obj.toString())
						.setPositiveButton("OK", null).show();
			}
		}
	};
}
