/*
 * Plays a list of audio items passed in the launching Intent, showing a cover image and play,
 * stop, next and previous buttons whose taps are forwarded through a bound BackGroundMusicAIDL
 * service that does the actual playback. The activity also carries its own streaming path: MP3
 * through a local StreamProxy feeding a MediaPlayer, and AAC through a download thread that fills
 * two alternating download files, copies each into a buffer file and hands them to two
 * MediaPlayerCustom players used in turn. Codes from the proxy, the players and the download
 * thread arrive as Handler messages and run on the main thread. The download thread and the UI
 * thread share aacAction (volatile), currentDownload and the two output streams, the latter
 * guarded by the activity's own monitor.
 */
package com.peldelin.u71403p135068.embedded.MediaPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.peldelin.u71403p135068.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * 
 * Audio player custom, implements localhost proxy to stream audio.
 *
 */
public class AudioPlayer extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {
	/**
	 * Threshold in thousands of bytes for each buffer handoff, compared against totalBytesRead /
	 * 1000: with 16384-byte reads, 7 reads give 114 (below 120) and 8 reads give 131, so a chunk
	 * is about 131 KB.
	 */
	private final int INTIAL_KB_BUFFER = 60 * 2;
	/**
	 * Handler codes for controls and errors; of these, only SHOW_CONTROLS and INVALID_URL have
	 * their own case, and the rest reach the default branch.
	 */
	private final int SHOW_CONTROLS = 1001;
	private final int UPDATE_CONTROLS_STATE = 1002;
	private final int CHECK_CONTROLS_STATE = 1003;
	private final int AUDIO_PLAYER_ERROR = 1004;
	private final int PLAY_AUDIO = 1005;
	private final int INVALID_URL = 1006;

	private final int SOURCE_CACHE = 1;
	private final int SOURCE_URL = 2;

	private final int PLAYER_STATE_PAUSE = 0;
	private final int PLAYER_STATE_PLAY = 1;

	// AAC download state: 8 = initial buffering, 9 = playing, 10 = stopped
	private volatile int aacAction = 10;

	/**
	 * Which download file (1 or 2) the download thread currently appends to; changed by both
	 * threads, always while holding the activity's monitor.
	 */
	private int currentDownload = 1;

	/**
	 * Empty until checkStreamType picks "aac" or "mp3"; while empty, stopMusic does nothing and
	 * onPrepared does not start playback.
	 */
	private String streamType = "";

	private ImageView btnPlay = null;
	private ImageView btnStop = null;
	private ImageView btnNext = null;
	private ImageView btnPrev = null;
	private ImageView coverImage = null;

	/**
	 * Player for the MP3 path; init replaces it with a fresh instance reading from the local
	 * proxy.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * The two AAC players alternate: one plays its buffer file while the other is loaded with the
	 * next one, and currentPlayer names the one playing.
	 */
	private MediaPlayerCustom player1 = null;
	private MediaPlayerCustom player2 = null;
	private StreamProxy proxy = null;
	private ProgressDialog progressDialog = null;
	private TelephonyManager telephonyManager = null;

	/**
	 * Stays null until onServiceConnected runs; the button handlers catch NullPointerException, so
	 * taps made before binding finishes do nothing.
	 */
	private BackGroundMusicAIDL serviceInterface = null;

	private int sourceType = SOURCE_CACHE;
	// 6 = playing, 7 = stopped, 18 = paused
	private int playerState = 7;
	private int audioCurrentPosition = 0;
	/**
	 * Index into items of the current track; next and previous keep it within 0 to items.size() -
	 * 1.
	 */
	private int position = 0;
	private ArrayList<MediaItem> items = null;
	private String cachePath = "";
	/**
	 * Counts stopAac calls made while the network is down, so the "broken" toast shows once and
	 * retries stop at 10; initAac resets it.
	 */
	private int aacCounter = 0;
	private int currentPlayer = 1;
	/**
	 * Bytes downloaded since the last buffer handoff; written only by the download thread and
	 * reset to 0 at each handoff.
	 */
	private long totalBytesRead = 0;

	/**
	 * Created on the main thread, so every case below runs there, even when the message comes from
	 * the download thread or from objects given this handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(AudioPlayer.this, "Cannot initialize Media plugin.", Toast.LENGTH_LONG).show();
				// Finishing is deferred by 5000 ms so the long toast can be seen before the
				// activity closes.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 5000);
				break;
			case 1:
				Toast.makeText(AudioPlayer.this, "To retrieve data, you must have an Internet connection.",
						Toast.LENGTH_LONG).show();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 5000);
				break;
			case 2:
				closeActivity();
				break;
			case 4:
				checkStreamType();
				break;
			case 5:
				startService(new Intent(AudioPlayer.this, BackGroundMusicService.class));
				break;
			// Starts whichever stream type was detected and records the playing state (6).
			case 6: {
				if (streamType.equalsIgnoreCase("mp3"))
					playMp3();
				if (streamType.equalsIgnoreCase("aac"))
					playAac();

				playerState = 6;
				break;
			}
			case 8:
				initAac();
				break;
			case 9:
				playAac();
				break;
			case 10:
				stopAac();
				break;
			case 15:
				changeBuffer();
				break;
			// Setting aacAction to 10 first makes stopAac skip its connectivity retry and release
			// both players before initAac starts a fresh download.
			case 16:
				aacAction = 10;
				stopAac();
				initAac();
				break;
			// Sent by the download thread when the stream fails; it shows the error and shuts down
			// the proxy and the MP3 player.
			case 17:
				Toast.makeText(AudioPlayer.this, "Cannot open Media Stream.", Toast.LENGTH_LONG).show();
				if (proxy != null) {
					proxy.stop();
					proxy = null;
				}
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				break;
			case SHOW_CONTROLS:
				showControls();
				break;
			case INVALID_URL:
				Toast.makeText(AudioPlayer.this, "Invalid URL for this audio item", Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service receives the cache directory as soon as it is bound, before any play
			// request can reach it.
			serviceInterface = BackGroundMusicAIDL.Stub.asInterface(service);
			try {
				serviceInterface.setCachePath(cachePath);
			} catch (RemoteException e) {
				Log.w("AudioPlayer", e.getMessage());
			}
			Toast.makeText(AudioPlayer.this, "Press play button.", Toast.LENGTH_LONG).show();
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceInterface = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_audioplayer);

		Intent currentIntent = getIntent();
		Bundle store = currentIntent.getExtras();
		position = store.getInt("pos");

		if (position >= 0) {
			items = (ArrayList<MediaItem>) store.getSerializable("items");
		} else {
			return;
		}
		if (items == null || items.isEmpty()) {
			return;
		}

		cachePath = store.getString("cachePath");
		if (cachePath == null) {
			cachePath = "";
		}

		audioCurrentPosition = 0;

		AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		if (audioManager.isMusicActive())
		{
			Log.w("", "");
		}

		coverImage = (ImageView) findViewById(R.id.audioPlayer_cover);
		// Returning false leaves the touch unconsumed, so the image still handles it normally.
		coverImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				handler.sendEmptyMessage(SHOW_CONTROLS);
				handler.sendEmptyMessage(UPDATE_CONTROLS_STATE);
				handler.sendEmptyMessageDelayed(CHECK_CONTROLS_STATE, 300);
				return false;
			}
		});

		seekBar = (SeekBar) findViewById(R.id.seekBar_audio);
		// Consuming every touch keeps the user from dragging the bar, which also stays invisible.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		seekBar.setVisibility(View.INVISIBLE);

		btnPlay = (ImageView) findViewById(R.id.btnPlay_audio);
		btnPlay.setImageResource(R.drawable.icon_play);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// Decides by the service's own status: when it is playing (6), a stopped local
					// state reloads and restarts the current item, and a playing local state
					// pauses it; when paused (18) it resumes, and when stopped (7) it loads the
					// item and plays.
					if (serviceInterface.getStatus() == 6) {
						if (playerState == 7) {
							serviceInterface.stop();
							btnPlay.setImageResource(R.drawable.icon_pause);
							serviceInterface.setItem(items.get(position).getTitle(), items.get(position).getUrl(), items
									.get(position).getDescription(), items.get(position).getCoverPath(), items.get(position)
									.getCoverUrl());
							serviceInterface.play();
							btnPlay.setImageResource(R.drawable.icon_pause);
							playerState = 6;
						} else if (playerState == 6) {
							serviceInterface.pause();
							btnPlay.setImageResource(R.drawable.icon_play);
							playerState = 18;
						}
					} else if (serviceInterface.getStatus() == 18) {
						serviceInterface.play();
						btnPlay.setImageResource(R.drawable.icon_pause);
						playerState = 6;
					} else if (serviceInterface.getStatus() == 7) {
						serviceInterface.setItem(items.get(position).getTitle(), items.get(position).getUrl(), items
								.get(position).getDescription(), items.get(position).getCoverPath(), items.get(position)
								.getCoverUrl());
						serviceInterface.play();
						btnPlay.setImageResource(R.drawable.icon_pause);
						playerState = 6;
					}
				} catch (RemoteException e) {
					Log.w("AudioPlayer", e.getMessage());
				} catch (NullPointerException e) {

				}
			}
		});

		btnStop = (ImageView) findViewById(R.id.btnStop_audio);
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					serviceInterface.stop();
				} catch (RemoteException e) {
					Log.w("AudioPlayer", e.getMessage());
				} catch (NullPointerException e) {

				}
				btnPlay.setImageResource(R.drawable.icon_play);
				playerState = 7;
			}
		});

		btnNext = (ImageView) findViewById(R.id.btnNext_audio);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// At the last item only a toast is shown; otherwise the service stops, loads the
				// next item and plays it.
				if (position == (items.size() - 1)) {
					Toast.makeText(AudioPlayer.this, "This is the last music item", Toast.LENGTH_LONG).show();
				} else {
					position = position + 1;
					try {
						serviceInterface.stop();
						btnPlay.setImageResource(R.drawable.icon_pause);
						serviceInterface.setItem(items.get(position).getTitle(), items.get(position).getUrl(), items.get(position)
								.getDescription(), items.get(position).getCoverPath(), items.get(position).getCoverUrl());
						serviceInterface.play();
						btnPlay.setImageResource(R.drawable.icon_pause);
						playerState = 6;
					} catch (RemoteException e) {
						Log.w("AudioPlayer", e.getMessage());
					} catch (NullPointerException e) {

					}
					setCover();
				}
			}
		});

		btnPrev = (ImageView) findViewById(R.id.btnPrev_audio);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (position == 0) {
					Toast.makeText(AudioPlayer.this, "This is the first music item", Toast.LENGTH_LONG).show();
				} else {
					position = position - 1;
					try {
						serviceInterface.stop();
						btnPlay.setImageResource(R.drawable.icon_pause);
						serviceInterface.setItem(items.get(position).getTitle(), items.get(position).getUrl(), items.get(position)
								.getDescription(), items.get(position).getCoverPath(), items.get(position).getCoverUrl());
						serviceInterface.play();
						btnPlay.setImageResource(R.drawable.icon_pause);
						playerState = 6;
					} catch (RemoteException e) {
						Log.w("AudioPlayer", e.getMessage());
					} catch (NullPointerException e) {

					}
					setCover();
				}
			}
		});

		// Binding with flags 0 does not create the service. Connection callbacks arrive later on
		// the main thread, so serviceInterface is still null here, and the service is then started
		// and bound again.
		synchronized (this) {
			bindService(new Intent(this, BackGroundMusicService.class), serviceConnection, 0);
		}

		if (serviceInterface == null) {
			startService(new Intent(this, BackGroundMusicService.class));
			bindService(new Intent(this, BackGroundMusicService.class), serviceConnection, 0);
		}

		setCover();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * While stopped (7) or paused (18) the service is unbound and stopped at once. While playing,
	 * a dialog asks: Yes leaves without stopping the service, and No stops playback, unbinds and
	 * stops the service before leaving.
	 */
	public void onBackPressed() {

		if (playerState == 7 || playerState == 18) {
			unbindService(serviceConnection);
			stopService(new Intent(this, BackGroundMusicService.class));
			super.onBackPressed();
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Do you wish to play music in background?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AudioPlayer.super.onBackPressed();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						serviceInterface.stop();
					} catch (RemoteException e) {
						Log.w("AudioPlayer", e.getMessage());
					} catch (NullPointerException e) {

					}
					unbindService(serviceConnection);
					stopService(new Intent(AudioPlayer.this, BackGroundMusicService.class));
					AudioPlayer.super.onBackPressed();
				}
			});

			builder.create().show();
		}
	}

	private SeekBar seekBar = null;
	private File download1 = null;
	private File download2 = null;
	private FileOutputStream out1 = null;
	private FileOutputStream out2 = null;
	private File buffer1 = null, buffer2 = null;

	/**
	 * Decodes the cover from the item's local file path; if the file is missing, the previous
	 * image stays.
	 */
	private void setCover() {
		if (coverImage != null) {
			try {
				Bitmap bitmat = BitmapFactory.decodeStream(new FileInputStream(items.get(position).getCoverPath()));
				coverImage.setImageBitmap(bitmat);
			} catch (FileNotFoundException e) {
				Log.e("her", "her");
			}
		}
	}

	private void stopMusic() {
		if (streamType.length() > 0) {
			if (streamType.equalsIgnoreCase("mp3"))
				stopMp3();
			if (streamType.equalsIgnoreCase("aac")) {
				aacAction = 10;
				stopAac();
			}
		}
	}

	private void downloadFile() {
	}

	private void showControls() {
	}

	private void hideControls() {
	}

	/**
	 * Content-type tokens must appear after the first character (indexOf > 0), as in "audio/mp4"
	 * where "mp4" sits at 6. AAC types are checked first and start initAac through message 8,
	 * while "mpeg" or "octet-stream" only set "mp3", leaving playback to onPrepared. With no
	 * match, streamType is left as it was.
	 */
	private void checkStreamType() {
		if (proxy.getContentType().indexOf("aac") > 0 || proxy.getContentType().indexOf("mp4") > 0
				|| proxy.getContentType().indexOf("m4a") > 0 || proxy.getContentType().indexOf("aac+") > 0) {
			streamType = "aac";
			handler.sendEmptyMessage(8);
		} else {
			if (proxy.getContentType().indexOf("mpeg") > 0 || proxy.getContentType().indexOf("octet-stream") > 0)
				streamType = "mp3";
		}
	}

	private void closeActivity() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		finish();
	}

	private void init() {

		if (mediaPlayer != null) {
			mediaPlayer.release();
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);

		proxy = new StreamProxy();
		proxy.init(handler);
		proxy.start();
		String proxyUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), items.get(position).getUrl());

		synchronized (this) {
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(proxyUrl);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
			}
		}
	}

	private void playMp3() {
		mediaPlayer.start();
		playerState = 6;
	}

	private void stopMp3() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Only MP3 starts here; AAC playback starts from message 9, sent by the download thread once
	 * both buffers are filled.
	 */
	public void onPrepared(MediaPlayer mp) {
		if (streamType.equalsIgnoreCase("mp3")) {
			handler.sendEmptyMessage(6);
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	public void onCompletion(MediaPlayer mp) {
		stopMp3();
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion;
	 * every item's state is reset to STOP.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MEDIA PLUGIN", "error:" + what + " extr:" + extra);
		Toast.makeText(this, "Cannot open Media Stream.", Toast.LENGTH_LONG).show();
		stopMp3();
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setState(MediaItem.states.STOP);
		}
		return true;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/********* AAC **********/

	private void playAac() {
		player1.play();
		playerState = 6;

	}

	/**
	 * Shuts down the MP3 path, empties the cache directory, opens both download files, creates
	 * both players and starts the download thread in initial buffering (8).
	 */
	public void initAac() {
		if (proxy != null) {
			proxy.stop();
			proxy = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		aacAction = 8;

		File cache = new File(cachePath);

		// Delete previous downloads
		File[] files = cache.listFiles();
		// This also removes any old buffer files, so the buffer1.exists() and buffer2.exists()
		// checks in the download loop start out false.
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

		download1 = new File(cache, "download1.dat");
		download2 = new File(cache, "download2.dat");
		currentDownload = 1;
		try {
			out1 = new FileOutputStream(download1);
			out2 = new FileOutputStream(download2);
		} catch (Exception e) {
			aacAction = 10;
		}

		buffer1 = new File(cache, "buffer1.dat");
		buffer2 = new File(cache, "buffer2.dat");

		player1 = new MediaPlayerCustom(handler);
		player2 = new MediaPlayerCustom(handler);
		aacCounter = 0;

		// Reads the item URL directly, not through the proxy, in 16 KB reads, appending each block
		// to the current download file until aacAction becomes 10 or the stream ends.
		Runnable r = new Runnable() {
			public void run() {
				try {
					URL url = new URL(items.get(position).getUrl());
					URLConnection cn = url.openConnection();
					cn.connect();

					InputStream is = cn.getInputStream();
					totalBytesRead = 0;
					if (is != null) {
						byte[] buf = new byte[16384];
						int numread;
						do {
							numread = is.read(buf);
							if (numread <= 0) {
								break;
							}

							totalBytesRead += numread;
							// changeBuffer is a synchronized method on this same activity and
							// replaces out1, out2 and currentDownload, so holding the monitor
							// keeps a write from reaching a stream that is being swapped.
							synchronized (AudioPlayer.this) {
								if (currentDownload == 1) {
									out1.write(buf, 0, numread);
								} else {
									out2.write(buf, 0, numread);
								}
							}

							switch (aacAction) {
							// The first threshold crossing copies download1 into buffer1 for
							// player1 and moves writing to download2. The second copies download2
							// into buffer2 for player2, moves writing back to download1, switches
							// to playing (9) and sends message 9 to start player1. In state 9 the
							// loop only appends, and rotation happens in changeBuffer.
							case 8:
								// Fill both buffers before starting playback
								if ((totalBytesRead / 1000) >= INTIAL_KB_BUFFER) {
									totalBytesRead = 0;

									if (!buffer1.exists()) {
										try {
											currentDownload = 2;
											moveFile(download1, buffer1);
											player1.setDataSource(buffer1.getAbsolutePath());
											if (download1.exists()) {
												download1.delete();
											}
											out1 = new FileOutputStream(download1);
										} catch (Exception e) {
										}
									} else if (!buffer2.exists()) {
										try {
											currentDownload = 1;
											moveFile(download2, buffer2);
											player2.setDataSource(buffer2.getAbsolutePath());
											if (download2.exists()) {
												download2.delete();
											}
											out2 = new FileOutputStream(download2);
											aacAction = 9;
											handler.sendEmptyMessage(9);
										} catch (Exception e) {
										}
									}
								}
								break;
							default:
								break;
							}
						} while (aacAction != 10);

						is.close();
						out1.close();
						out2.close();
						// With aacAction at 10, message 10 makes stopAac release both players and
						// clear the cache.
						handler.sendEmptyMessage(10);
					}
				} catch (Exception e) {
					// Message 17 reports the failure. Message 10 then goes through stopAac, which
					// in state 9 checks connectivity before tearing anything down.
					Log.e("MEDIA PLUGIN", "AAC stream failed: " + e);
					try {
						out1.close();
						out2.close();
					} catch (Exception ex) {
					}
					handler.sendEmptyMessage(17);
					handler.sendEmptyMessage(10);
				}
			}
		};

		new Thread(r).start();

	}

	/**
	 * Copies bytes rather than renaming, overwriting the target and leaving the source for the
	 * caller to delete. Being synchronized, it runs one at a time with the write block and
	 * changeBuffer; a missing source throws IOException.
	 */
	private synchronized void moveFile(File oldLocation, File newLocation) throws IOException {

		if (oldLocation.exists()) {
			BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
			BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
			try {
				byte[] buff = new byte[8192];
				int numChars;
				while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
					writer.write(buff, 0, numChars);
				}
			} catch (IOException ex) {
				throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
			} finally {
				if (reader != null) {
					try {
						writer.close();
						reader.close();
					} catch (IOException ex) {
						Log.e(getClass().getName(), "Error closing files when transferring " + oldLocation.getPath() + " to "
								+ newLocation.getPath());
					}
				}
			}
		} else {
			throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to "
					+ newLocation.getPath());
		}
	}

	/**
	 * In state 9 a stop may mean lost connectivity: with a network present it goes to 10 and tears
	 * down; without one it retries. In state 8 neither branch runs and nothing changes.
	 */
	private void stopAac() {
		if (aacAction == 9) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni != null && ni.isConnectedOrConnecting()) {
				aacAction = 10;
			}

			// Without a connection, retry every 3 seconds up to 10 times
			if (aacAction == 9) {
				aacCounter++;
				if (aacCounter == 1) {
					Toast.makeText(this, "Internet Connection is broken.", Toast.LENGTH_LONG).show();
				}
				// Calls 1 to 9 each schedule another check 3000 ms later, and the 10th gives up,
				// so teardown comes about 27 s after the first failed check.
				if (aacCounter < 10) {
					handler.sendEmptyMessageDelayed(10, 3000);
				} else {
					aacAction = 10;
				}
			}
		}

		// Teardown releases both players and deletes every file in the cache directory, buffers
		// included.
		if (aacAction == 10) {
			if (player1 != null) {
				player1.stop();
				player1 = null;
			}
			if (player2 != null) {
				player2.stop();
				player2 = null;
			}

			File cache = new File(cachePath);

			// Delete previous downloads
			File[] files = cache.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	/**
	 * Switches to the idle player if its state is 12; at state 11 it retries in 1000 ms and
	 * returns; otherwise it goes on without switching. It then turns the file being written into
	 * the next buffer for the idle player and moves writing to the other download file. Example:
	 * currentPlayer 1 and player2 at 12 give currentPlayer 2, so download1 is copied into buffer1,
	 * writing moves to download2, and player1 is loaded with buffer1.
	 */
	private synchronized void changeBuffer() {
		switch (currentPlayer) {
		case 1:
			if (player2 != null) {
				if (player2.getState() == 12) {
					currentPlayer = 2;
					player2.setVolume(0.7f, 0.7f);
					player2.play();
				} else {
					if (player2.getState() == 11) {
						handler.sendEmptyMessageDelayed(15, 1000);
						return;
					}
				}
			}
			break;
		case 2:
			if (player1 != null) {
				if (player1.getState() == 12) {
					currentPlayer = 1;
					player1.setVolume(0.7f, 0.7f);
					player1.play();
				} else {
					if (player1.getState() == 11) {
						handler.sendEmptyMessageDelayed(15, 1000);
						return;
					}
				}
			}
			break;
		}

		// The stream for the other download file is reopened and currentDownload flipped before
		// the copy, so the download thread writes new bytes to the fresh file while the old one is
		// copied.
		if (currentDownload == 1) {
			try {
				if (download2.exists()) {
					download2.delete();
				}
				out2 = new FileOutputStream(download2);
				currentDownload = 2;
				if (currentPlayer == 1) {
					moveFile(download1, buffer2);
				} else {
					moveFile(download1, buffer1);
				}
				if (download1.exists()) {
					download1.delete();
				}
				out1 = new FileOutputStream(download1);
			} catch (Exception e) {
			}

		} else {
			try {
				if (download1.exists()) {
					download1.delete();
				}
				out1 = new FileOutputStream(download1);
				currentDownload = 1;
				if (currentPlayer == 1) {
					moveFile(download2, buffer2);
				} else {
					moveFile(download2, buffer1);
				}
				if (download2.exists()) {
					download2.delete();
				}
				out2 = new FileOutputStream(download2);
			} catch (Exception e) {
			}
		}

		// Loads the player that is not playing with the buffer just filled, ready for the next
		// switch.
		if (currentPlayer == 1) {
			if (player2 != null) {
				player2.setDataSource(buffer2.getAbsolutePath());
			}
		} else {
			if (player1 != null) {
				player1.setDataSource(buffer1.getAbsolutePath());
			}
		}
	}

}
