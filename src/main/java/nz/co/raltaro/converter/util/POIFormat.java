/*
 * Decides whether POI can read a spreadsheet: xlsx passes on its extension alone, and any other
 * file is test-opened as an HSSF workbook, where only the Excel 5.0/7.0 (BIFF5) error gives false.
 */
package nz.co.raltaro.converter.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

public class POIFormat {

	/**
	 * Utility function to check if the provided file is supported
	 * by POI library
	 * 
	 * @param inputFilePath
	 * @return boolean
	 */
	public static boolean isSupportedPOIFormat(String inputFilePath) {

		// The extension check is case-insensitive, so "Data.XLSX" returns true without the file
		// being opened.
		if (FileUtil.getExtension(inputFilePath).equalsIgnoreCase("xlsx")){
			return true;
		}

		FileInputStream myxlsStream = null;
		Workbook wbTest = null;
		try {
			myxlsStream = new FileInputStream(inputFilePath);
			//noinspection UnusedDeclaration
			wbTest = new HSSFWorkbook(myxlsStream);
		} catch (OldExcelFormatException e) {
			// BIFF5
			System.out.println("The supplied spreadsheet seems to be Excel" +
					" 5.0/7.0 (BIFF5) format.");
			return false;

		} catch (FileNotFoundException e) {
			// A missing or unreadable file is only printed here, and the method still goes on to
			// return true.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Close failures are swallowed so they cannot hide the result.
			if (wbTest != null) {
				// noinspection EmptyCatchBlock
				try {
					wbTest.close();
				} catch (Exception e) {
				}
			}
			if (myxlsStream != null) {
				// noinspection EmptyCatchBlock
				try {
					myxlsStream.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
}
