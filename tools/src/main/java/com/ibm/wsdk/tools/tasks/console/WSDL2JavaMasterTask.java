/*
 * Runs the WSDL2Java emitter over the model's WSDL to generate either server-side or client-side
 * Java code. The model's Java entity supplies the working directory, project name, namespace
 * mappings and option flags, which are copied onto a fresh WSDL2Java instance before execute is
 * called with the stored environment. The client or server choice is fixed at construction. run
 * builds the server configuration itself and hands the client case to generateClientRole. A
 * failure reported in the emitter's Status is kept as a WSDKException, which callers read through
 * getException after run returns.
 */
package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.Status;
import com.ibm.ws.webservices.tools.wsad.WSDL2Java;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.BeanEntity;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.File;

import org.eclipse.jem.java.util.JavaContext;

/**
 * Class to generate proxy or server side java code from WSDL.
 * <p>
 * If wsdl2java reports an error while generating the client side, the
 * EditWSClientXMLTask is not executed.
 */
public class WSDL2JavaMasterTask extends BeanEmitterTask {
    
    // Are we generating client-side?
    private boolean createClientSide;
    // server-side container type: "ejb" or "web"
    private String serverSideType;
    
    // the environment against which to run wsdl2java
    private Environment env;
    /**
     * Shared by all instances and set lazily inside run through the conditional expression, so the
     * first run pays for the Class.forName lookup.
     */
    static Class booleanClass;
    
    public WSDL2JavaMasterTask(KeyToolsDataModel model, Environment env, boolean client) {
        super(model);
        createClientSide = client;
        // Clears the exception slot, so getException returns null until a run records a failure.
        this.wsdkException = null;
        this.env = env;
    }
    
    String getCommand() {
        return "com.ibm.ws.webservices.tools.WSDL2Java";
    }
    
    @Override
    void removeUnwanted() {
        
    }
    
    @Override
    void updateModel() {
        
    }
    
    /**
     * The server branch configures and executes in place, while the client branch delegates
     * completely. Either way the only result is the side effect of generated files plus the
     * possibly set wsdkException.
     */
    public void run() {
        
        JavaEntity javaEntity = model.getJavaEntity();
        
        // Only an EJBEntity selects "ejb"; every other entity type, a BeanEntity included, falls
        // back to "web", which becomes the container passed to setContainer further down.
        if (javaEntity instanceof EJBEntity) {
            serverSideType = "ejb";
        } else
            serverSideType = "web";
        
        String workingDirectory = javaEntity.getWorkingDirectory();
        WSDL2Java wsdl2java = new WSDL2Java();
        
        
        // Enable relative namespaces only if the allowRelativeNamespace method is available.
        // A missing method is ignored; any other failure of the lookup is let out.
        try{
            
            // booleanClass is filled on the first run and then reused by every instance. If
            // getMethod throws NoSuchMethodException, control skips the allowRelativeNamespace call
            // below and relative namespaces stay at the WSDL2Java default.
            wsdl2java.getClass().getMethod("allowRelativeNamespace", new Class[] {
                booleanClass == null ?
                (
                booleanClass = Class.forName("java.lang.Boolean")
                ) :
                    booleanClass
            });
            wsdl2java.allowRelativeNamespace(true); // this call is never reached if the method isn't available
        }catch(NoSuchMethodException ex){
            // Do nothing - silently
        }catch(ClassNotFoundException ex){
            // A missing java.lang.Boolean class is rethrown as an Error, so it escapes run rather
            // than being treated like an absent method.
            throw new NoClassDefFoundError(ex.getMessage());
        }
        
        
        // setting timeout...
        wsdl2java.setTimeout(-1);
        
        if (!createClientSide) {
            wsdl2java.setRole("server");
            wsdl2java.setGenJava("ifNotExists");
            
            
            File workingDir = new File(workingDirectory);
            if(model.getJavaEntity() instanceof BeanEntity){
                wsdl2java.setOutput(new StringBuffer("file://")
                .append(workingDir.getAbsolutePath())
                .append(File.separator).append(javaEntity.getProjectName())
                .toString());
            }else{
                wsdl2java.setOutput(new StringBuffer("file://")
                .append(workingDir.getAbsolutePath())
                .append(File.separator).append(javaEntity.getProjectName())
                .append(File.separator).append("wsdl2java_output").toString());
            }
            
            
            wsdl2java.setContainer(serverSideType);
            if (model.getJavaEntity().getNSToPkgMappings() != null) {
                String mappings[] = model.getJavaEntity().getNSToPkgMappings();
                for (int i = 0; i < mappings.length; i++) {
                    // Entries with no "=" are skipped silently. indexOf finds the first "=", so
                    // "urn:a=b=c" maps namespace "urn:a" to "b=c".
                    int equalPos = mappings[i].indexOf("=");
                    if (equalPos != -1) {
                        String ns = mappings[i].substring(0, equalPos);
                        String mapping = mappings[i].substring(equalPos + 1);
                        wsdl2java.setMapping(ns, mapping);
                    }
                }
            }
            
            if (model.getJavaEntity().getPkgToNSMappings() != null) {
                String mappings[] = model.getJavaEntity().getPkgToNSMappings();
                for (int i = 0; i < mappings.length; i++) {
                    int equalPos = mappings[i].indexOf("=");
                    if (equalPos != -1) {
                        String ns = mappings[i].substring(0, equalPos);
                        String mapping = mappings[i].substring(equalPos + 1);
                        // These entries hold package first, so the halves are passed in reverse
                        // order, giving setMapping the same namespace-then-package order as the
                        // loop above.
                        wsdl2java.setMapping(mapping, ns);
                    }
                }
            }
            
            if (model.getJavaEntity().getNSToPkgFile() != null) {
                wsdl2java.setFileNStoPkg(model.getJavaEntity().getNSToPkgFile());
            }
            
            if (javaEntity.getAllFlag()) {
                wsdl2java.setAll(true);
            }
            // The match is exact and case-sensitive: only "true" enables the option, while "TRUE"
            // or "yes" leave it off.
            if (javaEntity.getGenResolver() != null && javaEntity.getGenResolver().equals("true")) {
                wsdl2java.setGenerateResolver(true);
            }
            if (javaEntity.getGenSerializableBeans() != null && javaEntity.getGenSerializableBeans().equals("true")) {
                wsdl2java.setGenImplSer(true);
            }
            if (javaEntity.getUser() != null) {
                wsdl2java.setUser(javaEntity.getUser());
            }
            if (javaEntity.getPassword() != null) {
                wsdl2java.setPassword(javaEntity.getPassword());
            }
            if (javaEntity.getNoWrappedOperations() != null) {
                wsdl2java.setNoWrappedOperations(javaEntity.getNoWrappedOperations());
            }
            if (javaEntity.getNoWrappedArray() != null) {
                wsdl2java.setNoWrappedArrays(javaEntity.getNoWrappedArray());
            }
            
            wsdl2java.setUrl(model.getJavaEntity().getWSDL().getOutput());
            
            // Any Throwable from creating the Java context is swallowed. Because setIntrospect
            // comes after it, introspection stays unset whenever the context cannot be built.
            try{
                wsdl2java.setJavaContext(JavaContext.createJavaContext());
                wsdl2java.setIntrospect(true);
            }catch(Throwable ex){
                // Do nothing silently
            }
            
            
            // Lowercasing makes this check case-insensitive, so "TRUE" or "True" also turns on the
            // message and verbose output.
            if (model.getJavaEntity().getVerboseFlag().toLowerCase().equals("true")) {
                Messages.println(Messages.getString("WSDL2JavaMasterTask.generating_server")); //$NON-NLS-1$
                wsdl2java.setVerbose(true);
            }
            
            // Only the throwable's message is kept in the WSDKException; the full stack trace goes
            // to standard output, not to a logger.
            Status emitterStatus = wsdl2java.execute(env);
            if (emitterStatus.getThrowable() != null) {
                wsdkException = new WSDKException(emitterStatus.getThrowable().getMessage());
                emitterStatus.getThrowable().printStackTrace(System.out);
            }
            
        } else {
            
            generateClientRole();
            
            
        }
    }
    
    /**
     * Builds a separate WSDL2Java instance for the client role. The outcome is reported the same
     * way as in run, but on success it may also edit ws-client.xml.
     */
    private void generateClientRole() {
        
        JavaEntity javaEntity = model.getJavaEntity();
        String workingDirectory = javaEntity.getWorkingDirectory();
        WSDL2Java wsdl2java = new WSDL2Java();
        File workingDir = new File(workingDirectory);
        wsdl2java.setOutput(new StringBuffer("file://")
        .append(workingDir.getAbsolutePath())
        .append(File.separator)
        .append(javaEntity.getProjectName())
        .append(File.separator)
        .append("client-side")
        .toString());
        wsdl2java.setTimeout(-1);
        wsdl2java.setRole("client");
        wsdl2java.setGenJava("ifNotExists");
        
        
        // Unlike the server path, only the namespace-to-package list and file are applied here.
        // The package-to-namespace list is not read for the client.
        if (model.getJavaEntity().getNSToPkgMappings() != null) {
            String mappings[] = model.getJavaEntity().getNSToPkgMappings();
            for (int i = 0; i < mappings.length; i++) {
                int equalPos = mappings[i].indexOf("=");
                if (equalPos != -1) {
                    String ns = mappings[i].substring(0, equalPos);
                    String mapping = mappings[i].substring(equalPos + 1);
                    wsdl2java.setMapping(ns, mapping);
                }
            }
        }
        
        if (model.getJavaEntity().getNSToPkgFile() != null) {
            wsdl2java.setFileNStoPkg(model.getJavaEntity().getNSToPkgFile());
        }
        
        if (javaEntity.getAllFlag()) {
            wsdl2java.setAll(true);
        }
        if (javaEntity.getGenResolver() != null && javaEntity.getGenResolver().equals("true")) {
            wsdl2java.setGenerateResolver(true);
        }
        if (javaEntity.getGenSerializableBeans() != null && javaEntity.getGenSerializableBeans().equals("true")) {
            wsdl2java.setGenImplSer(true);
        }
        if (javaEntity.getUser() != null) {
            wsdl2java.setUser(javaEntity.getUser());
        }
        if (javaEntity.getPassword() != null) {
            wsdl2java.setPassword(javaEntity.getPassword());
        }
        if (javaEntity.getNoWrappedOperations() != null) {
            wsdl2java.setNoWrappedOperations(javaEntity.getNoWrappedOperations());
        }
        if (javaEntity.getNoWrappedArray() != null) {
            wsdl2java.setNoWrappedArrays(javaEntity.getNoWrappedArray());
        }
        
        
        // A null type, or "application", "j2se" or "none", maps to the "client" container. Any
        // other value, such as "ejb", is passed through unchanged as the container name.
        String clientType = javaEntity.getClientType();
        if(clientType!=null){
            if(clientType.equals("application") || clientType.equals("j2se") || clientType.equals("none"))
                wsdl2java.setContainer("client");
            else 
                wsdl2java.setContainer(clientType);    
        }else
         wsdl2java.setContainer("client");   
            
          
        
        wsdl2java.setUrl(javaEntity.getWSDL().getOutput());
        
        if (model.getJavaEntity().getVerboseFlag().toLowerCase().equals("true")) {
            Messages.println(Messages.getString("WSDL2JavaMasterTask.generating_client")); //$NON-NLS-1$
            wsdl2java.setVerbose(true);
        }
        
        Status emitterStatus = wsdl2java.execute(env);
        // Recording the exception and returning here also leaves ws-client.xml untouched for this
        // run.
        if (emitterStatus.getThrowable() != null) {
            wsdkException = new WSDKException(emitterStatus.getThrowable().getMessage());
            emitterStatus.getThrowable().printStackTrace(System.out);
            return;
        }
        
        /* Update the ws-client.xml when a client EJB name is given.
         */
        
        if (javaEntity.getClientEJBName() != null){
            String clientEJBName = javaEntity.getClientEJBName();
            // Runs synchronously on the same model only after generation succeeded. Any failure it
            // reports is not merged into wsdkException.
            EditWSClientXMLTask et = new EditWSClientXMLTask(model,clientEJBName);
            et.execute();
        }
    }
    
    /*
     Return potential exceptions
     */
    public WSDKException getException() {
        // Holds the last failure recorded by run or generateClientRole, or null if the emitter's
        // Status carried no throwable.
        return wsdkException;
    }
    
    
}
