/*
 * Resolves Typefaces by name: a bundled asset under fonts/ is tried first, then a .ttf copy in a
 * cache directory, and last a download into that directory. Loaded faces are kept in a static
 * Hashtable shared by all instances, while each instance picks its own cache directory when it is
 * constructed. getFontPath reuses the same download steps for a given URL and returns the local
 * path. The private helpers copy and close streams for both download paths.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.StrictMode;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class FontsUtil {
    /**
     * Keyed by font name; only faces that were created successfully are stored, so a failed lookup
     * is retried on the next call.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
    private File cacheDir;
    private String FontFolderName = "";
    
    public FontsUtil(Context ctx)
    {
    	FontFolderName = ctx.getResources().getString(R.string.font_list_folder);

    	// Uses a folder named by the font_list_folder string on external storage when it is
    	// mounted, otherwise the app's internal cache directory.
    	if (Environment.getExternalStorageState().equals(
    			Environment.MEDIA_MOUNTED))
            cacheDir = new File(Environment.getExternalStorageDirectory(),
                    FontFolderName);
        else
            cacheDir = ctx.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs(); 
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1; any exception ends the copy silently, and
     * neither stream is closed.
     */
    public void CopyStream(InputStream is,OutputStream os)
    {
        try
        {
            byte[] bytes=new byte[1024];
            while(true)
            {
                int count=is.read(bytes, 0, 1024);
                if(count==-1)
                    return;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }

    public Typeface get(Context c, String name) {
		
		String path = String.format("fonts/%s.ttf", name);

		// Allows disk and network work on the calling thread, since the download below runs
		// synchronously here; the policy stays changed for this thread afterwards.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		StrictMode.setThreadPolicy(policy);
		
		// The whole lookup, download included, runs under the cache lock, so concurrent calls for
		// any font wait on each other.
		synchronized (cache) {
            if (!cache.containsKey(name)) {
            	Typeface t = null;
            	try {
					t = Typeface.createFromAsset(c.getAssets(), path);
				} catch (Exception e) {
					// not bundled: use the cached copy or download it
					String mFileName = String.format("%s.ttf", name);

		            File f = new File(cacheDir, mFileName);
		            
		            if (f.exists())
		            {
		            	t = Typeface.createFromFile(f);
		            }
		            else
		            {
		            	String url = String.format("https://static.example/font/%s.ttf",name);
		            	
			            InputStream is = null;
			            OutputStream os = null;
			            boolean done = false;
			            try {
							is = ApiClient.doGetInputStream(new URL(url));
			                os = new FileOutputStream(f);
			                // Unlike CopyStream, this passes read and write errors up, so a
			                // partial copy leaves done false and the file is deleted in finally.
			                copyStreamOrThrow(is, os);
			                os.close();
			                done = true;
			            } catch (MalformedURLException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						} finally {
							closeQuietly(is);
							closeQuietly(os);
							if (!done)
								f.delete();
						}
			            
			            try {
			            	// If the download failed, the file was deleted, createFromFile throws,
			            	// and t stays null.
			            	t = Typeface.createFromFile(new File(cacheDir,mFileName));
			            }catch(Exception e1)
	            		{
				            
	            		}
		            }
				}
            	
                
                if (t != null)
                    cache.put(name, t);
            }
            // Returns null when every source failed.
            return cache.get(name);
		} 
	}
    
    /**
     * name is used as the file name as given, with no extension added; if that file exists, no
     * download happens.
     */
    public String getFontPath(String name,String url)
    {
    	String mFileName = String.format("%s", name);

        File f = new File(cacheDir, mFileName);

        if (!f.exists())
        {
            InputStream is = null;
            OutputStream os = null;
            boolean done = false;
            try {
                is = ApiClient.doGetInputStream(new URL(url));
                os = new FileOutputStream(f);
                copyStreamOrThrow(is, os);
                os.close();
                done = true;
            } catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(is);
				closeQuietly(os);
				if (!done)
					f.delete();
			}
        }
        
        // Returned even when the download failed and the file was deleted, so the path may not
        // exist.
        return f.getAbsolutePath();
    }

    private static void copyStreamOrThrow(InputStream is, OutputStream os) throws IOException
    {
        byte[] bytes = new byte[1024];
        int count;
        while ((count = is.read(bytes, 0, 1024)) != -1)
            os.write(bytes, 0, count);
    }

    private static void closeQuietly(Closeable c)
    {
        // Skips null so the finally blocks can close streams that were never opened.
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

   
}
