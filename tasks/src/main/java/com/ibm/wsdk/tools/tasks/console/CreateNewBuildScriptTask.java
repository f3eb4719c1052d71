package com.ibm.wsdk.tools.tasks.console;

import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Generates a new build script
 */
public class CreateNewBuildScriptTask
{
    
    private KeyToolsDataModel model;
    /**
     * Only open while writeFile runs. It is closed before setPermissions.
     */
    private PrintWriter pw;
    private String WAS_HOME;
    private String osname;
    /**
     * Set in writeFile and read by setPermissions, so it is only valid once the script has been
     * written.
     */
    private File scriptFile;
    /**
     * Copied from the JavaEntity in execute, before getSysClassPath reads it.
     */
    private boolean wsad;
    // the java files to compile, gathered from every directory of the
    // project (and its subdirectories) that contains java sources.
    private Vector filesToCompile;
    /**
     * Canonical path of compile_classes.txt. It is set in writeSourceArgFile and is null until
     * then.
     */
    private String compileFilePath;
    
    /**
     * Constructor
     * 
     * @param model
     *                   data model the information is read from
     */
    public CreateNewBuildScriptTask( final KeyToolsDataModel model )
    {
        this.model = model;
        // WAS_HOME might as well be at the top,
        // because we need it everywhere.
        WAS_HOME = System.getProperty( "wsdk.app.server.home" );
        osname = System.getProperty( "os.name" );
    }
    
    /**
     * This is the guts of this class. The method goes through
     * the code required to generate a build script
     */
    public void execute()
    {
        // Runs first so the copied wsdl2java output is already in the project tree when the
        // directories are scanned below.
        moveOutput();
        Messages
                .println( Messages
                        .getString( "CreateBuildScriptTask.creating" ) );
        // initiliaze the vector of files to compile...
        filesToCompile = new Vector();
        
        JavaEntity je = this.model.getJavaEntity();
        
        final File projectDir = new File( je.getWorkingDirectory()
                + File.separatorChar + je.getProjectName() );
        
        // the wsad flag tells us what to put
        // in the classpath etc.
        wsad = je.getWsad();
        
        // figure out what we need to compile, skipping the
        // meta-inf, client-side and web-inf directories.
        String contents[] = projectDir.list();
        for ( int i = 0; i < contents.length; i++ )
        {
            String currentDir = contents[ i ].toLowerCase();
            if ( !currentDir.equals( "meta-inf" )
                    && !currentDir
                            .equals( "client-side" )
                    && !currentDir
                            .equals( "web-inf" ) )
            {
                // The comparison is case-insensitive, so "WEB-INF" is skipped here too; its
                // classes directory is scanned on its own below, which keeps any file from being
                // listed twice.
                getDirsToCompile( projectDir.getAbsolutePath()
                        + File.separatorChar + contents[ i ] );
            }
        }
        
        // we also need to compile web-inf classes...
        final File classesDir = new File( je.getWorkingDirectory()
                + File.separatorChar + je.getProjectName()
                + File.separatorChar + "WEB-INF"
                + File.separatorChar + "classes" );
        // A project without WEB-INF/classes simply contributes nothing from there.
        if ( classesDir.exists() )
        {
            String classContents[] = classesDir.list();
            for ( int i = 0; i < classContents.length; i++ )
            {
                getDirsToCompile( classesDir.getAbsolutePath()
                        + File.separatorChar + classContents[ i ] );
            }
        }
        // The order matters: writeSourceArgFile sets compileFilePath, which writeCommand writes
        // into the script, and writeFile sets scriptFile, which setPermissions reads.
        writeSourceArgFile();
        writeFile();
        setPermissions();
    }
    
    /**
     * Copies every entry of <project>/wsdl2java_output into the project root, then removes the
     * output directory. An IOException while copying aborts with a WSDKException.
     */
    private void moveOutput()
    {
        String root = model.getJavaEntity().getWorkingDirectory() + File.separatorChar
                + model.getJavaEntity().getProjectName();
        String outputPath = root + File.separatorChar
                + "wsdl2java_output";
        File outputDir = new File( outputPath );
        File next;
        String[] contents = outputDir.list();
        // list() returns null when the output directory does not exist, so then there is nothing
        // to copy, but the delete below still runs.
        if ( contents != null )
        {
            for ( int i = 0; i < contents.length; i++ )
            {
                next = new File( outputDir + File.separator + contents[ i ] );
                try
                {
                    ConsoleUtil.copyDirectory( next.getPath(), root );
                    // remove the temporary output directory
                    ConsoleUtil.deleteDirectory( next, true );
                }
                catch ( IOException e )
                {
                    throw new WSDKException(Messages.getFormattedString("CompileHelperClasses.error_moving", new Object[]{e.getMessage()}));
                }
            }
            
        }
        ConsoleUtil.deleteDirectory( outputDir, true );
    }
    
    /**
     * Adds the canonical path of every .java file under root to filesToCompile. If root is not a
     * directory, a message is printed and nothing is added.
     */
    private void getDirsToCompile( final String root )
    {
        File rootDir = new File( root );
        if ( !rootDir.isDirectory() )
        {
            Messages.println(Messages.getFormattedString("CreateBuildScriptTask.not_directory", new Object[]{root}));
            return;
        }
        File[] contents = rootDir.listFiles();
        boolean add = false;
        // recursively go down the tree of the entire WS project
        try
        {
            for ( int i = 0; i < contents.length; i++ )
            {
                // if the directory contains java files, it's in...
                if ( contents[ i ].getName().toLowerCase().endsWith( ".java" ) )
                {
                    add = true;
                }
                // if it has subdirectories, we need to check those out, too.
                else if ( contents[ i ].isDirectory() )
                {
                    // The recursion happens before this directory's own files are added, so the
                    // files of a subdirectory come before those of its parent in the list.
                    getDirsToCompile( contents[ i ].getCanonicalPath() );
                }
            }
            // if it has java files, add it to the fun.
            if ( add )
            {
                // A second pass over the same listing, because whether anything is added is only
                // known once the whole directory has been seen.
                for ( int fileCnt = 0; fileCnt < contents.length; fileCnt++ )
                {
                    if ( contents[ fileCnt ].getName().toLowerCase().endsWith(
                            ".java" ) )
                    {
                        filesToCompile.add( contents[ fileCnt ]
                                .getCanonicalPath() );
                    }
                }
            }
        }
        catch ( IOException e )
        {
            // An IOException ends the scan of this directory only. Files that its subdirectories
            // already added stay in the list. The error is printed only when the verbose flag is
            // "true", in any case.
            if ( model.getJavaEntity().getVerboseFlag().toLowerCase().equals(
                    "true" ) )
            {
                Messages.println( Messages
                        .getString( "CreateBuildScriptTask.directory_error" )
                        + e );
            }
            return;
        }
    }
    
    /**
     * Writes compile_new.bat on Windows and compile_new.sh elsewhere into the project directory,
     * replacing any earlier script. Any os.name that contains "windows", in any case, counts as
     * Windows.
     */
    private void writeFile()
    {
        String extension;
        // write the build script
        if ( osname.toLowerCase().indexOf( "windows" ) != -1 )
        {
            extension = ".bat";
        }
        else
        {
            extension = ".sh";
        }
        // creates empty compile_new.sh/compile_new.bat file
        scriptFile = new File( model.getJavaEntity().getWorkingDirectory()
                + File.separatorChar + model.getJavaEntity().getProjectName()
                + File.separatorChar + "compile_new"
                + extension );
        // Initialize PrintWriter
        try
        {
            // write to file using PrintWriter
            pw = new PrintWriter( new BufferedWriter( new FileWriter(
                    scriptFile ) ) );
        }
        catch ( IOException ie )
        {
            throw new WSDKException(Messages.getFormattedString("CreateBuildScriptTask.file_create_error", new Object[]{scriptFile.getAbsolutePath()}) + ie);
        }
        // The header must come before the command, and flush/close must follow both, or the
        // buffered text never reaches the file.
        writeHeader();
        writeCommand();
        pw.flush();
        pw.close();
    }
    
    private void writeHeader()
    {
        String comment;
        if ( osname.toLowerCase().indexOf( "windows" ) != -1 )
        {
            comment = "REM  ";
        }
        else
        {
            comment = "#  ";
        }
        if ( osname.toLowerCase().indexOf( "windows" ) != -1 )
        {
            // println adds a second line break, so a blank line follows "@echo off".
            pw.println( "@echo off\n" );
        }
        pw.println( comment + "Generated by WSDK on " + ( new Date() ) + "\n\n" );
        pw.println();
        pw
                .println( comment
                        + "Set the USER_CLASSPATH to any extra dependencies required by your implementation." );
        pw.println();
    }
    
    /**
     * Emits the javac call. On Windows variables are written as %NAME% and need "set". For sh they
     * are written as $NAME with a plain assignment.
     */
    private void writeCommand()
    {
        String startVar, endVar, set;
        
        if ( osname.toLowerCase().indexOf( "windows" ) != -1 )
        {
            startVar = "%";
            endVar = "%";
            set = "set ";
        }
        else
        {
            startVar = "$";
            endVar = "";
            set = "";
        }
        pw.println( set + "USER_CLASSPATH=" );
        pw.println();
        // The classpath is resolved now and written as a literal, so later changes to
        // wsdk.properties do not affect a script that was already generated.
        pw.println( set + "SYSTEM_CLASSPATH=" + getSysClassPath() );
        pw.println();
        
        // Both branches try the JDKs in the same order: base_v51 next to WAS_HOME, express_v51,
        // JAVA_HOME, WAS_HOME/java, and last the javac found on the PATH.
        if ( osname.toLowerCase().indexOf( "windows" ) != -1 )
        {
            // prefer the JDK of a sibling base_v51 install
            pw
                    .println( "IF EXIST \"" + WAS_HOME + File.separatorChar
                            + "..\\base_v51"
                            + File.separatorChar
                            + "java" + File.separatorChar + "bin"
                            + File.separatorChar + "javac.exe\" "
                            + "GOTO WSAD_WAS_JDK" );
            // or the JDK of a sibling express_v51 install...
            pw
                    .println( "IF EXIST \"" + WAS_HOME + File.separatorChar
                            + "..\\express_v51"
                            + File.separatorChar
                            + "java" + File.separatorChar + "bin"
                            + File.separatorChar + "javac.exe\" "
                            + "GOTO WSAD_WAS_EXP_JDK" );
            // or if they have a java home defined...
            pw.println( "IF EXIST \"%JAVA_HOME%\\bin\\javac.exe\" "
                    + "GOTO JAVA_HOME_JDK" );
            // or the JDK underneath WAS_HOME.
            pw
                    .println( "IF EXIST \"" + WAS_HOME + File.separatorChar
                            + "java" + File.separatorChar + "bin"
                            + File.separatorChar + "javac.exe\" "
                            + "GOTO WAS_JDK" );
            pw.println();
            // Reached only when none of the IF EXIST tests jumped away, so this is the PATH
            // fallback.
            pw.print( "javac" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                    + endVar + File.pathSeparator + startVar
                    + "USER_CLASSPATH" + endVar + "\"" );
            // The @file argument makes javac read the source names from compile_classes.txt, one
            // per line. This keeps a long file list off the command line.
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            pw.println( "goto :END" );
            pw.println();
            
            // now the alternatives...
            pw.println( ":WAS_JDK" );
            pw.print( "\"" + WAS_HOME + File.separatorChar
                     + "java" + File.separatorChar
                     + "bin" + File.separatorChar
                     + "javac\"" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                     + endVar
                    + File.pathSeparator + startVar + "USER_CLASSPATH"
                     + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            pw.println( "goto :END" );
            pw.println();
            
            pw.println( ":JAVA_HOME_JDK" );
            pw.print( "\"%JAVA_HOME%\\bin\\javac\"" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                         + endVar
                        +File.pathSeparator+ startVar + "USER_CLASSPATH"
                        + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            pw.println( "goto :END" );
            pw.println();
            
            pw.println( ":WSAD_WAS_EXP_JDK" );
            pw
                    .print( "\""
                            + WAS_HOME
                            + File.separatorChar
                            + "..\\express_v51"
                            + File.separatorChar
                            + "java" + File.separatorChar + "bin"
                            + File.separatorChar + "javac\"" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                    + endVar
                            + File.pathSeparator + startVar
                            + "USER_CLASSPATH" + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            pw.println( "goto :END" );
            pw.println();
            
            // This is the last alternative, so it needs no "goto :END" and falls straight through
            // to the label.
            pw.println( ":WSAD_WAS_JDK" );
            pw
                    .print( "\""
                            + WAS_HOME
                            + File.separatorChar
                            + "..\\base_v51"
                            + File.separatorChar
                            + "java" + File.separatorChar + "bin"
                            + File.separatorChar + "javac\"" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                    + endVar
                            + File.pathSeparator + startVar
                            + "USER_CLASSPATH" + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            
            pw.println( ":END" );
        }
        else
        {
            // The sh branch tests whether the bin directory exists, not whether javac does. The
            // Windows branch tests for javac.exe itself.
            pw.println( "if [ -d \"" + WAS_HOME
                    + File.separatorChar + "../base_v51"
                    + File.separatorChar
                    + "java" + File.separatorChar + "bin\" ] ; "
                    + "then" );
            pw.print( "\"" + WAS_HOME + File.separatorChar + "../base_v51"
                    + File.separatorChar
                    + "java" + File.separatorChar + "bin"
                    + File.separatorChar + "javac\"" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                     + endVar
                    + File.pathSeparator + startVar + "USER_CLASSPATH"
                     + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            pw.println( "else" );
            pw.println( "if [ -d \"" + WAS_HOME + File.separatorChar 
                     + "../express_v51"
                    + File.separatorChar + "java" + File.separatorChar
                     + "bin\" ] ; then" );
            pw.print( "\"" + WAS_HOME + File.separatorChar + "../express_v51"
                    + File.separatorChar
                    + "java" + File.separatorChar + "bin"
                    + File.separatorChar + "javac\"" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                     + endVar
                    + File.pathSeparator + startVar + "USER_CLASSPATH"
                     + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            pw.println( "else" );
            pw.println( "if [ -d \"$JAVA_HOME\" ] ; then" );
            pw.print( "\"" + startVar + "JAVA_HOME" + endVar + "/bin/javac\"" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                     + endVar
                    + File.pathSeparator + startVar + "USER_CLASSPATH"
                     + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            pw.println( "else" );
            pw.println( "if [ -d \"" + WAS_HOME + File.separatorChar
                     + "java" + File.separatorChar
                     + "bin\" ] ; then" );
            pw.print( "\"" + WAS_HOME + File.separatorChar + "java"
                    + File.separatorChar + "bin" + File.separatorChar
                    + "javac\"" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                     + endVar
                    + File.pathSeparator + startVar + "USER_CLASSPATH"
                     + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            pw.println( "else" );
            pw.print( "javac" );
            pw.print( " -classpath " + "\"" + startVar + "SYSTEM_CLASSPATH"
                     + endVar
                    + File.pathSeparator + startVar + "USER_CLASSPATH"
                     + endVar + "\"" );
            pw.print( " @\"" + compileFilePath + "\"" );
            pw.println();
            // Four nested ifs are opened above, so exactly four "fi" must close them.
            pw.println( "fi" );
            pw.println( "fi" );
            pw.println( "fi" );
            pw.println( "fi" );
        }
    }
    
    /**
     * Builds the SYSTEM_CLASSPATH value. The wsad.wsdk.properties file, if set and not empty, is
     * used in place of WAS_HOME/properties/wsdk.properties. If the file cannot be read, the result
     * is "" and the xerces jar is not added either.
     */
    private String getSysClassPath()
    {
        Properties wsdkProps = new Properties();
        String cp = "";
        String property = null;
        
        // need to find out if a special properties file has been set by wsad
        String WSAD_PROP = System.getProperty( "wsad.wsdk.properties" );
        if ( WSAD_PROP != null && !WSAD_PROP.equals( "" ) )
        {
            try
            {
                InputStream in = new BufferedInputStream( new FileInputStream(
                        WSAD_PROP ) );
                wsdkProps.load( in );
                in.close();
            }
            catch ( IOException e )
            {
                Messages.println(Messages.getFormattedString("CreateBuildScriptTask.properties_file_error", new Object[]{WSAD_PROP}));
                return cp;
            }
            // if we have successfully found the properties file, which will be
            // used for wsad, read and get the value of the tools dependencies,
            // which tells us which .jars we're going to depend upon for 
            // the completion of our build.
            property = wsdkProps
                    .getProperty( "wsdk.tools.dependencies" );
        }
        // otherwise, look in for the properties file in the
        // "default" location underneath WAS_HOME
        else
        {
            final String fileName = WAS_HOME + File.separatorChar
                    + "properties" + File.separatorChar
                    + "wsdk.properties";
            try
            {
                InputStream in = new BufferedInputStream( new FileInputStream(
                        fileName ) );
                wsdkProps.load( in );
                in.close();
            }
            catch ( IOException e )
            {
                Messages.println(Messages.getFormattedString("CreateBuildScriptTask.properties_file_error", new Object[]{fileName}));
                return cp;
            }
            // read the tools dependencies from the default properties file,
            // which tells us which .jars we're going to depend upon for 
            // the completion of our build.
            property = wsdkProps
                    .getProperty( "wsdk.tools.dependencies" );
        }
        if ( property != null )
        {
            // The tokens are separated by whitespace. For example, "a.jar b.jar" on Unix gives
            // WAS_HOME/lib/a.jar:WAS_HOME/lib/b.jar.
            StringTokenizer st = new StringTokenizer( property );
            int noOfTokens = st.countTokens();
            // the tokenizer returns a dependency at a time
            // and we need to add it to our class path
            // because we wish to compile an arbitrary java file.
            // (the .jars are assumed to be in the lib
            // directory underneath the "WAS_HOME" directory).
            for ( int i = 0; i < noOfTokens; i++ )
            {
                cp += WAS_HOME + File.separatorChar + "lib"
                        + File.separatorChar + st.nextToken();
                
                // The separator goes only between entries, so there is none after the last jar.
                if ( i + 1 < noOfTokens )
                {
                    cp += File.pathSeparatorChar;
                }
            }
            // wsdk.tools.dependencies property not set
        }
        else
        {
            Messages
                    .println( Messages
                            .getString( "CreateBuildScriptTask.property_not_set" )
                            + "wsdk.tools.dependencies" );
        }
        // if we're using wsad, also add the xerces jar it points to.
        if ( wsad )
        {
            String xercesJar = System
                    .getProperty( "wsad.xerces.jar" );
            // An unset or empty wsad.xerces.jar adds nothing.
            if ( xercesJar != null && !xercesJar.equals( "" ) )
            {
                cp += File.pathSeparatorChar + xercesJar;
            }
        }
        return cp;
    }
    
    /**
     * Writes one quoted canonical source path per line to compile_classes.txt in the project directory,
     * replacing any earlier file. When no sources were found, the file is empty.
     */
    private void writeSourceArgFile()
    {
        String extension = ".txt";
        
        // creates empty compile_classes.txt file
        File sourceArgFile = new File( model.getJavaEntity().getWorkingDirectory()
                + File.separatorChar + model.getJavaEntity().getProjectName()
                + File.separatorChar + "compile_classes"
                + extension );
        // Initialize PrintWriter
        PrintWriter sourceArgPw = null;
        try
        {
            // write to file using PrintWriter
            sourceArgPw = new PrintWriter( new BufferedWriter( 
                    new FileWriter( sourceArgFile ) ) );
            // This is recorded only after the file has opened, so compileFilePath stays null if
            // creation fails. In that case the WSDKException stops execute before the script is
            // written.
            compileFilePath = sourceArgFile.getCanonicalPath();
        }
        catch ( IOException ie )
        {
            throw new WSDKException(Messages.getFormattedString("CreateBuildScriptTask.file_create_error", new Object[]{sourceArgFile.getAbsolutePath()}) + ie);
        }
        // write the names of the java files we actually have, quoted so that javac keeps a path
        // with spaces whole (a backslash inside quotes is an escape, so it is doubled)
        for ( int i = 0; i < filesToCompile.size(); i++ )
        {
            sourceArgPw.println( "\"" + ( (String) filesToCompile.elementAt( i ) ).replace( "\\", "\\\\" ) + "\"" );
        }
        
        sourceArgPw.flush();
        sourceArgPw.close();
    }
    
    /**
     * Marks the generated .sh script executable. Nothing is done on Windows.
     */
    private void setPermissions()
    {
        if ( osname.toLowerCase().indexOf( "windows" ) != -1 )
        {
            return;
        }
        // pass the path as a single argument so spaces in it are kept
        String[] command = { "chmod", "+x", scriptFile.getAbsolutePath() };
        
        try
        {
            // The exit status of chmod is not waited for or checked. Only a failure to start it is
            // reported.
            Runtime.getRuntime().exec( command );
        }
        catch ( IOException e )
        {
            Messages.println(Messages.getFormattedString("CreateBuildScriptTask.permissions_error", new Object[]{scriptFile.getAbsolutePath()}));
            return;
        }
    }
    
}
