package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import netscape.javascript.JSObject;

/**
 * Applet that plays one media stream per session. The player thread rebuilds the view and the
 * stream objects for every session, until stop() sets stopping.
 */
public final class vxmPlayer extends Applet implements Runnable {
  static boolean systemPropertyMatch;
  static volatile int backend;
  
  // Player state
  volatile int playMode;		// 'resume on click' playback mode
  /**
   * A count of 0 blocks resume(). -1 means no limit: resume() only stops at exactly 0, and pausing
   * never adds back to -1.
   */
  private int remainingPlays;	// 'number of plays' playback mode
  volatile URL mediaUrl;
  Color background;
  Color foreground;
  private Thread playerThread;
  private volatile boolean stopping;
  volatile boolean resumeAfterPause;
  private boolean startPending;
  volatile boolean muted;
  boolean loop;
  private volatile boolean paused, idle;
  private boolean disabled;
  int opacity;
  String windowTitle;
  
  // Presentation object fields
  volatile int width, height;
  int imageX, imageY;
  double frameDelay;	// decoded frame delay in milliseconds
  FrameBufferSink canvas;
  volatile FullscreenFrame fullscreenFrame;	// present only when in fullscreen mode
  
  // Streaming objects
  StreamBuffer videoTrack;
  StreamBuffer audioTrack;
  AudioStreamLoader loader;
  private int videoBufferSize;
  private int audioBufferSize;
  PcmStreamer pcmStream;

  // Presentation objects
  ImageFrameBuffer frameBuffer;
  StreamThreadBase streamThread;
  private PlaybackSyncThread syncThread;
  private volatile boolean ready;
  private volatile boolean refreshRequested;
  volatile boolean firstPlay = true;

  // JavaScript callbacks
  private volatile String startCallback;
  private volatile String stopCallback;
  private volatile String pauseCallback;

  private JSObject window;
  /**
   * Both byte arrays serve only as monitors. stateLock guards the paused/idle transitions and the
   * menu labels tied to them.
   */
  private byte[] stateLock;
  byte[] trackLock;
  // Player control panel
  private PlayerWindow controlPanel;
  PlayerView playerView;

  // Context menu and items
  private PopupMenu contextMenu;
  private MenuItem playItem;
  private MenuItem stopItem;
  private MenuItem muteItem;
  private MenuItem fullscreenItem;
  
  // additional properties
  volatile boolean windowed;
  boolean showStatus, statusEnabled;
  private long timeOffset = -1L;
  private String playSession;
  private String playMedia;
  private vxmPlayer self = this;
  private URL scriptUrl;
  private String sizeSpec;
  
  // image elements
  private Image backgroundImage;
  volatile Image imageOne;
  volatile Image  backBuffer;
  volatile Image imageTwo;
  volatile Image  frontBuffer;
  volatile Image sourceImage;
  volatile int[] pixels;
  
  public vxmPlayer() {
    PLAYER_NAME = StringTable.strings.get(1366);
    this.background = Color.white;
    this.foreground = Color.green;
    this.windowTitle = PLAYER_NAME + StringTable.strings.get(1385);
    // A player starts idle, and startPending stays true until a session ends on its own.
    this.idle = this.startPending = true;
    this.stateLock = new byte[1];
    this.trackLock = new byte[1];
    this.opacity = 255;
  }

  public final void init() {
    System.out.println(PLAYER_NAME + StringTable.strings.get(893));
    backgroundImage = loadImage(getParameter(StringTable.strings.get(913)));
    imageOne = loadImage(getParameter(StringTable.strings.get(932)));
    imageTwo = loadImage(getParameter(StringTable.strings.get(951)));
    set_callback_on_playback_start(getParameter(StringTable.strings.get(968)));
    set_callback_on_playback_pause(getParameter(StringTable.strings.get(986)));
    set_callback_on_playback_stop(getParameter(StringTable.strings.get(1004)));
    // optionally prepare the source image and its pixel buffer
    if (Boolean.valueOf(getParameter(StringTable.strings.get(1021))).booleanValue()) {
      sourceImage = loadImage(getParameter(StringTable.strings.get(1033)));
      if (null != sourceImage) {
	int w = sourceImage.getWidth(null);
	int h = sourceImage.getHeight(null);
	// One ARGB int per pixel, e.g. 320x240 gives 76800 entries. An interrupted grab leaves pixels
	// null.
	pixels = new int[w * h];
	PixelGrabber grabber = new PixelGrabber(sourceImage, 0, 0, w, h, pixels, 0, w);
	try {
	  grabber.grabPixels();
	} catch (InterruptedException e) {
	  pixels = null;
	}
      }
    }
    if (!openMedia(getParameter(StringTable.strings.get(1048)))) {
      // With no usable media, start() and stop() do nothing for the life of the applet.
      disabled = true;
      return;
    }
    playSession = getParameter(StringTable.strings.get(1056));
    playMedia = getParameter(StringTable.strings.get(1067));
    statusEnabled = Boolean.valueOf(getParameter(StringTable.strings.get(1083))).booleanValue();
    showStatus = Boolean.valueOf(getParameter(StringTable.strings.get(1102))).booleanValue();
    foreground = parseColor(getParameter(StringTable.strings.get(1120)), foreground);
    muted = Boolean.valueOf(getParameter(StringTable.strings.get(1140))).booleanValue();
    loop = Boolean.valueOf(getParameter(StringTable.strings.get(1150))).booleanValue();
    // check for playback mode
    String mode = getParameter(StringTable.strings.get(1172));
    if (null != mode) {
      if (mode.equalsIgnoreCase(StringTable.strings.get(1181))) {
	playMode = 2;
      } else {
	// The matching keyword gives mode 2, "true" gives 1 and any other text gives 0. Mode 1 starts
	// playback without waiting for a click.
	playMode = Boolean.valueOf(mode).booleanValue() ? 1 : 0;
      }
    }
    // resolve the optional script URL, if present
    String url;
    try {
      if (null != (url = getParameter(StringTable.strings.get(1190)))) {
	scriptUrl = resolveUrl(url);
      }
    } catch (Exception e) {}
    // get the size specification
    sizeSpec = getParameter(StringTable.strings.get(1201));
    // whether playback resumes by itself when a new session starts
    resumeAfterPause = Boolean.valueOf(getParameter(StringTable.strings.get(1218))).booleanValue();
    // limit the number of times a piece can be played
    try {
      remainingPlays = Integer.parseInt(getParameter(StringTable.strings.get(1232)));
    } catch (Exception e) {
    } finally {
      // A missing, unparsable or non-positive count becomes -1, the unlimited value.
      if (0 >= remainingPlays) {
	remainingPlays = -1;
      }
    }
    // check if opacity was defined
    try {
      String opstr = getParameter(StringTable.strings.get(1247));
      int op = Integer.parseInt(opstr);
    
      // Values outside 0..255, or unparsable ones, keep the default of 255.
      if ((op >= 0) && (op <= 255)) {
	opacity = op;
      }
    } catch (Exception e) {}
  }

  public final synchronized void start() {
    super.start();
    if (disabled) return;
    playerThread = new Thread(this, PLAYER_NAME);
    playerThread.start();
  }

  private void evalScript(String script) {
    if (null != window &&
	null != script) {
      try {
	window.eval(script);
      } catch (Exception e) {}
    }
  }

  public final void run() {
    try {
      window = JSObject.getWindow(this);
    } catch (Exception e) {}
    setLayout(new GridLayout());
    try {
      while (!stopping) {
	// Recomputed every session, because play() can replace playMedia between sessions.
	setBackground(background = parseColor(playMedia, background));
	// clean up previous session objects if required
	if (null != playerView) {
	  remove(playerView);
	}
	// create frame buffer area
	canvas = new FrameBufferSink(self);
	canvas.setSize(getSize());
	add(canvas);
	// detect the available audio backend
	if (0 == backend) {
	  // The backend is static and probed once per JVM. It becomes 1 if the first class loads,
	  // otherwise 2 if the second does, otherwise it stays 0, meaning no audio.
	  try {
	    Class.forName(StringTable.strings.get(1));
	    backend = 1;
	  } catch (Exception e) {
	    try {
	      Class.forName(StringTable.strings.get(33));
	      backend = 2;
	    } catch (Exception ee) {}
	  }
	}
	loader = new AudioStreamLoader(self);
	// Polls every 20 ms. State -1 is a loader failure and disables the player for good. A state of
	// 3 or more means the stream parameters are known.
	while (!stopping) {
	  if (-1 == loader.state) {
	    disabled = true;
	    loader.stopLoader();
	    return;
	  }
	  if (3 <= loader.state) break;
	  // loader host is decoding the stream params
	  Thread.sleep(20L);
	}
	if (!loader.hasAudio) {
	  backend = 0;
	}
	// Setup presentation objects
	frameDelay = 1000.0 / loader.frameRate;
	if (null != playSession) {
	  windowTitle = PLAYER_NAME + StringTable.strings.get(55) + playSession;
	}
	// Load and prepare the images
	PlayerView.place(self, getSize());
	backBuffer = scaleImage(imageOne);
	frontBuffer = scaleImage(imageTwo);
	// Create the player control panel if not defined
	if (null == controlPanel) {
	  controlPanel = new PlayerWindow(self);
	} else {
	  controlPanel.reset();
	}
	// setup the progress-bar and the popup menu appearance
	if (1 == playMode) {
	  controlPanel.setInput(1);
	  controlPanel.setOutput(2);
	} else {
	  controlPanel.setOutput(1);
	  controlPanel.setInput(2);
	}
	if (muted) {
	  controlPanel.setInput(3);
	} else {
	  controlPanel.setOutput(3);
	}
	// build the popup menu
	ControlActionListener actionListener = new ControlActionListener(self);
	contextMenu = new PopupMenu();
	playItem = new MenuItem(StringTable.strings.get(59));
	stopItem = new MenuItem(StringTable.strings.get(64));
	muteItem = new MenuItem(muted ? StringTable.strings.get(69) : StringTable.strings.get(76));
	fullscreenItem = new MenuItem(StringTable.strings.get(81));
	playItem.setActionCommand(StringTable.strings.get(91));
	playItem.addActionListener(actionListener);
	stopItem.setActionCommand(StringTable.strings.get(93));
	stopItem.setEnabled(false);
	stopItem.addActionListener(actionListener);
	muteItem.setActionCommand(StringTable.strings.get(95));
	muteItem.addActionListener(actionListener);
	fullscreenItem.setActionCommand(StringTable.strings.get(97));
	fullscreenItem.addActionListener(actionListener);
	Menu prop = new Menu(StringTable.strings.get(99));
	prop.add(StringTable.strings.get(110) + width + StringTable.strings.get(119) + height + StringTable.strings.get(121) +
		 NumberFormat.getInstance().format(Math.round(100.0 * loader.frameRate) / 100.0) + 
		 StringTable.strings.get(125));
	prop.add(StringTable.strings.get(130) + formatTime(loader.durationMicros));
	prop.addSeparator();
	prop.add(StringTable.strings.get(141) + System.getProperty(StringTable.strings.get(156)) + StringTable.strings.get(169) + System.getProperty(StringTable.strings.get(172)) + StringTable.strings.get(184));
	MenuItem vxme = new MenuItem(StringTable.strings.get(186));
	vxme.setActionCommand(StringTable.strings.get(212));
	vxme.addActionListener(actionListener);
	// add the playback items unless a parameter hides them
	if (!Boolean.valueOf(getParameter(StringTable.strings.get(214))).booleanValue()) {
	  contextMenu.add(playItem);
	  contextMenu.add(stopItem);
	  // Don't add the mute item if unable to process audio
	  if (0 != backend) {
	    contextMenu.add(muteItem);
	  }
	  contextMenu.add(fullscreenItem);
	  contextMenu.addSeparator();
	  contextMenu.add(prop);
	  contextMenu.addSeparator();
	}
	contextMenu.add(vxme);
	canvas.add(contextMenu);
	canvas.addMouseListener(new PopupMouseListener(self));
	canvas.addMouseMotionListener(new PopupMouseMotionListener(self));
	// Create the player bar
	playerView = new PlayerView(canvas, controlPanel);
	// Resize the presentation objects
	canvas.setSize(width, height);
	add(playerView);
	playerView.setBounds(0, 0, getSize().width, getSize().height);
	repaint();
	// wake up the stream loader to start work after the view has been initiated
	synchronized (loader) {
	  loader.notifyAll();
	  while (!stopping) {
	    if (-1 == loader.state) throw new InterruptedException();
	    if (5 == loader.state) {
	      // Stream loader is ready: create the stream buffers
	      if (0 != backend) {
		// For example, an audioByteRate of 8000 gives a 120000-unit buffer.
		audioBufferSize = (int)(15.0 * loader.audioByteRate);
		audioTrack = new StreamBuffer(loader.audioIn, audioBufferSize, 512, StringTable.strings.get(227));
	      }
	      // For example, an audioByteRate of 500 and videoByteRate of 1000 give (15 - 0.5) * 1000 =
	      // 14500.
	      videoBufferSize = (int)((15.0 - 0.001 * loader.audioByteRate) *
				      loader.videoByteRate);
	      videoTrack = new StreamBuffer(loader.messageIn, videoBufferSize, 2048, StringTable.strings.get(240));
	      break;
	    }
	    // wait for the loader to finish the setup
	    loader.wait(20L);
	  }
	}
	// Start the audio buffer
	if (0 != backend) {
	  pcmStream = new PcmStreamer(audioTrack, 0.5, (2==backend), (int)loader.audioByteRate);
	}
	// Start frame buffer and the stream playback threads
	frameBuffer = new ImageFrameBuffer(self, loader.frameRate);
	if (0 != backend) {
	  // Create the stream thread matching the detected backend
	  try {
	    // If the stream thread cannot be created or attached, the rest of the session runs as if
	    // no audio backend existed.
	    if (2 == backend) {
	      streamThread = new PlaybackPump();
	    } else if (1 == backend) {
	      streamThread = StreamThreadFactory.create();
	    }
	    streamThread.attach(self);
	  } catch (Exception e) {
	    backend = 0;
	  }
	}
	syncThread = new PlaybackSyncThread(self);
	ready = true;
	controlPanel.setProgress(0.0f);
	int step = 0;
	// wait until the streams have started, showing a status message meanwhile
	do {
	  if (0 == step % 25) {
	    setStatus((0 == step % 50) ? StringTable.strings.get(253) : null);
	  } else {
	    Thread.sleep(20L);
	  }
	  step++;
	}
	while (
	       ((!videoTrack.eof && !videoTrack.error && !syncThread.ready))
	       || ((backend != 0) && (!audioTrack.eof && !audioTrack.error && 0 != pcmStream.decodeState))
	       );
	setStatus(null);
	// Initial state set - ready for first playback
	// Wait for User's decision...
	synchronized (stateLock) {
	  // Playback starts by itself in mode 1, or after a session that ended on its own when loop
	  // or resumeAfterPause is set. Mode 1 applies to one session only. Otherwise this waits in 50 ms
	  // slices until resume() clears idle, stop() sets stopping, play() sets mode 1 for a new piece
	  // or reset() tears the session down (clearing ready), even right after a resume().
	  if (1 == playMode || (!startPending && (loop || resumeAfterPause))) {
	    resume();
	    if (1 == playMode) playMode = 0;
	  } else {
	    while (idle && ready && !stopping && 1 != playMode) {
	      stateLock.wait(50L);
	    }
	  }
	}
	// Wakes at least every 500 ms to refresh the progress bar. An idle state ends the session. A
	// sync thread that ended by itself while playing resets the session and clears startPending, so the next
	// session may resume by itself.
	while (!stopping) {
	  synchronized (stateLock) {
	    // Stop was invoked: end this session
	    if (idle) {
	      controlPanel.setProgress(1.0f);
	      startPending = true;
	      break; 
	    } else {
	      stateLock.wait(500L);
	      // reset the session once the sync thread signals it
	      if (!idle && syncThread.ended) {
		reset();
		startPending = false;
		break;
	      }
	    }
	  }
	  // For example, a lastTimestamp of 30000 against a duration of 120000 shows 0.25.
	  controlPanel.setProgress((float)syncThread.lastTimestamp / loader.durationMicros);
	  // Set by requestRefresh(). The 0.5/0.8 thresholds give hysteresis: playback pauses below half
	  // full and resumes only at 80%, with the status blinking once a second (5 steps of 100 ms).
	  if (refreshRequested) {
	    // pause only if a queue is running low
	    if (
		((!videoTrack.eof && !videoTrack.error && frameBuffer.getFillLevel() < 0.5f)) ||
		((0 != backend) && (!audioTrack.eof && !audioTrack.error && pcmStream.getProgress() < 0.5f))
		) {
	      synchronized (stateLock) {
		// a stall gives back the play, as a pause does, so the resume after it costs none
		if (!paused && -1 != remainingPlays) remainingPlays++;
		// pause the both threads
		syncThread.pause();
		if (0 != backend) {
		  streamThread.pause();
		}
		paused = true;
		step = 0;
	      }
	      // wait for the streams to rebuffer
	      while (!stopping && (
		     ((!videoTrack.eof && !videoTrack.error && frameBuffer.getFillLevel() < 0.8f)) ||
		     ((0 != backend) && (!audioTrack.eof && !audioTrack.error && pcmStream.getProgress() < 0.8f))
		     )) {
		if (0 == step % 5) {
		  setStatus((0 == step % 10) ? StringTable.strings.get(276) : null);
		}
		step++;
		Thread.sleep(100L);
	      }
	      // now both threads can start decoding again, unless a stop came meanwhile
	      setStatus(null);
	      synchronized (stateLock) {
		if (paused && !stopping) resume();
	      }
	    }
	    refreshRequested = false;
	  }
	}
	ready = false;
      }
    } catch (Exception err) {}
    // Shut down all decoders and threads
    synchronized (this) {
      reset();
      setStatus(null);
      System.out.println(PLAYER_NAME + StringTable.strings.get(291));
      stopping = false;
      ready = false;
      notifyAll();
    }
  }

  /**
   * In windowed mode the menu is suppressed only when the click is within 30 px of both the right
   * and the bottom edge.
   */
  private void showPopup(MouseEvent me) {
    // show the popup menu unless the mouse cursor is close to the bottom-right corner
    if (me.isPopupTrigger() && 
	(null != fullscreenFrame ||
	 width - me.getX() > 30 || height - me.getY() > 30)) {
      contextMenu.show(me.getComponent(), me.getX(), me.getY());
    }
  }
  
  public final synchronized void stop() {
    super.stop();
    if (disabled) return;
    hide_fscreen();
    if (null != playerThread && playerThread.isAlive()) {
      stopping = true;
      while (stopping) {
	try {
	  wait(100L);
	} catch (InterruptedException ie) {}
      }
      try {
	playerThread.join();
      } catch (InterruptedException ie) {}
    }
    playerThread = null;
  }

  private final URL resolveUrl(String url) {
    try {
      // Strings matching these markers, or a drive-letter form such as "C:", are taken as
      // absolute. A one-character string throws in charAt and yields null.
      if (-1 != url.indexOf(StringTable.strings.get(1263)) ||
	  url.startsWith(StringTable.strings.get(1267)) ||
	  url.startsWith(StringTable.strings.get(1274)) ||
	  url.startsWith(StringTable.strings.get(1276)) ||
	  (url.charAt(1) == ':' && Character.isLetter(url.charAt(0)))) {
	return new URL(url);
      }
      String base = getParameter(StringTable.strings.get(1278));
      // Relative names resolve against the code base when that parameter matches the keyword, else
      // against the document base. The base is kept up to and including its last match of the
      // separator string.
      String path = (null != base && base.equalsIgnoreCase(StringTable.strings.get(1286)) ?
		     getCodeBase().toExternalForm() : getDocumentBase().toExternalForm());
      int pos;
      if (-1 != (pos = path.lastIndexOf(StringTable.strings.get(1274)))) {
	path = path.substring(0, 1 + pos);
      }
      return new URL(path + url);
    } catch (Exception err) {}
    return null;
  }

  final void requestRefresh() {
    refreshRequested = true;
  }

  public final void set_callback_on_playback_start(String function) {
    startCallback = function;
  }

  public final void set_callback_on_playback_stop(String function) {
    stopCallback = function;
  }

  public final void set_callback_on_playback_pause(String function) {
    pauseCallback = function;
  }

  /**
   * Mode 1 makes the next session start without a click. If a session is playing, reset() ends it,
   * so the run loop builds a new one for the new piece.
   */
  public final synchronized void play(String piece, String dir, String session) {
    if (!openMedia(piece)) return;
    // set style and session of playback
    playMedia = dir;
    playSession = session;
    synchronized (stateLock) {
      firstPlay = true;
      // force playing in the next session
      playMode = 1;
      if (!idle) {
	reset();
      }
    }
  }

  public final void toggle_playback() {
    if (ready) {
      togglePause();
    }
  }

  private void togglePause() {
    synchronized (stateLock) {
      if (paused || idle) {
	start_playback();
      } else {
	pause_playback();
      }
    }
  }
  
  public final void start_playback() {
    if (!ready) return;
    try {
      resume();
    } catch (InterruptedException ie) {}
  }

  /**
   * Does nothing unless paused or idle, or when no plays remain. A paused session continues its
   * threads, while an idle one flushes the stream buffers first. Without an audio backend, the
   * waiters on trackLock are woken instead.
   */
  private void resume() throws InterruptedException {
    synchronized (stateLock) {
      if (paused || idle) {
	// if repeat count reached, don't resume
	if (0 == remainingPlays) return;
	// decrement repeat count if allowed
	remainingPlays--;
	// resume playback from the paused/idle state
	playItem.setLabel(StringTable.strings.get(312));
	stopItem.setEnabled(true);
	// setup progress controls to indicate playing
	controlPanel.setInput(1);
	controlPanel.setOutput(2);
	refreshRequested = false;
	if (paused) {
	  // continue the paused streams
	  syncThread.resume();
	  if (0 == backend) {
	    // without an audio backend, wake up the threads waiting on the track lock
	    synchronized(trackLock) {
	      trackLock.notifyAll();
	    }
	  } else {
	    streamThread.resume();
	  }
	} else { // if idle
	  // flush the stream buffers, then wake up
	  // the stream threads to continue work
	  syncThread.flushBuffers();
	  if (0 == backend) {
	    // without an audio backend, wake up the threads waiting on the track lock
	    synchronized(trackLock) {
	      trackLock.notifyAll();
	    }
	  } else {
	    streamThread.flushBuffers();
	  }
	}
	idle = false;
	paused = false;
	evalScript(startCallback);
	stateLock.notifyAll();
      }
    }
  }

  public final void stop_playback() {
    if (ready) {
      reset();
    }
  }

  /**
   * Acts only when not idle. It releases the stream threads, then stops the loader, closes the
   * tracks and shuts the buffers down. Setting idle also ends the run loop's session wait.
   */
  private void reset() {
    synchronized (stateLock) {
      if (null != controlPanel) {
	// setup progress controls to the stopped display
	controlPanel.setOutput(1);
	controlPanel.setInput(2);
      }
      if (!idle) {
	// go to idle state; a paused session's play, given back for a resume, is used after all
	if (paused && -1 != remainingPlays) remainingPlays--;
	playItem.setLabel(StringTable.strings.get(59));
	stopItem.setEnabled(false);
	if (0 != backend) {
	  streamThread.release();
	}
	syncThread.release();
	loader.stopLoader();
	videoTrack.close();
	if (0 != backend) {
	  audioTrack.close();
	}
	frameBuffer.shutdown();
	if (0 != backend) {
	  pcmStream.shutdown();
	}
	idle = true;
	ready = false;
	paused = false;
	evalScript(stopCallback);
	stateLock.notifyAll();
      }
    }
  }

  public final void pause_playback() {
    if (ready) {
      try {
	pausePlayback();
      } catch (InterruptedException ie) {}
    }
  }

  /**
   * Returns the play taken by resume(), so pausing and resuming costs one play, not two.
   */
  private void pausePlayback() throws InterruptedException {
    synchronized (stateLock) {
      if (!paused && !idle) {
	// give back the play taken by resuming, if plays are limited
	if (-1 != remainingPlays) {
	  remainingPlays++;
	}
	playItem.setLabel(StringTable.strings.get(59));
	// set the bar controlling elements to indicate paused state
	controlPanel.setOutput(1);
	// pause the streaming threads
	syncThread.pause();
	if (0 != backend) {
	  streamThread.pause();
	}
	paused = true;
	evalScript(pauseCallback);
	stateLock.notifyAll();
      }
    }
  }

  public final void toggle_mute() {
    if (ready) {
      toggleMute();
    }
  }

  private void toggleMute() {
    synchronized (stateLock) {
      if (muted) {
	unmutePlayback();
      } else {
	mutePlayback();
      }
    }
  }

  public final void mute() {
    if (ready) {
      mutePlayback();
    }
  }

  private void mutePlayback() {
    synchronized (stateLock) {
      if (!muted) {
	muteItem.setLabel(StringTable.strings.get(69));
	controlPanel.setInput(3);
	if (0 != backend) {
	  streamThread.mute();
	}
	muted = true;
      }
    }
  }

  public final void unmute() {
    if (ready) {
      unmutePlayback();
    }
  }

  private void unmutePlayback() {
    synchronized (stateLock) {
      if (muted) {
	muteItem.setLabel(StringTable.strings.get(76));
	controlPanel.setOutput(3);
	if (0 != backend) {
	  streamThread.unmute();
	}
	muted = false;
      }
    }
  }
  
  public final synchronized void toggle_fscreen() {
    if (null == fullscreenFrame) {
      show_fscreen();
    } else {
      hide_fscreen();
    }
  }
  
  public final synchronized void show_fscreen() {
    if (null == fullscreenFrame) {
      fullscreenItem.setLabel(StringTable.strings.get(1397));
      windowed = false;
      fullscreenFrame = new FullscreenFrame(self);
    }
  }
  
  public final synchronized void hide_fscreen() {
    if (null != fullscreenFrame) {
      fullscreenFrame.dispose();
    }
    if (null != FullscreenFrame.lastSize) {
      // An integer percentage of the player width, e.g. a last width of 640 on a 320-wide player
      // gives 200.
      fullscreenItem.setLabel(StringTable.strings.get(1407) + (FullscreenFrame.lastSize.width * 100 / width) + StringTable.strings.get(1413));
    }
  }
  
  /**
   * Bit flags: 1 paused, 2 idle, 4 muted, 8 fullscreen. For example, paused and muted gives 5.
   */
  public final synchronized int get_status() {
    int status = 0;
    
    if (paused) {
      status |= 1;
    }
    if (idle) {
      status |= 2;
    }
    if (muted) {
      status |= 4;
    }
    if (null != fullscreenFrame) {
      status |= 8;
    }
    return status;
  }
  
  private boolean openMedia(String filename) {
    if (null == filename) {
      MessageDialog.showMessage(StringTable.strings.get(1295));
      return false;
    }
    try {
      // A rejected name leaves the current media in place.
      URL url = resolveUrl(filename);
      String ext = url.toExternalForm();
      // The last five characters must match the expected extension. A shorter URL throws in
      // substring. "throw null" raises a NullPointerException, so both cases show the same
      // message.
      if (!ext.substring(ext.length() - 5).equalsIgnoreCase(StringTable.strings.get(782))) {
	throw null;
      }
      mediaUrl = url;
      return true;
    } catch (Exception err) {
      MessageDialog.showMessage(StringTable.strings.get(1327));
    }
    return false;
  }
  
  private static Color parseColor(String hexSpec, Color backup) {
    try {
      // An optional one-character prefix is dropped before the decode prefix is added. Null or
      // unparsable input returns backup.
      if (StringTable.strings.get(884).equals(hexSpec.substring(0, 1))) {
	hexSpec = hexSpec.substring(1);
      }
      return Color.decode(StringTable.strings.get(886) + hexSpec);
    } catch (Exception err) {
      return backup;
    }
  }
  
  final void setStatus(String text) {
    if (statusEnabled) {
      canvas.setStatus(text);
    }
  }
  
  private Image loadImage(String filename) {
    if (null == filename) return null;
    Image image = getImage(resolveUrl(filename));
    MediaTracker tracker = new MediaTracker(self);
    tracker.addImage(image, 0);
    try {
      tracker.waitForID(0);
    } catch (InterruptedException ie) {};
    // A load error or a non-positive width yields null, so callers treat the image as absent.
    if (tracker.isErrorID(0) || 0 >= image.getWidth(null)) {
      image = null;
    }
    System.gc();
    return image;
  }
  
  public final void update(Graphics g) {
    paint(g);
  }
  
  public final void paint(Graphics g) {
    if (null != backgroundImage) {
      g.drawImage(backgroundImage, 0, 0, null);
    } else {
      g.clearRect(0, 0, getSize().width, getSize().height);
    }
    paintComponents(g);
  }
  
  private Image scaleImage(Image source) {
    Image image = null == source ? null : createImage(width, height);
    if (null != source && null != image) {
      Graphics canvas = image.getGraphics();
      // clear the target area
      canvas.setColor(background);
      canvas.fillRect(0, 0, width, height);
      if (null != backgroundImage) {
	// draw the matching part of the background image
	canvas.drawImage(backgroundImage, 0, 0, width, height,
			 imageX, imageY, imageX + width, imageY + height, background, null);
      }
      // draw the source image centered, preserving its aspect ratio
      int w = width;
      int h = height;
      
      // Fits the source inside the area without distortion. For example, a 640x360 source in a
      // 320x240 area scales by 0.5 < 0.667, so h = 180, drawn 30 px down.
      if ((float)w / source.getWidth(null) < (float)h / source.getHeight(null)) {
	h = source.getHeight(null) * w / source.getWidth(null);
      } else {
	w = source.getWidth(null) * h / source.getHeight(null);
      }
      canvas.drawImage(source, (width - w) / 2, (height - h) / 2, w, h, null);
    }
    return image;
  }
  
  private static String formatTime(long millisecs) {
    // The divisors treat the value as microseconds (3,600,000,000 per hour, 60,000,000 per
    // minute). For example, 5,430,000,000 gives 1 hour, 30 minutes and 30.0 seconds.
    long hour = millisecs / 3600000000L;
    millisecs %= 3600000000L;
    long minute = millisecs / 60000000L;
    millisecs %= 60000000L;
    return new DecimalFormat(StringTable.strings.get(420)).format(hour) +
      StringTable.strings.get(422) +
      new DecimalFormat(StringTable.strings.get(424)).format(minute) +
      StringTable.strings.get(422) +
      new DecimalFormat(StringTable.strings.get(427)).format(1.0E-6 * millisecs);
  }

  static {
    systemPropertyMatch = (0 <= System.getProperty(StringTable.strings.get(156)).indexOf(StringTable.strings.get(889)));
  }

  static final void dispatchPopup(vxmPlayer player, MouseEvent event) {
    player.showPopup(event);
  }

  static final vxmPlayer selfOf(vxmPlayer player) {
    return player.self;
  }

  static final boolean isReady(vxmPlayer player) {
    // Returns the ready flag, which is true only while a session is set up.
    return player.ready;
  }

  static final URL scriptUrlOf(vxmPlayer player) {
    return player.scriptUrl;
  }

  static final String sizeSpecOf(vxmPlayer player) {
    return player.sizeSpec;
  }
  
  public static String PLAYER_NAME;
}
