/*
 * Upload descriptor for a local file that keeps its local path and reports a display name, the
 * file's own name unless the three-argument constructor supplies another.
 */
package net.bradalin.android.foundation.services;

import java.io.File;

import net.bradalin.api.v2.transfer.upload.FileUploadData;

public class LocalFileUploadData extends FileUploadData {

	String localPath;
	String name;

	public LocalFileUploadData(String path, String mimeType) {
		super(path, mimeType);
		localPath = path;
		name = new File(path).getName();
	}

	public LocalFileUploadData(String path, String name, String mimeType) {
		super(path, mimeType);
		localPath = path;
		this.name = name;
	}

	public String getLocalPath() {
		return localPath;
	}

	@Override
	public String getName() {
		return this.name;
	}

}
