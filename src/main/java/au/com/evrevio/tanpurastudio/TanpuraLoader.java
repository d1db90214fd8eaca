/*
 * Work runs on a background thread started by startLoading, which creates the audio engine and
 * then tries to read the taal list and register its files. If any file is missing, it copies
 * assets and retries, and it starts the app's audio thread whether or not loading succeeded.
 * loadTaals parses data_tanpura.plist, rebuilds the app's per-instrument lists so they stay
 * index-aligned, and records every missing path in missingFiles. Progress is a shared 0-100 float:
 * the copy pass adds 50 points, and the load pass spreads whatever remains over the taals. Both
 * push progress into loaderThread, whose fields the UI reads through the getters. startReload
 * reruns loadTaals on its own thread without copying.
 */
package au.com.evrevio.tanpurastudio;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import plist.PlistParser;

import au.com.evrevio.audioengine.audioenginewrapper.TanpuraAudioEngineWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the bundled .wav assets into app storage and registers each taal's file with the audio
 * engine, reporting progress through loaderThread.
 */
public class TanpuraLoader {

	/**
	 * Supplies the app context, the assets and the TanpuraApp application object for as long as
	 * the loader lives.
	 */
	private Activity activity;
	
	public TanpuraLoader(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1, writing only bytesRead so the last short chunk
	 * adds no stale bytes; neither stream is closed here.
	 */
	private static void copyStream(InputStream input, OutputStream output) throws IOException
	 {
	     byte[] buffer = new byte[1024]; 
	     int bytesRead;
	     while ((bytesRead = input.read(buffer)) != -1) {
	         output.write(buffer, 0, bytesRead);
	     }
	 }
	
	
	/**
	 * Walks the top-level asset listing and copies each .wav entry into the app's files directory
	 * unless a file of that name is already there. Returns false only when listing the assets
	 * throws IOException.
	 */
	private boolean copyAssets(AssetManager assetManager) {
		 boolean success;
		 // getFileStreamPath("") resolves to the app's private files directory itself, the same
		 // base that loadTaals reads from.
		 File path = activity.getApplicationContext().getFileStreamPath("");
		 try {
		   String[] files = assetManager.list("");
		   // Every listed entry, copied or not, advances progress equally so the whole pass adds
		   // 50: with 20 entries that is 2.5 per entry; an empty listing skips the loop.
		   float increment = 50.0f/files.length;
		   for (int i = 0; i < files.length; i++) {
			   
			   //Is this a file(contains a dot)
			   if(files[i].lastIndexOf('.') > 0) {
			   
			   
				   // Swaps the extension for .wav; for the .wav entries that are actually copied
				   // this keeps the same name, e.g. tabla.wav becomes files-dir/tabla.wav.
				   String copypath = path.getPath() + "/" + files[i].substring(0,files[i].lastIndexOf('.'))+".wav";
				   
				   
				   
				   //Only copy the wave files
				   if(files[i].endsWith(".wav")) {
					   // A file already present is left as is and never recopied.
					   if(new File(copypath).exists()) {
						   
					   } else {
						   copyAsset(assetManager, files[i],copypath);
					   }					   
				   }
			   
			   }
			   progress = progress + increment;
			   float limit = 10.0f;
			   if(0.0f > 0.0f)
				   limit = 0.0f/0.0f;
			   // The second value is 10 per entry still to visit: at i=0 of 20 entries it is 200,
			   // falling to 10 on the last entry.
			   loaderThread.setProgress(progress,limit * (files.length - i));
			   
		   }
		   
		   
		   success = true;
		 } catch (IOException e) {
		   success = false;
		 }
		 return success;
		}
	
	/**
	 * Opens the asset, creates the target and streams it across; try-with-resources closes both
	 * streams even when a step throws, and any exception makes it return false.
	 */
	private static boolean copyAsset( AssetManager assetManager, String fromAssetPath, String toPath )
	{
	    boolean is_ok = true;
	    try ( InputStream in = assetManager.open( fromAssetPath ) )
	    {
	        new File( toPath ).createNewFile();
	        try ( OutputStream out = new FileOutputStream( toPath ) )
	        {
	            copyStream( in, out );
	            out.flush();
	        }
	    }
	    catch ( Exception e )
	    {
	        is_ok = false;
	        // A part-written file would pass the exists check on the retry, so it goes.
	        new File( toPath ).delete();
	        e.printStackTrace();
	    }
	    return is_ok;
	}
	
	
	/**
	 * Set only when loadTaals finds every file; the loader's retry loop stops once it is true.
	 */
	public boolean filesLoaded = false;
	
	/**
	 * Each call starts a new thread on the same loaderThread instance, so its progress and status
	 * fields are shared.
	 */
	public void startLoading() {
		new Thread(loaderThread).start();
	}
	
	/**
	 * Shared progress in points out of 100; copyAssets and loadTaals add to it, and run resets it
	 * to 0 before each attempt.
	 */
	public float progress = 0.0f;
	
	
	//Returns true if success
	public boolean loadTaals(boolean checkAll) {
		// Cleared so that after each call the list holds only what this call found missing.
		missingFiles.clear();
		File path = activity.getApplicationContext().getFileStreamPath("");
		
		TanpuraApp appcontext = ((TanpuraApp) activity.getApplication());
		
		//Check if the first file exists
		String dataPath = path.getPath()+"/";
		Log.d("Files","Tanpura: " + dataPath + "Miraj_SaDha.wav");
		// Miraj_SaDha.wav is a quick presence check: if it is absent the method returns at once
		// with just that path listed, before the plist is read, which sends run into copying
		// assets.
		if (!(new File(dataPath + "Miraj_SaDha.wav").exists())) {
			missingFiles.add(dataPath + "Miraj_SaDha.wav");
			return false;
		}
		
		boolean success = true;
		
        //Load Plist files
        try {
        	
        	StringBuffer strContent = new StringBuffer(1024);
        	InputStream is = activity.getResources().getAssets().open("data_tanpura.plist"); 
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
    		String line=null;
    		// readLine drops line terminators, so the plist reaches the parser as one string with
    		// no newlines between the original lines.
    		while((line=reader.readLine())!=null)
    			strContent.append(line);
    		
    		reader.close();
    		
    		
        	
			// The top level maps each instrument name to a dictionary with a Taals dictionary and
			// a TuningCoeff string; a failed cast or lookup is caught below and fails the load.
			HashMap<String,Object> plist = (HashMap<String,Object>) PlistParser.parse(strContent.toString());
			
			
			//First pass
			int totalfiles = 0;
		    //Load the instruments
	        for (@SuppressWarnings("rawtypes") Map.Entry pair : plist.entrySet()) {
	            @SuppressWarnings("unchecked")
				HashMap<String,Object> currentinstrument = (HashMap<String,Object>) pair.getValue();
	            
	            //Get the taals
	            @SuppressWarnings("unchecked")
	            HashMap<String,Object> taals = (HashMap<String,Object>) currentinstrument.get("Taals");
	            // This first pass only counts taals across all instruments, so the progress step
	            // is known before any file is checked.
	            totalfiles = totalfiles + taals.size();
	            
	        }	        
	        this.totalTaals = totalfiles;
	        this.loadedTaals = 0;
	        
	        // Spreads the remaining progress over every taal: after a 50-point copy pass and 25
	        // taals, each found file adds 2; missing files add nothing, so progress stays below
	        // 100 when any is absent.
	        float progressincrement = (100.0f-this.progress)/this.totalTaals;
	        float limit = (100.0f-this.progress);
	        
	        //Start the main pass
	        appcontext.instrumentNames.clear();
	        // The app lists are rebuilt from empty and appended to once per instrument, so
	        // position k in each refers to the same instrument.
	        appcontext.taals.clear();
	        appcontext.firstRaagIndexGroups.clear();
    		appcontext.firstRaagIndices.clear();
    		appcontext.raagGroups.clear();
    		
    		// Engine slots are numbered across all instruments, not per instrument, and advance
    		// only for files that exist, so registered indices run 0, 1, 2 without gaps.
    		int audiofileindex = 0;
			int raagindex = 0;
	        for (@SuppressWarnings("rawtypes") Map.Entry pair : plist.entrySet()) {
		        	//Add the instrument name
		        	String instrumentname = (String) pair.getKey();
					HashMap<String,Object> currentinstrument = (HashMap<String,Object>) pair.getValue();
					
					
					// A missing or non-numeric TuningCoeff throws here and fails the whole load.
					@SuppressWarnings("unused")
					float tuningcoeff = Float.parseFloat((String) currentinstrument.get("TuningCoeff"));
					
					@SuppressWarnings("unchecked")
					HashMap<String,Object> taals = (HashMap<String,Object>) currentinstrument.get("Taals");
					
			    	appcontext.instrumentNames.add(instrumentname);
		        	
			    	ArrayList<TaalTrack> currenttaals = new ArrayList<TaalTrack>();
			    	ArrayList<Integer> currentraaggroup = new ArrayList<Integer>();
			    	
			    	//Start setting up taals list for this instrument
			    	int firstraagindex = -1;
			    	
			    	// firstraagindex keeps the position, in this instrument's map iteration, of
			    	// the first taal not marked Hidden; it stays -1 when all are hidden or there
			    	// are none.
			    	int taalIndex = 0;
			    	for (@SuppressWarnings("rawtypes") Map.Entry taalpair : taals.entrySet()) {
			        	//Add the taal name
			        	String taalname = (String) taalpair.getKey();
						HashMap<String,Object> taalDetails = (HashMap<String,Object>) taalpair.getValue();
						
						boolean visible = true;
						// Hidden is optional; absent or false leaves the taal visible.
						Boolean hidden = (Boolean) taalDetails.get("Hidden");
						if(hidden != null && hidden)
							visible = false;
						
						firstraagindex = (visible && (firstraagindex < 0)) ? taalIndex : firstraagindex;
						
						String fileName = (String) taalDetails.get("Filename");
						
						// The track takes the current engine slot; a missing file does not consume
						// it, so that track carries the same index as the next file that is found.
						TaalTrack thetaal = new TaalTrack(taalname,visible,fileName,audiofileindex);
						
						//Add the taal
						currenttaals.add(thetaal);
						
						//Check if file exists and load it into the engine
						String filepath = dataPath+ fileName;
						
						
						// A missing file does not stop the loop, so one call gathers every missing
						// path, and the track is still listed.
						if (!(new File(filepath).exists())) {
							 success = false;
							 this.missingFiles.add(filepath);
						 } else {
							progress = progress + progressincrement;
					    	loaderThread.setProgress(progress,0);
							// Only existing files reach the engine, under the slot index just
							// stored in the track.
							appcontext.engineWrapper.addFile(audiofileindex,filepath);
							audiofileindex++;
						 }
						
						
						
						taalIndex++;
			        }
			    	
			    	//Save all the taals for this ins.
			    	appcontext.taals.add(currenttaals);
			    	// raagGroups and firstRaagIndexGroups each get an empty list per instrument,
			    	// keeping them index-aligned with instrumentNames.
			    	appcontext.raagGroups.add(new ArrayList<ArrayList<TaalTrack>>());			    	
			    	appcontext.firstRaagIndices.add(firstraagindex);
			    	appcontext.firstRaagIndexGroups.add(currentraaggroup);
			    	
			    	
		            raagindex++;
		        }
        	
			
		} catch(Exception ex) {
			// Anything appended to the app lists before the exception stays in place.
			success = false;
			ex.printStackTrace();
		}
		
		
		
		
		// On failure filesLoaded keeps its previous value.
		if(success) {
			filesLoaded = true;
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Its public fields carry state from the loading thread to the UI: running and finished
	 * bracket run, and setProgress stores the latest value and limit for the getters.
	 */
	public class LoaderThread implements Runnable {
		public void setProgress(double progressValue, double progressLimit) {
			 this.progressValue = progressValue;
			 this.progressLimit = progressLimit;
		}
		
		public boolean running = false;
		public boolean finished = false;
		
		public double progressValue = 0;
		public double progressLimit = 0;
		
		public boolean ready = false;
		
		 @Override
		 public void run() {
			running = true;
			File path = activity.getApplicationContext().getFileStreamPath("");
			
			TanpuraApp appcontext = ((TanpuraApp) activity.getApplication());
			
			finished = false;
			// A fresh engine is created on every run, replacing any earlier wrapper, before files
			// are registered with it.
			appcontext.engineWrapper = new TanpuraAudioEngineWrapper();
			appcontext.engineWrapper.createEngine();
			
			progress = 0.0f;
			
			// Trace: the first load fails, then up to two copy-and-load rounds follow; the loop
			// exits on success or when timestried reaches 2, so loadTaals runs at most three
			// times.
			if(!loadTaals(true)) {
			
				int timestried = 0;
				
				while(!filesLoaded) {
					// Reset so the copy pass again fills 0-50 and the following load fills the
					// rest.
					progress = 0.0f;
					AssetManager assetManager = activity.getResources().getAssets();
					copyAssets(assetManager);
					if(loadTaals(true))
						break;
					timestried++;
					if(timestried >= 2)
						break;
				}
			}
			
			// Reached whether or not the files ended up loaded.
			appcontext.startAudioThread();
			
			// finished turns true only after the audio thread has been started.
			finished = true;
			running = false;
		 }
	}
	
	/**
	 * Reruns loadTaals on a new thread without copying assets or creating an engine; it rebuilds
	 * the app lists, registers files again from slot 0, and progress continues from its current
	 * value.
	 */
	public void startReload() {
		new Thread(new ReloadTask()).start();
	}
	
	public class ReloadTask implements Runnable {
		@Override
		public void run() {
			loadTaals(false);
		}
	}
	
	/**
	 * These status getters read loaderThread's fields and fall back to false or 0 when it is null.
	 */
	public boolean isRunning() {
		if(loaderThread == null)
			return false;
		else
			return loaderThread.running;
	}
	
	public boolean isFinished() {
		if(loaderThread == null)
			return false;
		else
			return loaderThread.finished;
	}
	
	public boolean isReady() {
		if(loaderThread == null)
			return false;
		else
			return loaderThread.ready;
	}
	
	public double getProgressValue() {
		if(loaderThread == null)
			return 0.0;
		else
			return loaderThread.progressValue;
	}
	
	public double getProgressLimit() {
		if(loaderThread == null)
			return 0.0;
		else
			return loaderThread.progressLimit;
	}
	
	/**
	 * One instance shared by the startLoading threads and the progress updates in copyAssets and
	 * loadTaals.
	 */
	LoaderThread loaderThread = new LoaderThread();

	/**
	 * Set by the counting pass in loadTaals.
	 */
	private int totalTaals = 0;
	private int loadedTaals = 0;
	
	/**
	 * Absolute paths that loadTaals expected but did not find.
	 */
	public ArrayList<String> missingFiles = new ArrayList<String>();
}
