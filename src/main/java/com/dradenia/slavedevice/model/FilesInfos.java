/*
 * Carries a file listing between layers: the files, one selected entry, and two flags saying
 * whether deletion is allowed and whether the pro version is active. It has plain getters and
 * setters with no checks.
 */
package com.dradenia.slavedevice.model;

import java.util.List;

public class FilesInfos {

	private List<SlaveFile> files;
	private SlaveFile selectedFile;
	private boolean deleteAllowed;
	private boolean proVersion;
	
	public SlaveFile getSelectedFile() {
		return selectedFile;
	}
	
	public void setSelectedFile(SlaveFile currentFolder) {
		this.selectedFile = currentFolder;
	}
	
	public List<SlaveFile> getFiles() {
		return files;
	}
	
	public void setFiles(List<SlaveFile> files) {
		this.files = files;
	}
	
	public boolean isDeleteAllowed() {
		return deleteAllowed;
	}
	
	public void setDeleteAllowed(boolean deleteAllowed) {
		this.deleteAllowed = deleteAllowed;
	}
	
	public boolean isProVersion() {
		return proVersion;
	}
	
	public void setProVersion(boolean proVersion) {
		this.proVersion = proVersion;
	}

}
