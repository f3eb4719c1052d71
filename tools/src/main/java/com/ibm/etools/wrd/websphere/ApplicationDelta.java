package com.ibm.etools.wrd.websphere;

import java.util.ArrayList;
import java.util.List;

/**
 * The changed files of an application since its last publish, each an ApplicationDeltaInfo.
 * The caller fills the lists it gets.
 */
public class ApplicationDelta {
    private List newFiles = new ArrayList();
    private List modifiedFiles = new ArrayList();
    private List deletedFiles = new ArrayList();

    public List getNewFiles() {
        return newFiles;
    }

    public List getModifiedFiles() {
        return modifiedFiles;
    }

    public List getDeletedFiles() {
        return deletedFiles;
    }
}
