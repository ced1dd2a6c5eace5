/*
 * Stores named text and byte streams as files in either the app's cache directory or its private
 * files area, chosen once by the useCacheDir flag. Writes go through openOutput and reads through
 * openExisting, which first asks exists so that a missing name gives null rather than an
 * exception. readString and purge work together: an empty file read back is deleted. openCacheFile
 * and saveStream always use the cache directory, whatever the flag says. getLastModified is a
 * static helper over an HTTP response's header map.
 */
package app.filecache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.http.Logger;
import app.http.HttpResponse;
import app.http.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public final class FileCache {
   /**
    * Receives error and debug messages from every failing or purging operation.
    */
   private final Logger logger;
   /**
    * Fixed at construction. When true, files live under getCacheDir(); otherwise they go through
    * openFileOutput/openFileInput/fileList/deleteFile.
    */
   private final boolean useCacheDir;

   public FileCache(Logger logger, boolean useCacheDir) {
      this.logger = logger;
      this.useCacheDir = useCacheDir;
   }

   /**
    * Creates the cache directory when it is missing so that FileOutputStream does not fail on a
    * missing parent. A new FileOutputStream also truncates, so both branches replace earlier
    * content.
    */
   private FileOutputStream openOutput(Context context, String name) throws FileNotFoundException {
      if(this.useCacheDir) {
         File cacheDir = context.getCacheDir();
         if(!cacheDir.exists()) {
            cacheDir.mkdirs();
         }
         return new FileOutputStream(new File(cacheDir, name));
      }
      // Private mode overwrites an existing file rather than appending to it.
      return context.openFileOutput(name, Context.MODE_PRIVATE);
   }

   /**
    * Looks the header up under two exact key spellings and returns the first value of the first
    * non-empty list. It returns null when there are no headers or neither key has a value.
    */
   public static String getLastModified(HttpResponse response) {
      if(response.headers != null) {
         List values = (List)response.headers.get("Last-Modified");
         if(values != null && values.size() > 0) {
            return (String)values.get(0);
         }

         values = (List)response.headers.get("LAST-MODIFIED");
         if(values != null && values.size() > 0) {
            return (String)values.get(0);
         }
      }

      return null;
   }

   /**
    * Returns null for a missing name, for a cache directory that does not exist, or on an IO
    * error. The caller owns the returned stream and must close it.
    */
   private FileInputStream openExisting(Context context, String name) {
      if(!this.exists(context, name)) {
         return null;
      } else {
         try {
            FileInputStream input;
            if(this.useCacheDir) {
               File cacheDir = context.getCacheDir();
               if(cacheDir.exists()) {
                  input = new FileInputStream(new File(cacheDir, name));
                  return input;
               }

               input = null;
            } else {
               input = context.openFileInput(name);
            }

            return input;
         } catch (IOException e) {
            this.logger.log(Log.ERROR, FileCache.class, "Error in opening file", e);
            return null;
         }
      }
   }

   /**
    * Compares names exactly against a listing of the chosen directory. An empty or null name is
    * always absent. Example with files a and b: searching for b stops at index 1 and gives true;
    * searching for c runs the index to 2, which sets it to -1 and gives false.
    */
   public boolean exists(Context context, String name) {
      boolean found = false;
      if(TextUtils.isEmpty(name)) {
         found = false;
      } else {
         if(this.useCacheDir) {
            // listFiles returns null when the directory cannot be listed, and that case counts as
            // not found.
            File[] files = context.getCacheDir().listFiles();
            if(files != null) {
               int count = files.length;
               int index = 0;

               while(true) {
                  if(index >= count) {
                     break;
                  }

                  if(files[index].getName().equals(name)) {
                     found = true;
                     break;
                  }

                  ++index;
               }
            }

            return found;
         }

         String[] fileNames = context.fileList();
         found = false;
         if(fileNames != null) {
            int count = fileNames.length;
            int index = 0;

            while(true) {
               if(index >= count) {
                  index = -1;
                  break;
               }

               if(fileNames[index].equals(name)) {
                  break;
               }

               ++index;
            }

            if(index != -1) {
               return true;
            }
         }
      }

      return found;
   }

   /**
    * Ignores useCacheDir. Any failure, including a missing file, is swallowed and gives null.
    */
   public FileInputStream openCacheFile(Context context, String name) {
      FileInputStream result;
      try {
         File cacheDir = context.getCacheDir();
         if(!cacheDir.exists()) {
            cacheDir.mkdirs();
         }

         result = new FileInputStream(new File(cacheDir, name));
      } catch (Exception e) {
         return null;
      }

      return result;
   }

   /**
    * Does nothing when exists reports the name absent. In cache mode only a regular file is
    * deleted, so a directory with that name stays.
    */
   public void purge(Context context, String name) {
      if(this.exists(context, name)) {
         if(this.useCacheDir) {
            File file = new File(context.getCacheDir().getAbsolutePath(), name);
            if(file.isFile()) {
               file.delete();
               this.logger.debug(FileCache.class, "file " + name + " purged");
            }
         } else {
            context.deleteFile(name);
         }
      }

   }

   /**
    * Returns the whole file as text, or null when the file is absent or reading fails. The stream
    * is closed in every path.
    */
   public String readString(Context context, String name) {
      FileInputStream input = null;
      try {
         input = this.openExisting(context, name);
         if(input == null) {
            return null;
         }

         String content = StreamUtil.readToString(input, this.logger);
         // an empty cache file is removed
         if(TextUtils.isEmpty(content)) {
            this.purge(context, name);
         }

         return content;
      } catch (IOException e) {
         this.logger.log(Log.ERROR, FileCache.class, "Error opening file", e);
         return null;
      } finally {
         StreamUtil.closeQuietly(input);
      }
   }

   /**
    * Returns true only after the text has been written and flushed. An empty name is rejected
    * before any file is opened.
    */
   public boolean writeString(Context context, String name, String content) {
      if(TextUtils.isEmpty(name)) {
         return false;
      }

      OutputStream output = null;
      OutputStreamWriter writer = null;
      try {
         output = this.openOutput(context, name);
         writer = new OutputStreamWriter(output);
         writer.write(content);
         writer.flush();
         return true;
      } catch (IOException e) {
         this.logger.log(Log.ERROR, FileCache.class, "Error in writing file", e);
         return false;
      } finally {
         // The writer is closed before the underlying stream it wraps.
         StreamUtil.closeWriter(writer);
         StreamUtil.closeOutputStream(output);
      }
   }

   /**
    * Copies the stream into a cache file in 2048-byte chunks and returns a file URI, or null on a
    * null input or IO error. For example, 5000 bytes are read as 2048, 2048 and 904, and then read
    * returns -1. The input stream is left open for the caller.
    */
   public Uri saveStream(InputStream input, Context context, String name) {
      if(input == null) {
         return null;
      }

      FileOutputStream output = null;
      try {
         File cacheDir = context.getCacheDir();
         if(!cacheDir.exists()) {
            cacheDir.mkdirs();
         }

         File file = new File(cacheDir, name);
         output = new FileOutputStream(file);

         byte[] buffer = new byte[2048];
         while(true) {
            int read = input.read(buffer);
            if(read <= 0) {
               break;
            }

            output.write(buffer, 0, read);
         }

         output.flush();
         return Uri.fromFile(file);
      } catch (IOException e) {
         this.logger.log(Log.WARN, FileCache.class, "There was an IO Stream related error", e);
         return null;
      } finally {
         StreamUtil.closeOutputStream(output);
      }
   }
}
