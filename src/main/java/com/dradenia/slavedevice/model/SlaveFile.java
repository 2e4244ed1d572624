/*
 * Plain data holder for one listing entry: each field is only stored and returned by its accessor,
 * with no checks. Size and lastModified are kept as text. The image and thumbnail flags are set by
 * the caller and are not worked out from mimeType here.
 */
package com.dradenia.slavedevice.model;

/**
 * One entry of a file listing, as the browser receives it; folders sort before files, then by
 * name.
 */
public class SlaveFile implements Comparable<SlaveFile> {

	private boolean directory;
	private String lastModified;
	private String name;
	private String size;
	private String fullFilename;
	private String mimeType;
	private boolean image;
	private boolean thumbnailAvailable;

	@Override
	public int compareTo(SlaveFile other) {
		// Directories come first whatever their names, so a folder "b" sorts before a file "A"
		// with -1.
		if (directory != other.directory) {
			return directory ? -1 : 1;
		}
		// Case is ignored, so "Apple" and "apple" compare as 0. Name must be set on both entries,
		// or the comparison throws NullPointerException.
		return name.compareToIgnoreCase(other.name);
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getFullFilename() {
		return fullFilename;
	}

	public void setFullFilename(String fullFilename) {
		this.fullFilename = fullFilename;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public boolean isThumbnailAvailable() {
		return thumbnailAvailable;
	}

	public void setThumbnailAvailable(boolean thumbnailAvailable) {
		this.thumbnailAvailable = thumbnailAvailable;
	}
}
