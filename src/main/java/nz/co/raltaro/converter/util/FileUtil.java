package nz.co.raltaro.converter.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.poi.util.IOUtils;

/**
 * All checks here go by the text after the last dot of a name, compared ignoring case, never by
 * file content.
 */
public class FileUtil {

	/**
	 * Utility function to check if given path is one of the accepted
	 * spreadsheet formats
	 * 
	 * @param path
	 * @return boolean
	 */
	public static boolean isSpreadsheet(String path) {
		String extension = getExtension(path);
		if (extension.equalsIgnoreCase("xls") ||
				extension.equalsIgnoreCase("xlsx") ||
				extension.equalsIgnoreCase("ods") == true) {
			return true;
		}else {
			return false;
		}
	}	
	
	/**
	 * Utility function to check if given path is one of the separated formats
	 * 
	 * @param path
	 * @return boolean
	 */
	public static boolean isSeperatedValues(String path) {
		String extension = getExtension(path);
		if (extension.equalsIgnoreCase("csv") ||
			extension.equalsIgnoreCase("tsv") == true) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Utility function to get the file extension from a given path
	 * 
	 * @param path
	 * @return String
	 */
	public static String getExtension(String path) {
		// With no dot, lastIndexOf gives -1 and the whole path comes back, so "data" yields
		// "data", which matches no accepted format.
		int index = path.lastIndexOf(".");
		String extension = path.substring(index+1);
		return extension;
	}
	
	/**
	 * Utility function to get file type from order text file
	 * 
	 * @param inputFile
	 * @return String
	 */
	private static String getMultipleFileTypeFromOrder(File inputFile) {
		BufferedReader br = null;
		try {
			String fileExt = "";
			// Open the file
			FileInputStream fstream = new FileInputStream(inputFile);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// Read File Line By Line
			while ((strLine = br.readLine()) != null)   {
				File tempFile = new File (strLine);
				if (FileUtil.isSeperatedValues(tempFile.getName())) {
					fileExt = FileUtil.getExtension(tempFile.getName());
					break;
				}
			}
			//Close the input stream
			br.close();
			return fileExt;
		}catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// the file is closed after a read error too
			IOUtils.closeQuietly(br);
		}
		// An unreadable or missing order file gives the same empty result as one listing no
		// separated files.
		return "";
	}
	
	/**
	 * Utility function to get file type from a given folder
	 * 
	 * @param folder
	 * @return String
	 */
	public static String getMultipleFileType(File folder) {
		if (folder.exists()) {
			File orderFile = new File(getChildPath(folder, "order.txt"));
			// The type of the first csv or tsv listed in the order file wins; the folder is
			// scanned only when that gives nothing.
			String orderType = getMultipleFileTypeFromOrder(orderFile);
			if (!orderType.isEmpty()) {
				return orderType;
			}
			File[] tempfolder = folder.listFiles();        
			// The first csv or tsv in listFiles order decides the type, and that order is not
			// fixed by the platform.
			for (File temp : tempfolder) {
				if (isSeperatedValues(temp.getName())) {
					return getExtension(temp.getName());
				}
			}         
			return "";
		}else {
			return "";
		}
	}
	
	/**
	 * Utility function to get child path from the given base folder
	 * 
	 * @param folder
	 * @param fileName
	 * @return String
	 */
	public static String getChildPath(File folder, String fileName) {
		String filePath = folder.getAbsolutePath();

		// last runs from the final separator to the end, so it equals the separator only for a
		// path ending in one: "/data/in" becomes "/data/in/order.txt", "/" becomes "/order.txt".
		String last = filePath.substring(filePath.lastIndexOf(File.separator));

		if (!last.equalsIgnoreCase(File.separator)) {
			filePath = filePath + File.separator;
		}

		filePath = filePath + fileName;
		return filePath;
	}
	
	/**
	 * Utility function to get the file list from a given folder based on
	 * the given extension. This will use the command file if it exists
	 * 
	 * @param folder
	 * @param extension
	 * @return ArrayList<File> containing the file list to process
	 */
	public static ArrayList<File> getMultipleFileList(File folder, String extension){

		if (folder.exists() && folder.isDirectory()) {
			ArrayList<File> fileList = new ArrayList<File>();
			File commandFile = new File(getChildPath(folder, "order.txt"));
			
			// Without an order file every matching file is taken in listFiles order; with one,
			// only listed files are taken, in listed order.
			if (!commandFile.exists()) {
				File[] folderList = folder.listFiles();
				for (File temp : folderList) {
					if (getExtension(temp.getName()).equalsIgnoreCase(extension)) {
						fileList.add(temp);
					}
				}
				return fileList;
			}else {
				// Command file exists
				BufferedReader br = null;
				try {
					// Open the file
					FileInputStream fstream = new FileInputStream(commandFile);
					// Get the object of DataInputStream
					DataInputStream in = new DataInputStream(fstream);
					br = new BufferedReader(new InputStreamReader(in));
					String strLine;
					//Read File Line By Line
					while ((strLine = br.readLine()) != null)   {
						File sheetInputFile = null;
						// A line holding a separator is used as a path as written; a bare name is
						// resolved inside the folder.
						if (strLine.contains(File.separator)) {
							sheetInputFile = new File(strLine);
						}else {
							sheetInputFile = new File (getChildPath(folder, strLine));
						}

						// Listed files that do not exist are skipped, and duplicate lines add the
						// same file twice.
						if (sheetInputFile.exists()) {
							if (getExtension(sheetInputFile.getName()).equalsIgnoreCase(extension)) {
								fileList.add(sheetInputFile);
							}
						}
					}
					//Close the input stream
					br.close();
					in.close();
					return fileList;
				}catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(br);
				}
			}
			// After a read error no file is returned, so no workbook is made from part of the list.
			fileList.clear();
			return fileList;
		}
		// Null here, unlike an empty list, means the folder is missing or not a directory.
		return null;
	}
}
