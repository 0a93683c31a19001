/*
 * Writes a zip archive to the _zipFile path. It holds each asset listed in _files, followed by
 * script-NJR.html from myScreenplays on external storage. The constructor only stores its
 * arguments and builds the HTML path; zip() does the work in one pass, copying each source into
 * its own entry in 2048-byte chunks.
 */
package com.solvefen.thirdparties;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
  private static final int BUFFER = 2048;

  private String[] _files;
  private String _zipFile;
  private AssetManager _aM;
  private String _guion;

  public Compress(String[] files, String zipFile,AssetManager am) {
    _files = files;
    _zipFile = zipFile;
    _aM=am;
    // The path is fixed here, but the file only has to exist when zip() runs.
    _guion= Environment.getExternalStorageDirectory()+ "/myScreenplays/script-NJR.html";
  }

  public void zip() {
    try  {
    	FileOutputStream dest = new FileOutputStream(_zipFile);
    	ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
          dest));
      byte data[] = new byte[BUFFER];
      int i,count;
      for( i= 0; i < _files.length; i++) {
        Log.v("Compress", "Adding: " + _files[i]);
        InputStream fi = _aM.open(_files[i]);
        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

        // The entry keeps only the part after the last slash, so "html/style.css" becomes
        // "style.css"; a name with no slash gives -1 + 1 = 0, the whole string.
        ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
        out.putNextEntry(entry);
        while((count = origin.read(data, 0, BUFFER)) != -1) {
          out.write(data, 0, count);
        }
        origin.close();
      }
      // The exported script itself comes from external storage, not the assets
      FileInputStream fis = new FileInputStream(_guion);
      BufferedInputStream origin = new BufferedInputStream(fis, BUFFER);
      ZipEntry entry = new ZipEntry(_guion.substring(_guion.lastIndexOf("/") + 1));
      out.putNextEntry(entry);
      while((count = origin.read(data, 0, BUFFER)) != -1) {
    	  out.write(data, 0, count);
      }
      origin.close();
      // Closing writes the zip's central directory, without which the archive cannot be read.
      out.close();
    } catch(Exception e) {
      e.printStackTrace();
    }

  }
}
