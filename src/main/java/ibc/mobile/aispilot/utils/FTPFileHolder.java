package ibc.mobile.aispilot.utils;

import it.sauronsoftware.ftp4j.FTPFile;

/**
 * The Class FTPFileHolder, it will be use it to obtain the absolute path of the FTPFile.
 *
 * Different FTPFiles can have the same name but never in the same path.
 */
public class FTPFileHolder {
	
	/** The abs path. */
	private String absPath;
	
	/** The ftp file. */
	private FTPFile ftpFile;
	
	/**
	 * The Constructor sets the absolute path and FTPFile instances.
	 *
	 * @param fl the ftp file
	 * @param abspath the absolute path of the ftpfile instance
	 */
	public FTPFileHolder(FTPFile fl, String abspath){
		// File comes first and path second; they are kept together because names repeat across
		// folders.
		this.absPath=abspath;
		this.ftpFile=fl;
	}
	
	/**
	 * Gets the absolute path.
	 *
	 * @return String path
	 */
	public String getAbsPath() {
		return absPath;
	}
	
	/**
	 * Sets the absolute path.
	 *
	 * @param absPath the new abs path
	 */
	public void setAbsPath(String absPath) {
		// Changes only the path; nothing keeps it in step with the file.
		this.absPath = absPath;
	}
	
	/**
	 * Gets the FTPFile.
	 *
	 * @return FTPFile
	 */
	public FTPFile getFTPFile() {
		return ftpFile;
	}
	
	/**
	 * Sets the FTPFile.
	 *
	 * @param fl the new FTPFile instance
	 */
	public void setFTPFile(FTPFile fl) {
		this.ftpFile = fl;
	}

}
