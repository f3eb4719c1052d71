package com.ibm.etools.wrd.websphere;

import org.eclipse.core.resources.IResource;

/** One changed workspace resource and its path inside the EAR, e.g. "Web.war/WEB-INF/x.jsp". */
public class ApplicationDeltaInfo {
    private IResource deltaFile;
    private String earPath;

    public ApplicationDeltaInfo(IResource deltaFile, String earPath) {
        this.deltaFile = deltaFile;
        this.earPath = earPath;
    }

    public IResource getDeltaFile() {
        return deltaFile;
    }

    public String getEarPath() {
        return earPath;
    }
}
