/*
 * Loads classes and resources from an explicit list of open jar files before falling back to the
 * URL search of its parent class. findClass caches each defined class by name. For a name it has
 * not seen, it reads the bytes into the shared buffer through getClassFromJars and defines the
 * class from there. Construction also installs the loader as the current thread's context loader
 * and sets java.class.path.
 */
package com.ibm.wsdk.delegate;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarClassLoader extends URLClassLoader {
        private Hashtable savedClasses = new Hashtable();
        private Vector jarFiles = new Vector();
        /**
         * A shared buffer that grows to entry size + 1, or doubles once it is full. Its bytes are
         * valid only until the next class load.
         */
        private byte buffer[] = new byte[65000];

       public JarClassLoader(URL[] urlArray, String classPath, Vector jarFileList)
       {
	       super(urlArray);
	       Thread.currentThread().setContextClassLoader(this);
	       System.setProperty("java.class.path",classPath);
	       jarFiles = jarFileList;
       }

      /**
       * Returns the byte count of the named class from the first jar that holds it, with the bytes
       * at the start of buffer. A result of 0 means that no jar held the class or that every read
       * failed.
       */
      private int getClassFromJars(String name)
      {
	      int bytesRead = 0;
	      JarEntry JE = null;

	      // Maps "a.b.C" to the entry name "a/b/C.class".
	      String classEntryName = new StringBuffer(name.replace('.','/')).append(".class").toString();

	      for (int h=0; h < jarFiles.size(); h++)
	      {
		      JarFile jarFile = (JarFile) jarFiles.elementAt(h);
		      JE = jarFile.getJarEntry(classEntryName);

		      if (JE != null)
		      {
			      // getSize returns -1 when the size is unknown, so this test then keeps the
			      // current buffer and relies on the doubling below to fit the class.
			      if (buffer.length < JE.getSize())
			      {
				      buffer = new byte [(int)JE.getSize()+1];
			      }

			      InputStream JIStream = null;
			      try
			      {
				      JIStream = jarFile.getInputStream(JE);
				      int j=0;

				      // Each read fills only the free tail, and copyOf keeps the bytes read so far
				      // when the buffer doubles.
				      while((j=JIStream.read(buffer,bytesRead,buffer.length-bytesRead)) != -1)
			      {
					bytesRead += j;
					if (bytesRead == buffer.length)
						buffer = Arrays.copyOf(buffer, buffer.length * 2);
				}
				      return bytesRead;
				}
			      catch (Exception e)
			      {
				      e.printStackTrace();
				      // a partly read class is not kept; the next jar is read from the start
				      bytesRead = 0;
				}
			      finally
			      {
				      try { if (JIStream != null) JIStream.close(); } catch (Exception e) {}
				}
		}
	}

	      return bytesRead;

	}

     /**
      * Looks only in the jar list and returns the first match, or null when no jar has the entry
      * or opening it fails. The parent loaders are not consulted.
      */
     public InputStream getResourceAsStream(String name)
     {
    	 InputStream returnStream = null;

    	 for (int h=0; h < jarFiles.size(); h++)
	     {
		      JarFile jarFile = (JarFile) jarFiles.elementAt(h);
		      JarEntry JE = jarFile.getJarEntry(name);

		      if (JE == null)
		    	  continue;
		      else
		      {
			  	  try
			      {
			 		  returnStream = jarFile.getInputStream(JE);
			      }
			      catch (Exception e)
			      {
			    	  e.printStackTrace();
			      }
			      break;
		      }
	    }

   		return returnStream;
     }
 
     protected Class findClass(String name) throws ClassNotFoundException
   {
		     Class savedClass = null, rClass = null;
		     int byteCount = 0;

		     // A cached class is returned without rereading, since one loader cannot define the
		     // same name twice.
		     savedClass = (Class) savedClasses.get(name);

		     if ( savedClass != null)
		     {
			         return savedClass;
       	  	 }

	      	 byteCount = getClassFromJars(name);

		     if ( byteCount == 0 )
		     {
			         // URLClassLoader.findClass searches the URLs and throws
			         // ClassNotFoundException itself when nothing matches.
			         savedClass = super.findClass(name);
			         if ( savedClass == null)
				         throw new ClassNotFoundException();
			         else
				         return savedClass;
		      }
	      	else
	      	{
		         // Must run before any other load reuses buffer.
		         rClass = defineClass(name,buffer,0,byteCount);

		         if ( rClass == null)
		        	 throw new ClassFormatError();

		         savedClasses.put(name,rClass);
	        }
	      		return rClass;
	}


}
