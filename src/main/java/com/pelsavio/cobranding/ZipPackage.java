/*
 * Lists and unpacks the entries of a zip archive whose bytes come from a ZipStreamLoader. Every
 * read or extract call asks the loader for a fresh stream, so the loader must be able to supply
 * the archive more than once. readEntries records each entry header in _items, and the item
 * lookups and the prefix-based extract read that list. readEntries therefore has to run first, or
 * that extract fails with "Missing entry". Extraction streams the archive again from the start and
 * copies matching entries to disk, after checkInsideFolder confirms each destination resolves
 * inside the target folder.
 */
package com.pelsavio.cobranding;

import com.pelsavio.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipPackage {
   /**
    * Entry headers in archive order, filled only by readEntries; duplicates are kept, and
    * itemForName returns the first one.
    */
   Vector<ZipEntry> _items = new Vector<>();
   ZipPackage.ZipStreamLoader _zipLoader;

   public ZipPackage(ZipPackage.ZipStreamLoader zipLoader) {
      this._zipLoader = zipLoader;
   }

   /**
    * Appends every entry header to _items without clearing it, so a second call lists each entry
    * twice. Only the raw stream is closed, in the finally block, even when reading fails.
    */
   public void readEntries() throws IOException {
      InputStream raw = null;

      try {
         raw = this._zipLoader.getInputStream();
         ZipInputStream zips = new ZipInputStream(raw);

         ZipEntry ze;
         while((ze = zips.getNextEntry()) != null) {
            this.add(ze);
         }
      } finally {
         if(raw != null) {
            try {
               raw.close();
            } catch (Exception e) {
               // ignore close failure
            }
         }
      }
   }

   /**
    * Copies each entry whose name starts with prefix into targetPath with the prefix removed; for
    * example, prefix "res/" turns "res/img/a.png" into targetPath/img/a.png. The byte count for
    * each file comes from the matching header stored by readEntries.
    */
   public void extract(File targetPath, String prefix) throws IOException {
      targetPath.mkdirs();
      InputStream raw = null;

      try {
         raw = this._zipLoader.getInputStream();
         ZipInputStream zips = new ZipInputStream(raw);

         ZipEntry ze;
         while((ze = zips.getNextEntry()) != null) {
            if(ze.getName() != null && ze.getName().startsWith(prefix)) {
               String relativePath = ze.getName().substring(prefix.length());
               File newFile = new File(targetPath, relativePath);
               // Rejects names such as "res/../../x" before any directory or file is created for
               // them.
               checkInsideFolder(newFile, new File(targetPath, "."), ze.getName());
               if(ze.isDirectory()) {
                  newFile.mkdirs();
               } else {
                  ZipEntry item = this.itemForName(ze.getName());
                  if(item == null) {
                     throw new IOException("Missing entry " + ze.getName());
                  }

                  FileOutputStream fos = null;

                  try {
                     File parent = newFile.getParentFile();
                     if(parent != null) {
                        parent.mkdirs();
                     }
                     fos = new FileOutputStream(newFile);
                     byte[] buffer = new byte[8192];
                     long length = item.getSize();
                     // ZipEntry.getSize returns -1 when the header gives no size; copying could
                     // not know where to stop, so the entry is refused.
                     if(length == -1L) {
                        throw new IOException("Invalid length for zip entry " + item.getName());
                     }

                     long rd = 0L;

                     // Copies until the recorded size is reached or read returns -1 at the end of
                     // the entry.
                     while(rd < length) {
                        int juice;
                        if(length > (long)buffer.length) {
                           juice = zips.read(buffer, 0, buffer.length);
                        } else {
                           juice = zips.read(buffer, 0, (int)length);
                        }

                        if(juice <= -1) {
                           break;
                        }

                        fos.write(buffer, 0, juice);
                        rd += (long)juice;
                     }
                  } finally {
                     if(fos != null) {
                        try {
                           fos.close();
                        } catch (Exception e) {
                           // ignore close failure
                        }
                     }
                  }
               }
            }
         }
      } finally {
         if(raw != null) {
            try {
               raw.close();
            } catch (Exception e) {
               // ignore close failure
            }
         }
      }
   }

   private void add(ZipEntry item) {
      this._items.add(item);
   }

   public int size() {
      return this._items.size();
   }

   /**
    * Returns null rather than throwing for an index outside 0 to size()-1.
    */
   public ZipEntry itemAt(int index) {
      return index >= 0 && index < this._items.size()?this._items.elementAt(index):null;
   }

   /**
    * Exact, case-sensitive linear search; a null name or no match yields null.
    */
   public ZipEntry itemForName(String name) {
      if(name == null) {
         return null;
      } else {
         Iterator<ZipEntry> list = this._items.iterator();

         ZipEntry item;
         do {
            if(!list.hasNext()) {
               return null;
            }

            item = list.next();
         } while(!name.equals(item.getName()));

         return item;
      }
   }

   /**
    * Rereads the archive and writes the first entry whose name equals item's name, ignoring case,
    * into targetFile. It returns targetFile, or null if nothing matches. The byte count comes from
    * item.getSize(), so an item whose size is -1 leaves an empty file.
    */
   public File extract(ZipEntry item, File targetFile) throws IOException {
      Log.i("zipPack", "Extracting " + targetFile.getAbsolutePath());
      InputStream raw = null;
      FileOutputStream fos = null;

      try {
         raw = this._zipLoader.getInputStream();
         Log.i("zipPack", "Search " + item.getName() + " " + item.getCrc());
         ZipInputStream zips = new ZipInputStream(raw);

         ZipEntry ze;
         while((ze = zips.getNextEntry()) != null) {
            if(item.getName().equalsIgnoreCase(ze.getName())) {
               fos = new FileOutputStream(targetFile);
               byte[] buffer = new byte[8192];
               long length = item.getSize();
               long rd = 0L;

               while(rd < length) {
                  int juice;
                  if(length > (long)buffer.length) {
                     juice = zips.read(buffer, 0, buffer.length);
                  } else {
                     juice = zips.read(buffer, 0, (int)length);
                  }

                  if(juice <= -1) {
                     break;
                  }

                  fos.write(buffer, 0, juice);
                  rd += (long)juice;
               }

               return targetFile;
            }
         }

         return null;
      } finally {
         if(raw != null) {
            try {
               raw.close();
            } catch (Exception e) {
               // ignore close failure
            }
         }

         if(fos != null) {
            try {
               fos.close();
            } catch (Exception e) {
               // ignore close failure
            }
         }
      }
   }

   /**
    * Places the entry under targetFolder by its full name and checks that the path stays inside
    * that folder before extracting.
    */
   public File extract(ZipEntry item, String targetFolder) throws IOException {
      File targetFile = new File(targetFolder, item.getName());
      checkInsideFolder(targetFile, new File(targetFolder, "."), item.getName());
      return this.extract(item, targetFile);
   }

   /**
    * Compares canonical paths, so ".." segments are resolved first. With base /data/out, a file
    * resolving to /data/out/a passes, while /data/x fails. The trailing separator on basePrefix
    * keeps /data/outside from matching /data/out.
    */
   private static void checkInsideFolder(File file, File folder, String entryName) throws IOException {
      String base = folder.getCanonicalPath();
      String path = file.getCanonicalPath();
      String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
      if(!path.equals(base) && !path.startsWith(basePrefix)) {
         throw new IOException("Entry outside target folder " + entryName);
      }
   }

   /**
    * Must return a new stream over the whole archive on each call; the caller closes it.
    */
   public interface ZipStreamLoader {
      InputStream getInputStream() throws IOException;
   }
}
