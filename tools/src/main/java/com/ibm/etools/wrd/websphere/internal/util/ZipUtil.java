/*
 * Builds and edits zip archives on the local file system for application deltas.
 * createRemotePartialZip writes the new and modified files of an ApplicationDelta into one
 * archive, along with per-module props entries that list deleted paths, as derived by
 * getDeletePropInfo. The add and remove methods edit an existing archive by streaming its entries
 * into a ".tmp" copy, replacing or dropping one entry, then swapping the copy in for the original;
 * addFoldertoZip calls addFiletoZip once per file. All byte copying goes through baseTransfer,
 * which borrows a 32 KiB buffer from a shared, synchronized pool. File paths are normalized to the
 * platform separator, and entry names to "/".
 */
package com.ibm.etools.wrd.websphere.internal.util;

import com.ibm.etools.wrd.websphere.ApplicationDelta;
import com.ibm.etools.wrd.websphere.ApplicationDeltaInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ZipUtil {
    public static final int TRANSFER_BUFFER_SIZE = 32 * 1024;
    /**
     * Every buffer the pool has ever allocated; releaseBuffer uses it to accept only buffers that
     * came from allocateBuffer.
     */
    protected static Vector transferBuffers = new Vector();
    /**
     * Free buffers waiting for reuse, and also the lock for both vectors; nothing in this class
     * removes entries from transferBuffers, so the pool only grows, up to the peak number of
     * concurrent transfers.
     */
    protected static Vector availableBuffers = new Vector();

    public static void createRemotePartialZip(ApplicationDelta delta, String destinationPath, String zipName) throws IOException{

        List files = new ArrayList();
        files.addAll(delta.getNewFiles());
        files.addAll(delta.getModifiedFiles());
        List deletedFiles = delta.getDeletedFiles();
        // When nothing changed, the method returns before deleteZip, so an earlier archive with
        // this name stays in place.
        if(files.isEmpty() && deletedFiles.isEmpty()){ return; }

        String zipFileName = convertFileSeparator(zipName);
        String destinationFolder = convertFileSeparator(destinationPath);
        destinationFolder = endWithFileSeparator(destinationFolder);

        // delete old zip file
        deleteZip(destinationFolder, zipFileName);
        FileInputStream fis=null;

        //create Folder enclosing
        File file = new File(destinationFolder);
        file.mkdir();
        ZipOutputStream out = null;
        // New and modified files become entries named by their EAR path with "/" separators;
        // resources that are not files are skipped.
        for (Iterator iter = files.iterator(); iter.hasNext();) {
		    ApplicationDeltaInfo deltaInfo = (ApplicationDeltaInfo)iter.next();
		    IResource dlta = deltaInfo.getDeltaFile();
		    if(dlta.getType() != IResource.FILE) continue;
		    String destFileLoc = convertForwardSlash(deltaInfo.getEarPath());
		    ZipEntry entry = new ZipEntry(destFileLoc);
		    fis = new FileInputStream(dlta.getLocation().toOSString());
			// The stream is created lazily, so if every resource in the delta is a folder, no
			// archive exists afterwards, because the old one was already deleted.
			if (out == null) {
			    out = new ZipOutputStream(new FileOutputStream(
						destinationFolder + zipFileName));
			}
		    out.putNextEntry(entry);
		    baseTransfer("",fis,"", out);
			fis.close();
	    	out.closeEntry();

		}
		StringBuffer sb = null;
        // Process list of deltafiles to be deleted

        Map deleteProps = new HashMap();
        for (Iterator iter = deletedFiles.iterator(); iter.hasNext();) {
		    ApplicationDeltaInfo deltaInfo = (ApplicationDeltaInfo)iter.next();
		    IResource dlta = deltaInfo.getDeltaFile();
		    if(dlta.getType() != IResource.FILE) continue;
		    String earlocation = convertFileSeparator(deltaInfo.getEarPath());
		    // The leading separator makes getDeletePropInfo see the first path segment as the
		    // top-level module; without it, "web.war/x.jsp" would split after "web.war" and pick
		    // the wrong component.
		    if(!earlocation.startsWith(File.separator)) earlocation = File.separator+earlocation;
		    String[] earCompPaths = getDeletePropInfo(earlocation);
		    if(earCompPaths.length >0){
			    // Deleted paths are grouped by props entry name, so each module gets one entry
			    // holding its paths, one per line.
			    if(deleteProps.containsKey(earCompPaths[0])) sb = (StringBuffer)deleteProps.get(earCompPaths[0]);
			    else {
			        sb = new StringBuffer();
			        deleteProps.put(earCompPaths[0], sb);
			    }
			    sb.append(earCompPaths[1]).append("\n");;
		    }
		}


        Set entries = deleteProps.entrySet();
        for (Iterator i = entries.iterator(); i.hasNext();) {
		    Map.Entry e = (Map.Entry) i.next();
		    String fName = (String) e.getKey();
		    // The text is encoded with the platform default charset.
		    byte[] dbytes = ((StringBuffer) e.getValue()).toString().getBytes();
		    ByteArrayInputStream bis = new ByteArrayInputStream(dbytes);
		    ZipEntry entry = new ZipEntry(fName);
		    if (out == null) {
			    out = new ZipOutputStream(new FileOutputStream(
						destinationFolder + zipFileName));
			}
		    out.putNextEntry(entry);
		    baseTransfer("",bis,"", out);
		    bis.close();
		    out.closeEntry();
		}


        if(out !=null) out.close();
	}

    /**
     * Maps an EAR path that starts with a separator to {props entry name, path to delete}, or to
     * an empty array for MANIFEST.MF or a path without separators. With '/' as separator,
     * "/web.war/WEB-INF/web.xml" gives {"/web.war/META-INF/ibm-partialapp-delete.props",
     * "WEB-INF/web.xml"}; "/META-INF/a.xml" gives {"/META-INF/ibm-partialapp-delete.props",
     * "META-INF/a.xml"}; and "/x.txt" gives the EAR-level props with "x.txt".
     */
    private static String[] getDeletePropInfo(String Fullpath){
        String propFileName = File.separator+"META-INF"+File.separator+"ibm-partialapp-delete.props";
        int modLen =1;
        int index1 = Fullpath.indexOf(File.separator);
        // Falls back to '/' so paths still split on platforms where the separator is a backslash.
        if(index1 == -1) index1 = Fullpath.indexOf('/');
        int index2 = Fullpath.indexOf(File.separator, index1+modLen);
        if(index2 == -1) index2 = Fullpath.indexOf('/', index1+modLen);
        if(index1 == -1) return new String[]{};
        if((Fullpath.substring(Fullpath.lastIndexOf(File.separator)+1)).equalsIgnoreCase("MANIFEST.MF")) return new String[0];
        if(index2 == -1){
           String down = Fullpath.substring(index1+modLen);
           return new String[]{convertForwardSlash(propFileName), down};
        }
        else{
            String comp = Fullpath.substring(index1+modLen,index2);
            if(comp.equalsIgnoreCase("META-INF")){
                String down = Fullpath.substring(index1+modLen);
                return new String[]{convertForwardSlash(propFileName), convertForwardSlash(down)};
            }else{
                String pathInModule = Fullpath.substring(index2+modLen);
                return new String[]{convertForwardSlash(File.separator+comp+propFileName), convertForwardSlash(pathInModule)};
            }
        }
    }


    /**
     * Resolves both workspace files to file system paths, then refreshes the destination's
     * resource so the workspace sees the rewritten archive.
     */
    public static void addFiletoZip(IFile source, String relativePath, IFile destination){
        addFiletoZip(source.getLocation().toOSString(), relativePath,
				destination.getLocation().toOSString());
        try {
			destination.refreshLocal(IResource.DEPTH_ONE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
    }

  	/**
  	 * Entry name is relativePath with "/" separators and a trailing "/", followed by the source
  	 * file name; with a null relativePath, the whole converted source path is used.
  	 */
  	public static void addFiletoZip(String source, String relativePath, String targetZip) {
		String sourcePath = convertFileSeparator(source);
		if(relativePath != null){
		    relativePath = endWithFileSeparator(convertForwardSlash(relativePath));
		}
		String zipFullPath = convertFileSeparator(targetZip);
		ZipEntry entry = null;
		// Adding an archive to itself is ignored.
		if(sourcePath.equals(zipFullPath)) return;
		//if the source cannot be opened (e.g. it is a folder) then return
		FileInputStream fis = openFileToRead(sourcePath);
		if(fis == null) return;
		if(relativePath != null){
		    entry = new ZipEntry(relativePath + (new File(sourcePath)).getName());
		}else{
		    entry = new ZipEntry(sourcePath);
		}
		// If the archive cannot be opened, it is treated as missing, and a new one holding just
		// this entry is created.
		FileInputStream fis1 = openFileToRead(zipFullPath);
		FileOutputStream fos = null;
		//If the destination file does not exist then create it.
		if(fis1 == null){
		    try{
		        //create folder structure for the zip file.
			    StringTokenizer st = new StringTokenizer(zipFullPath, File.separator);
			    // All tokens but the last make up the parent folder; a leading separator is
			    // restored for absolute paths, because StringTokenizer drops it.
			    int max = st.countTokens();
			    String newFolder = zipFullPath.startsWith(File.separator) ? File.separator : "";
			    for(int i=0; i < max - 1;i++) newFolder=newFolder+st.nextToken()+File.separator;
			    File file = new File(newFolder);
			    if(!file.exists()) new File(newFolder).mkdirs();

		    	new File(zipFullPath).createNewFile();
		    	fos = openFileToWrite(zipFullPath,false);
				ZipOutputStream out = new ZipOutputStream(fos);
				putNext(out, entry);
				baseTransfer(sourcePath,fis,zipFullPath, out);
				out.close();
				fis.close();
				return;
			}catch(IOException ioe){
			    ioe.printStackTrace();
			    // No half-written archive is left behind.
			    try { fis.close(); if(fos != null) fos.close(); } catch(IOException e) {}
			    new File(zipFullPath).delete();
			}
		}else{
		    try {
				// Tracks whether an existing entry with the same name was replaced, so that
				// otherwise the file is appended after all copied entries.
				boolean iscreated =false;
				//write to temp zip file
				fos = new FileOutputStream(zipFullPath+".tmp");
				ZipInputStream zis =openZip(fis1);
				ZipOutputStream out = new ZipOutputStream(fos);
				// getNext returns null after printing an IOException, so a read error stops this
				// loop the same way the end of the archive does.
				ZipEntry zEntry = getNext(zis);
				while (zEntry != null) {
				    if((zEntry.getName()).equals(entry.getName())) {
				        putNext(out, entry);
				        baseTransfer(sourcePath,fis,"", out);
						out.closeEntry();
				        iscreated = true;
				    }else{
				        putNext(out, zEntry);
				        baseTransfer("",zis,"", out);
						out.closeEntry();
				    }
				    zEntry = getNext(zis);
				}
				if(!iscreated){
				    putNext(out, entry);
			        baseTransfer(sourcePath,fis,"", out);
					out.closeEntry();
				}
				out.close();
				zis.close();
				fos.close();
				fis.close();
				//delete the main zip file and rename temp zip to zip file name
				File orgZipFile = new File(zipFullPath);
				orgZipFile.delete();
				File tempZipFile = new File(zipFullPath+".tmp");
				tempZipFile.renameTo(orgZipFile);
			} catch (IOException e) {
				e.printStackTrace();
				// The archive stays as it was; the streams and the temp file are released.
				try { fis.close(); fis1.close(); if(fos != null) fos.close(); } catch(IOException ioe) {}
				new File(zipFullPath+".tmp").delete();
			}
		}

	}


	public static void removeFileFromZip(IFile source,
			String relativePath, IFile targetZip) {
		removeFileFromZip(source.getLocation().toOSString(), relativePath,
				targetZip.getLocation().toOSString());
	}

	/**
	 * createNewFile leaves an existing file untouched, unlike the String overload, which deletes
	 * it first.
	 */
	public static void createZip(IPath path, String name){
		String folder = endWithFileSeparator(convertFileSeparator(path.toOSString()));
		new File(folder).mkdirs();
		try {
			new File(folder + name).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always leaves an empty file of this name, removing any earlier content.
	 */
	public static void createZip(String pathToFolder, String name){
		String folder = endWithFileSeparator(convertFileSeparator(pathToFolder));
		new File(folder).mkdirs();
		try {
		    File file = new File(folder + name);
		    if(file.exists()){
		      file.delete();
		    }
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteZip(String pathToFolder, String zipFile){
	    String folder = endWithFileSeparator(convertFileSeparator(pathToFolder));
		File file = new File(folder + zipFile);
		if(file.exists()){
	      file.delete();
	    }
	}

	public static void deleteZip(IFile destination) {
		String targetZip = convertFileSeparator(destination.getLocation().toOSString());
		File file = new File(targetZip);
		if(file.exists()){
	      file.delete();
	    }
	}

	/**
	 * Builds the entry name exactly as addFiletoZip does, so the same arguments remove what was
	 * added; the source file itself is never read, only its name is used.
	 */
	public static void removeFileFromZip(String source, String relativePath, String targetZip) {
		String sourcePath = convertFileSeparator(source);
		String zipPath = convertFileSeparator(targetZip);
		String relPath = null;
		if(relativePath != null){
		    relPath = endWithFileSeparator(convertForwardSlash(relativePath));
		}
		ZipEntry entry = null;
		if(sourcePath.equals(zipPath)) return;

		if(relPath != null){
		    entry = new ZipEntry(relPath + (new File(sourcePath)).getName());
		}else{
		    entry = new ZipEntry(sourcePath);
		}
		FileInputStream fis = openFileToRead(zipPath);
		// A missing or unreadable archive means there is nothing to remove.
		if(fis == null) return;
		FileOutputStream fos = null;
		try {
			//write to temp zip file
			fos = new FileOutputStream(zipPath+".tmp");
			ZipInputStream zis =openZip(fis);
			ZipOutputStream out = new ZipOutputStream(fos);
			ZipEntry zEntry = getNext(zis);
			// Copies every entry except the matching one into the ".tmp" archive, which then
			// replaces the original.
			while (zEntry != null) {
			    if(!(zEntry.getName()).equals(entry.getName())) {
			        putNext(out, zEntry);
			        baseTransfer("",zis,"", out);
					out.closeEntry();
			    }
			    zEntry = getNext(zis);
			}

			out.close();
			zis.close();
			fos.close();
			//delete the main zip file and rename temp zip to zip file name
			File orgZipFile = new File(zipPath);
			orgZipFile.delete();
			File tempZipFile = new File(zipPath+".tmp");
			tempZipFile.renameTo(orgZipFile);
		} catch (IOException e) {
			e.printStackTrace();
			// The archive stays as it was; the streams and the temp file are released.
			try { fis.close(); if(fos != null) fos.close(); } catch(IOException ioe) {}
			new File(zipPath+".tmp").delete();
		}


	}


	/**
	 * The source folder is also the root against which each entry's folder is computed.
	 */
	public static void addFoldertoZip(String sourceFolderName,
			String targetZip, boolean isRecursive) {
		String srcFolderName = convertFileSeparator(sourceFolderName);
		String zipFolderName = convertFileSeparator(targetZip);
		String srcFolder = endWithFileSeparator(srcFolderName);
		addFoldertoZip(srcFolder, srcFolder, zipFolderName, isRecursive);
	}

	private static void addFoldertoZip(String rootFolderPth, String srcFolderName,
			String zipFolderName, boolean isRecursive) {
		File srcFolder = new File(srcFolderName);

		if(!srcFolder.isDirectory()) return;

		File array[] = srcFolder.listFiles();
		// When not recursive, subfolders reach addFiletoZip too, but it returns because a folder
		// cannot be opened for reading.
		for(int i=0; i<array.length; i++){
			if(isRecursive && array[i].isDirectory()){
				addFoldertoZip(rootFolderPth, array[i].getPath(), zipFolderName, true);
			}else{
				// entry folder is the file's path relative to the root folder
				StringTokenizer st = new StringTokenizer(array[i].getPath(), File.separator);
				StringTokenizer st1 = new StringTokenizer(rootFolderPth, File.separator);
			    int max = st.countTokens();
			    String[] pthAry = new String[max];
			    for(int j=0; j < max ;j++) {
			    	pthAry[j] = new String (st.nextToken());
			    }
			    String newFolder = "";
			    int max2 = st1.countTokens();
			    // Skips as many leading tokens as the root has and drops the file name. With '/'
			    // as separator, root "/home/u/src/" (3 tokens) and file "/home/u/src/a/b/c.txt" (6
			    // tokens) keep tokens 3 and 4, giving "a/b/" and the entry "a/b/c.txt".
			    for(int k = max2; k < pthAry.length-1;k++)
			    	newFolder=newFolder+pthAry[k]+File.separator;
			    // Each file rewrites the whole archive once.
			    addFiletoZip(array[i].getPath(), newFolder,
						zipFolderName);
			}

		}

	}


	/**
	 * Any IOException, including a missing file or a folder, is reported only as null.
	 */
	private static FileInputStream openFileToRead(String fileName){
		try{
			return new FileInputStream(fileName);
		}catch(IOException ioe){
		}
		return null;
	}
	private static FileOutputStream openFileToWrite(String fileName, boolean append){
		try{
			return new FileOutputStream(fileName, append);
		}catch(FileNotFoundException ioe){
		    ioe.printStackTrace();
		}
		return null;
	}

	private static ZipInputStream openZip(InputStream fis){
		return new ZipInputStream(fis);
	}

	private static ZipEntry getNext(ZipInputStream zin){
		try{
	    	return zin.getNextEntry();
	    }catch(IOException ioe){
	    	ioe.printStackTrace();
	    }
	   return null;
	}

	private static void putNext(ZipOutputStream out,ZipEntry entry){
		try{
		    out.putNextEntry(entry);
		}catch(IOException ioe){
		    ioe.printStackTrace();
		}
	}



	/**
	 * Reuses the oldest free buffer, or allocates a new one and registers it in transferBuffers.
	 */
	protected static byte[] allocateBuffer() {
		byte []buffer = null;
		synchronized (availableBuffers) {
			if(availableBuffers.size()==0) {
				buffer = new byte[TRANSFER_BUFFER_SIZE];
				transferBuffers.add(buffer);
			}
			else {
				buffer = (byte[])availableBuffers.elementAt(0);
				availableBuffers.removeElementAt(0);
			}
		}
		return buffer;
	}

	protected static void releaseBuffer(byte []buffer) {
		synchronized (availableBuffers) {
			// contains compares arrays by identity, so only buffers issued by allocateBuffer
			// return to the free list.
			if(transferBuffers.contains(buffer)) {
				availableBuffers.addElement(buffer);
			}
		}
	}

	 private static long baseTransfer(String oName, InputStream fis, String zName, OutputStream out) throws IOException{
	    long transferred = 0L;
	    // The buffer is borrowed for the whole copy and returned in finally, even when read or
	    // write throws.
	    byte[] buffer = allocateBuffer();
	    try {
	        /*
	         ** Snag the buffer for an entire transfer.
	         ** This may cause an unnecessary block, but it's
	         ** more efficient then several to/from the pool.
	         */
	        int bytes = 1;
	        // Ends when read returns 0 or -1. A read or write error goes to the caller, so no
	        // truncated entry passes for a whole one.
	        while (bytes != 0) {
	            bytes = fis.read(buffer);
	            if (bytes > 0) {
	                transferred += bytes;
	                out.write(buffer, 0, bytes);
	            } else if (0 > bytes) {
	                bytes = 0;
	            }
	        }

	        return transferred;
	    } finally {
	    	releaseBuffer(buffer);
	    }
	}

	 /**
	  * Both backslashes and the platform separator become '/', the form zip entry names use;
	  * "a\\b/c" becomes "a/b/c".
	  */
	 private static String convertForwardSlash(String path){
        return path.replace('\\', '/').replace(File.separatorChar, '/');

	}
	/**
	 * Both slash forms become the platform separator; on a '/' platform, "a\\b/c" becomes "a/b/c".
	 */
	private static String convertFileSeparator(String path){
        return path.replace('/', '\\').replace('\\', File.separatorChar);

 	}
 	private static String endWithFileSeparator(String path){
        // Appends "/", whatever the platform separator is; an empty path stays empty.
        if(path.length() > 0 && !path.endsWith("/")) path = path + "/";
        return path;

 	}

    /**
     * Drops the first index separator-delimited parts and adds back a leading separator. With '/',
     * shiftPath("/ear/web.war/x.jsp", 2) first removes the empty part before the first '/', then
     * "ear", giving "/web.war/x.jsp"; if no separator remains, the string is left unchanged.
     */
    public static String shiftPath(String inString,int index){

        String temp = inString;
        for(int i = 0; i < index ; i++){
            temp = temp.substring(temp.indexOf(File.separator)+1);

        }
        return File.separator+temp;
    }

}
