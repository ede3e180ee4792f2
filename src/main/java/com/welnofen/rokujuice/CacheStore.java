/*
 * Caches bitmaps under caller-chosen string keys. The images are kept as PNG files in a folder on
 * external storage, tracked by two maps: an index from key to file name, persisted as a serialized
 * HashMap in a .cache file, and an in-memory map of decoded bitmaps. The single instance loads the
 * index when it is first built, or starts empty if loading fails. saveCacheFile writes the image
 * and rewrites the index; getCacheFile tries memory, then disk; cacheFileExists checks the index
 * and then the file.
 */
package com.welnofen.rokujuice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CacheStore {
    /**
     * Maps each key to a file name inside cacheDir; this is the only state written back to disk.
     */
    private HashMap<String, String> cacheMap = new HashMap<String, String>();
    /**
     * Holds decoded bitmaps per key, in memory only, for the life of the instance.
     */
    private HashMap<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();
    private static final String cacheDir = "/RokuRemote/cache/";
    
    private static final String CACHE_FILENAME = ".cache";

    private static volatile CacheStore INSTANCE = null;
    
    /**
     * getCacheFile and cacheFileExists set this as a side effect to the full path of the last key
     * they looked up.
     */
    public String fileCachePath;

    private CacheStore(){
        File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
        if(!fullCacheDir.exists()) {
        	DebugMsg("Directory doesn't exist");
            cleanCacheStart();
        }
        else {
            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(fullCacheDir.toString(), CACHE_FILENAME)))) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals(HashMap.class.getName()) && !name.equals(String.class.getName())) {
                            throw new InvalidClassException(name, "Unexpected class in cache index");
                        }
                        return super.resolveClass(desc);
                    }
                };
                cacheMap = (HashMap<String, String>) is.readObject();
                is.close();
            }
            catch(StreamCorruptedException e) {
            	DebugMsg("Corrupted stream");
            	// Each caught failure resets the index to empty through cleanCacheStart, which
            	// leaves any image files already in the folder unreferenced.
            	cleanCacheStart();
            }
            catch(FileNotFoundException e) {
            	DebugMsg("File not found : "+fullCacheDir.toString());
            	cleanCacheStart();
            }
            catch(IOException e) {
            	DebugMsg("Input/Output error");
            	cleanCacheStart();
            }
            catch(ClassNotFoundException e) {
            	DebugMsg("Class not found");
            	cleanCacheStart();
            }
            finally {
            	try { if (is != null) is.close(); } catch (IOException e) { }
            }
        }
    }
    
    /**
     * Empties the index and creates the folder if needed. It adds a .nomedia file so the Android
     * media scanner skips the cached images; existing image files are not deleted.
     */
    private void cleanCacheStart() {
    	cacheMap = new HashMap<String, String>();
        final File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
        fullCacheDir.mkdirs();
        final File noMedia = new File(fullCacheDir.toString(), ".nomedia");
        try {
			noMedia.createNewFile();
			DebugMsg("Cache created: "+fullCacheDir.toString());
		} catch (IOException e) {
			DebugMsg("Couldn't create .nomedia file");
			e.printStackTrace();
		}
    }
  
    /**
     * Re-checks under the lock so that threads racing through getInstance build only one
     * CacheStore; because INSTANCE is volatile, the unlocked check sees a fully built object.
     */
    private static synchronized void createInstance(){
        if (INSTANCE == null) {
            INSTANCE = new CacheStore();
        }
    }
    
    public static CacheStore getInstance(){
    	if(INSTANCE == null) createInstance();
        return INSTANCE;
    }
    
    public void saveCacheFile(final String cacheUri, final Bitmap image){
        File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
        // The name comes from the clock: day, month, two-digit year, 12-hour hour, minutes,
        // seconds and milliseconds, giving 15 digits plus .PNG.
        final String fileLocalName = new SimpleDateFormat("ddMMyyhhmmssSSS").format(new Date()) + ".PNG";
        File fileUri = new File(fullCacheDir.toString(), fileLocalName);
        FileOutputStream outStream = null;
        ObjectOutputStream os = null;
        try {
            outStream = new FileOutputStream(fileUri);
            image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
            // Entries are added only after the PNG is written and closed, so an IOException while
            // compressing leaves both maps unchanged.
            cacheMap.put(cacheUri, fileLocalName);
            DebugMsg("Saved file "+cacheUri+" (which is now "+fileUri.toString()+") correctly");
            bitmapMap.put(cacheUri, image);
            // The whole map is rewritten on every save; if this write fails, memory holds the new
            // entry but the .cache file does not.
            os = new ObjectOutputStream (new BufferedOutputStream (new FileOutputStream(new File(fullCacheDir.toString(), CACHE_FILENAME))));
            os.writeObject (cacheMap);
            os.close ();
        } catch (final FileNotFoundException e) {
        	DebugMsg("Error: File "+cacheUri+" was not found!");
            e.printStackTrace();
        } catch (final IOException e) {
        	DebugMsg("Error: File could not be stuffed!");
            e.printStackTrace();
        } finally {
            // Closed on the error paths too; closing again after a good write does nothing.
            try { if (outStream != null) outStream.close(); } catch (IOException e) { }
            try { if (os != null) os.close(); } catch (IOException e) { }
        }
    }
    
    public Bitmap getCacheFile(final String cacheUri){
        Bitmap bm = null;
        // A memory hit skips the disk. Otherwise the index supplies the file name, and the decoded
        // result is stored, null included, so a failed decode is not retried.
        if(bitmapMap.containsKey(cacheUri)) {
        	bm = bitmapMap.get(cacheUri);
        }
        else if(cacheMap.containsKey(cacheUri)){
            final String fileLocalName = cacheMap.get(cacheUri);
            final File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir); 
            final File fileUri = new File(fullCacheDir.toString(), fileLocalName);
            fileCachePath = fileUri.toString();
            // A key still in the index whose file is gone yields null, yet fileCachePath still
            // points at the missing path.
            if (fileUri.exists()) {
            	bm = BitmapFactory.decodeFile(fileUri.toString());
            	bitmapMap.put(cacheUri, bm);
            }
       }
       return bm;
    }
    
    public boolean cacheFileExists(final String cacheUri){
    	fileCachePath = null;
    	// Null or empty keys and keys not in the index return false and leave fileCachePath null;
    	// any known key sets the path whether or not its file exists.
    	if (cacheUri == null || cacheUri.length() < 1) return false;
        String fileLocalName = cacheMap.get(cacheUri);
        if (fileLocalName == null) return false;
        File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir); 
        if (fullCacheDir == null) return false;
        String fullCacheDirString = fullCacheDir.toString();
        File fileUri = new File(fullCacheDirString, fileLocalName);
        fileCachePath = fileUri.toString();
        if (fileUri.exists()) return true;
        else return false;
        
    }
    
    private void DebugMsg(final String s) {
    	Log.w("Juice Cache", s);
    }
    
    
}
