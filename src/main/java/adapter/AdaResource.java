/*
 * Static helpers over two file sources: a per-app folder on external storage and the app's bundled
 * assets. initialize must run first; it stores the context and builds the folder path, ending in
 * "/", from the app_name_en string resource, so the other methods append relative names to it
 * directly. When useUpdate is on, resource lookups prefer a copy under the update subfolder and
 * fall back to assets.
 */
package adapter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AdaResource {
	
	protected static Context context;
	
	private static String				directory;
	public static final String			UpdateDirectory		= "update";
	
	private static boolean              useUpdate;
	
	/**
	 * Recursively deletes the folder, then recreates it with its update subfolder.
	 */
	public static void clearBaseDirectory(){
		deleteAll(new File(directory));
		new File(directory).mkdirs();
		new File(directory + AdaResource.UpdateDirectory).mkdirs();
	}
	
	/**
	 * Depth first, so directories are emptied before File.delete is tried on them; failures are
	 * ignored.
	 */
	private static void deleteAll(File file){
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteAll(f);
		file.delete();
	}
	
	public static void deleteFile(String file){
		File f = new File(directory + file);
		f.delete();
	}
	
	public static boolean fileIsExist(String file){
		return new File(directory + file).exists();
	}
	
	public static String getBaseDirectory(){
		return directory;
	}
	
	/**
	 * Returns null and prints the trace if the file cannot be opened; the caller must close the
	 * stream.
	 */
	public static InputStream getFileContent(String file){
		InputStream is = null;
		try{
			is = new FileInputStream(directory+file);
		}catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return is;
	}
	
	public static String[] getFileList(String file){
		return new File(directory + file).list();
	}

	/**
	 * Available bytes on external storage, multiplied as long so block size times count cannot
	 * overflow int.
	 */
	public static long getFreeSpace(){
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
	}
	
	/**
	 * Creates the parent directories for a slash-separated entry name and returns the leaf file;
	 * e.g. "a/b/c.png" creates base/a/b and returns base/a/b/c.png.
	 */
	private static File getRealFileName(String baseDir, String absFileName) {
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				ret = new File(ret, dirs[i]);
			}
		}
		if (!ret.exists())
			ret.mkdirs();
		ret = new File(ret, dirs[dirs.length - 1]);
		return ret;
	}
	
	/**
	 * Returns null when neither an update copy nor an asset exists.
	 */
	public static InputStream getResourceContent(String res){
	    if( useUpdate ){
	        String path = AdaResource.UpdateDirectory + "/" + res;
	        if( fileIsExist(path) )
	            return getFileContent(path);
	    }
	    InputStream is = null;
	    try {
	        is = context.getAssets().open(res);
        } catch (Exception e) {}
	    return is;
	}
	
	public static void initialize(Context context) {
		AdaResource.context = context;
		String packageString = context.getString(
				context.getResources().getIdentifier("app_name_en", "string",
						context.getPackageName()));
		directory = Environment.getExternalStorageDirectory() + "/"
				+ packageString + "/";
		new File(directory).mkdirs();
		new File(directory + UpdateDirectory).mkdirs();
	}
	
	
	/**
	 * Probes for the asset by opening and closing it.
	 */
	public static boolean resourceIsExist(String res){
	    boolean result = true;
	    if( useUpdate ){
	        String path = AdaResource.UpdateDirectory + "/" + res;
	        if( fileIsExist(path) ) return true;
	    }
	    try {
	        context.getAssets().open(res).close();
	    } catch (Exception e) {
	        result = false;
	    }
	    return result;
	}
	
	/**
	 * Writes or appends content; failures are printed, not thrown.
	 */
	public static void setFileContent(String file,byte[] content,boolean append){
		try{
			OutputStream os = new FileOutputStream(directory+file, append);
			os.write(content);
			os.close();
		}catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Extracts each file entry of a zip in the base folder into file_path, skipping files that
	 * already exist unless force is set. An entry whose name resolves outside the target folder,
	 * for example through "..", throws a RuntimeException before it is written.
	 */
	public static void unzipFile(String zip_file, String file_path, boolean force) throws Exception {
		File old_file = new File(directory + zip_file);
		if (!old_file.exists())
			throw new RuntimeException("Cann't found file " + zip_file);
		File path = new File(directory + file_path);
		if (!path.exists())
			path.mkdir();
		if (!path.isDirectory() || !path.canWrite())
			throw new RuntimeException("Invalid directory " + file_path);
		@SuppressWarnings("resource")
		ZipFile zp = new ZipFile(old_file);
		Enumeration<?> entries = zp.entries();
		// The trailing separator stops a sibling folder sharing the name prefix from passing the
		// startsWith check.
		String basePath = path.getCanonicalPath() + File.separator;
		byte[] buf = new byte[1024];
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.isDirectory())
				continue;
			String entryPath = new File(path, entry.getName()).getCanonicalPath();
			if (!entryPath.startsWith(basePath))
				throw new RuntimeException("Invalid entry " + entry.getName());
			File target = getRealFileName(path.getAbsolutePath(),
					entry.getName());
			if (!force && target.exists())
				continue;

			OutputStream os = new BufferedOutputStream(new FileOutputStream(
					target));
			InputStream is = new BufferedInputStream(zp.getInputStream(entry));
			int read = 0;
			while ((read = is.read(buf, 0, 1024)) != -1) {
				os.write(buf, 0, read);
			}
			is.close();
			os.close();
		}
		zp.close();
	}
	
	public static void useUpdate(boolean use){
	    useUpdate = use;
	}
	
}
