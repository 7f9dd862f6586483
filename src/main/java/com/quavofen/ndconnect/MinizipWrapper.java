/*
 * Wraps zip4j behind integer result codes. A ZipFile instance is held between createZip and
 * closeZipFile, and addFileToZip only works while it is set. Each failure is printed and mapped to
 * one code. unzipFileTo opens its own archive, so extraction does not touch the field. The two
 * static lookups turn a code into a string resource, one for building and one for extracting.
 */
package com.quavofen.ndconnect;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;

/**
 * Builds and extracts zip archives (zip4j does the work). Every call returns 0 on success or one
 * of the error codes below; a password, when given, encrypts or decrypts the entries with
 * classic zip encryption. One archive is built at a time: createZip, addFileToZip for each
 * file, then closeZipFile.
 */
public class MinizipWrapper {
	public static final int ERROR_CREATE = 1;
	public static final int ERROR_ADD = 2;
	public static final int ERROR_PASSWORD = 3;
	public static final int ERROR_ARCHIVE = 4;
	public static final int ERROR_EXTRACT = 5;

	/**
	 * Non-null only between a successful createZip and the next closeZipFile; addFileToZip and
	 * closeZipFile return ERROR_CREATE when it is null.
	 */
	private ZipFile zipFile;

	public int createZip(String zipPath) {
		File file = new File(zipPath);
		// An archive left from an earlier run would get the new entries appended.
		if (file.exists() && !file.delete()) {
			return ERROR_CREATE;
		}
		File parent = file.getParentFile();
		// Missing parent folders are created; a path with no parent (a bare file name) skips this
		// step.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			return ERROR_CREATE;
		}
		zipFile = new ZipFile(file);
		return 0;
	}

	public int addFileToZip(String srcPath, String nameInZip, String password) {
		if (zipFile == null) {
			return ERROR_CREATE;
		}
		ZipParameters parameters = new ZipParameters();
		parameters.setFileNameInZip(nameInZip);
		if (password != null) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			// The password is set on the archive object itself, so it stays in force for entries
			// added later with a null password.
			zipFile.setPassword(password.toCharArray());
		}
		try {
			zipFile.addFile(new File(srcPath), parameters);
			return 0;
		} catch (ZipException e) {
			e.printStackTrace();
			return ERROR_ADD;
		}
	}

	public int closeZipFile() {
		if (zipFile == null) {
			return ERROR_CREATE;
		}
		try {
			zipFile.close();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return ERROR_ADD;
		} finally {
			// The field is cleared even when close throws, so a failed close still ends the
			// session and the next build must start with createZip.
			zipFile = null;
		}
	}

	public int unzipFileTo(String zipPath, String destDir, String password) {
		// A null password opens the archive without one; encrypted entries then fail during
		// extractAll.
		ZipFile archive = password == null ? new ZipFile(zipPath) : new ZipFile(zipPath, password.toCharArray());
		try {
			// A file that is missing or not a zip is reported as ERROR_ARCHIVE before any
			// extraction starts.
			if (!archive.isValidZipFile()) {
				return ERROR_ARCHIVE;
			}
			archive.extractAll(destDir);
			return 0;
		} catch (ZipException e) {
			e.printStackTrace();
			// A wrong password gives ERROR_PASSWORD; every other zip4j failure gives
			// ERROR_EXTRACT.
			if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
				return ERROR_PASSWORD;
			}
			return ERROR_EXTRACT;
		} finally {
			try {
				archive.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Text for a code returned while building an archive. */
	public static int getErrorMessageId(Integer code) {
		// Only ERROR_CREATE has its own text; every other code, including ERROR_ADD from a failed
		// close, maps to error_zip_add. The Integer is unboxed for the comparison, so code must
		// not be null.
		if (code == ERROR_CREATE) {
			return R.string.error_zip_create;
		}
		return R.string.error_zip_add;
	}

	/** Text for a code returned while extracting an archive. */
	public static int getErrorStringId(Integer code) {
		// ERROR_PASSWORD and ERROR_ARCHIVE get their own texts; any other code, ERROR_EXTRACT
		// included, falls to error_unzip_extract.
		if (code == ERROR_PASSWORD) {
			return R.string.error_unzip_password;
		}
		if (code == ERROR_ARCHIVE) {
			return R.string.error_unzip_archive;
		}
		return R.string.error_unzip_extract;
	}
}
