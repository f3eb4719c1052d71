/*
 * Holds one web service or client of the data model and the settings the tasks pass between
 * stages, as plain fields with unchecked getters and setters. Most flags are strings, and only
 * getAllFlag turns one into a boolean. The wrapping options are Boolean objects that stay null
 * until set, while wsad is a primitive. The WSDL and SEInterface are created with the entity and
 * have no setters, so their getters never return null. The ClassPath starts empty but can be
 * replaced, and the other reference fields start null.
 */
package com.ibm.wsdk.tools.datamodel;

import com.ibm.wsdk.webservice.datamodel.BasicElement;

import java.net.URL;

import org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;

/**
 * A web service (or web service client) of the data model and the settings the tasks pass on for
 * it. Flags are kept as the strings "true"/"false".
 */
public class JavaEntity extends BasicElement {

	private String workingDirectory;
	private String projectName;
	/**
	 * These three flags default to "false"; verbose and deploy are returned as raw strings, so
	 * callers interpret them.
	 */
	private String verboseFlag = "false";
	private String deployFlag = "false";
	private String allFlag = "false";
	private String clientType;
	private String main;
	private String remoteInterface;
	private String remoteName;
	private String ejbClass;
	private String linkName;
	/**
	 * Array fields are stored and returned as the same array, so later changes by a caller show
	 * through the entity.
	 */
	private String[] exposedMethods;
	private String implName;
	private URL implLocation;
	/**
	 * "" rather than null means the default package.
	 */
	private String packageName = "";
	private String user;
	private String password;
	private String[] nsToPkgMappings;
	private String nsToPkgFile;
	private String[] pkgToNSMappings;
	private String genResolver;
	private String genSerializableBeans;
	private Boolean noWrappedOperations;
	private Boolean noWrappedArray;
	private Boolean voidReturn;
	private String clientEJBName;
	private String secConfigFileName;
	private boolean wsad;
	/**
	 * A URL, e.g. file:<client-side>/X.ear for "-createEar X.ear" in the second stage.
	 */
	private URL earFileName;
	private EARFile earFile;
	private EJBJarFile ejbJarFile;
	/**
	 * Empty arrays rather than null let callers loop over getJars and getDirs without a null
	 * check.
	 */
	private ClassPath classPath = new ClassPath(new URL[0], new URL[0]);
	private String webservicesXML;
	private String ibmWebservicesBndXMI;
	private String ibmWebservicesExtXMI;
	/**
	 * Callers edit these objects in place through the getters.
	 */
	private WSDL wsdl = new WSDL();
	private SEInterface seInterface = new SEInterface();

	/**
	 * Entities are made through subclasses; the name is handed to BasicElement.
	 */
	protected JavaEntity(String name) {
		setName(name);
	}

	/**
	 * The folder that holds the project folder.
	 */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/**
	 * Stored as given without normalizing, so a path with "." or a trailing slash keeps that
	 * spelling in string comparisons.
	 */
	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getVerboseFlag() {
		return verboseFlag;
	}

	public void setVerboseFlag(String verboseFlag) {
		this.verboseFlag = verboseFlag;
	}

	public String getDeployFlag() {
		return deployFlag;
	}

	public void setDeployFlag(String deployFlag) {
		this.deployFlag = deployFlag;
	}

	/**
	 * Whether code is generated for every WSDL element, referenced or not.
	 */
	public boolean getAllFlag() {
		// equalsIgnoreCase returns false for null, so a null flag reads as false, "TRUE" reads as
		// true and "yes" as false.
		return "true".equalsIgnoreCase(allFlag);
	}

	public void setAllFlag(String allFlag) {
		this.allFlag = allFlag;
	}

	/**
	 * application, j2se, servlet or ejb.
	 */
	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getMain() {
		return main;
	}

	public void setMain(String main) {
		this.main = main;
	}

	public String getRemoteInterface() {
		return remoteInterface;
	}

	public void setRemoteInterface(String remoteInterface) {
		this.remoteInterface = remoteInterface;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	public String getEJBClass() {
		return ejbClass;
	}

	public void setEJBClass(String ejbClass) {
		this.ejbClass = ejbClass;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	/**
	 * The business methods of the EJB class that the service exposes.
	 */
	public String[] getExposedMethods() {
		return exposedMethods;
	}

	public void setExposedMethods(String[] exposedMethods) {
		this.exposedMethods = exposedMethods;
	}

	public String getImplName() {
		return implName;
	}

	public void setImplName(String implName) {
		this.implName = implName;
	}

	/**
	 * The folder that holds the implementation named by getImplName.
	 */
	public URL getImplLocation() {
		return implLocation;
	}

	public void setImplLocation(URL implLocation) {
		this.implLocation = implLocation;
	}

	/**
	 * The implementation's package, "" for none.
	 */
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Entries "namespace=package".
	 */
	public String[] getNSToPkgMappings() {
		return nsToPkgMappings;
	}

	public void setNSToPkgMappings(String[] mappings) {
		nsToPkgMappings = mappings;
	}

	public String getNSToPkgFile() {
		return nsToPkgFile;
	}

	public void setNSToPkgFile(String file) {
		nsToPkgFile = file;
	}

	/**
	 * Entries "package=namespace".
	 */
	public String[] getPkgToNSMappings() {
		return pkgToNSMappings;
	}

	public void setPkgToNSMappings(String[] mappings) {
		pkgToNSMappings = mappings;
	}

	public String getGenResolver() {
		return genResolver;
	}

	public void setGenResolver(String genResolver) {
		this.genResolver = genResolver;
	}

	public String getGenSerializableBeans() {
		return genSerializableBeans;
	}

	public void setGenSerializableBeans(String genSerializableBeans) {
		this.genSerializableBeans = genSerializableBeans;
	}

	public Boolean getNoWrappedOperations() {
		return noWrappedOperations;
	}

	public void setNoWrappedOperations(Boolean noWrappedOperations) {
		this.noWrappedOperations = noWrappedOperations;
	}

	public Boolean getNoWrappedArray() {
		return noWrappedArray;
	}

	public void setNoWrappedArray(Boolean noWrappedArray) {
		this.noWrappedArray = noWrappedArray;
	}

	public Boolean getVoidReturn() {
		return voidReturn;
	}

	public void setVoidReturn(Boolean voidReturn) {
		this.voidReturn = voidReturn;
	}

	public String getClientEJBName() {
		return clientEJBName;
	}

	public void setClientEJBName(String clientEJBName) {
		this.clientEJBName = clientEJBName;
	}

	/**
	 * The folder of the web services security configuration.
	 */
	public void setSecConfigFileName(String secConfigFileName) {
		this.secConfigFileName = secConfigFileName;
	}

	public boolean getWsad() {
		return wsad;
	}

	public void setWsad(boolean wsad) {
		this.wsad = wsad;
	}

	public URL getEarFileName() {
		return earFileName;
	}

	public void setEarFileName(URL earFileName) {
		this.earFileName = earFileName;
	}

	public EARFile getEarFile() {
		return earFile;
	}

	public void setEarFile(EARFile earFile) {
		this.earFile = earFile;
	}

	public EJBJarFile getEjbJarFile() {
		return ejbJarFile;
	}

	public void setEjbJarFile(EJBJarFile ejbJarFile) {
		this.ejbJarFile = ejbJarFile;
	}

	public ClassPath getClassPath() {
		return classPath;
	}

	public void setClassPath(ClassPath classPath) {
		// No null check, so after setClassPath(null) getClassPath returns null.
		this.classPath = classPath;
	}

	/**
	 * Path of the entity's webservices.xml (for a client: of its deployment descriptor).
	 */
	public String getWebservicesXML() {
		return webservicesXML;
	}

	public void setWebservicesXML(String path) {
		webservicesXML = path;
	}

	public String getIBM_webservices_bndXMI() {
		return ibmWebservicesBndXMI;
	}

	public void setIBM_webservices_bndXMI(String path) {
		ibmWebservicesBndXMI = path;
	}

	public String getIBM_webservices_extXMI() {
		return ibmWebservicesExtXMI;
	}

	public void setIBM_webservices_extXMI(String path) {
		ibmWebservicesExtXMI = path;
	}

	/**
	 * Returns the same WSDL object on every call; the second stage records the copied WSDL path
	 * and context root on it.
	 */
	public WSDL getWSDL() {
		return wsdl;
	}

	public SEInterface getSEInterface() {
		return seInterface;
	}
}
