/*
 * Runs the game as a MIDlet. The first startApp builds the shared statics, loads data, creates the
 * canvas and starts its thread, measuring how much memory the canvas takes. Later startApp calls
 * clear paused and restore music that was playing when pauseApp ran. destroyApp stops sound and
 * frees the renderer, combat state and images.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DoomRPG extends MIDlet {
	public static DoomRPG app;
	public static DoomCanvas game;
	
	public static Random random;
	
	public static Display display;
	public static Runtime runtime;
	
	public static long freeMemoryAtStart;
	
	/**
	 * Recorded by pauseApp before stopping the track, so startApp can resume the music.
	 */
	public boolean musicWasPlaying;
	
	public final void startApp() {
		// initialises the game on the first launch
		
		if (DoomRPG.game == null) {
			DoomRPG.runtime = Runtime.getRuntime();
			DoomRPG.display = Display.getDisplay(DoomRPG.app = this);
			
			// 1. initialise system stuff
			System.gc();
			// Measured after a collection, as the baseline for free memory.
			DoomRPG.freeMemoryAtStart = DoomRPG.runtime.freeMemory();
			
			DoomRPG.random = new Random();
			
			// 2. load static game data
			DoomCanvas.loadStatics();
			
			// 3. create the canvas and measure the memory it uses
			DoomCanvas.memoryUsed = DoomRPG.runtime.freeMemory();
			DoomRPG.game = new DoomCanvas(this);
			DoomRPG.display.setCurrent(DoomRPG.game);
			DoomRPG.game.startThread();
			System.gc();
			// memoryUsed ends as the free memory before the canvas minus the free memory after it
			// and a collection.
			DoomCanvas.memoryUsed -= DoomRPG.runtime.freeMemory();
		}
		else {
			// Every lifecycle method writes paused under lockObject.
			synchronized (DoomCanvas.lockObject) {
			    DoomCanvas.paused = false;
			}
			
			if (this.musicWasPlaying)
				SoundPlayer.restoreBackground();
		}
	}
	
	public final void pauseApp() {
		synchronized (DoomCanvas.lockObject) {
            DoomCanvas.paused = true;
        }
		
		this.musicWasPlaying = SoundPlayer.isPlaying();
		SoundPlayer.stopTrack();
	}
	
	public final void destroyApp(boolean unconditional) {
		synchronized (DoomCanvas.lockObject) {
            DoomCanvas.paused = true;
        }
		
		SoundPlayer.stopTrack();
		Renderer.freeAssets();
		Combat.reset();
		DoomCanvas.freeImages(false);
	}
	
	public static final void showError(String operation, String message) {
		// shows an error alert until the user dismisses it
		
		Alert alert = new Alert(ResourceStrings.errorAlertTitle);
		alert.setType(AlertType.ERROR);
		// Alert.FOREVER keeps the alert up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		alert.setString(Template.of(ResourceStrings.errorAlertFormat)
			.addArgument(operation)
			.addArgument(message)
			.toString());
		
		DoomRPG.display.setCurrent(alert);
	}
}
