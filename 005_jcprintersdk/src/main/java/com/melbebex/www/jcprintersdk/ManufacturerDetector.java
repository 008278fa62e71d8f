/*
 * Sorts a printer serial string into a manufacturer by checking in a fixed order: the five common
 * patterns first, then the underscore pattern, then plain prefixes. Anything that matches none of
 * these falls back to JC.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;

import java.util.regex.Pattern;

public class ManufacturerDetector {

	public static PrinterManufacturer detectManufacturer(String sn) {
		//通用
		String NEW_COMMON_REGEX_B01 = "^B[1]{2}[a-zA-Z]?-\\d{8,12}$";
		String NEW_COMMON_REGEX_B05 = "^B[5][0][a-zA-Z]?-\\d{8,12}$";
		String NEW_COMMON_REGEX_MODEL = "^U\\d{2}[a-zA-Z]?-\\d{8,12}$";
		String NEW_COMMON_REGEX = "^[ST]\\d-\\d{8,12}$";
		String NEW_COMMON_REGEX_JCS2 = "^JC-M[9][0]-\\d{8,12}$";
		String ZICOX_REGEX_B3 = "^B[3]_\\d{4,6}$";
		// Every pattern check ignores case, so "b11-12345678" matches the first pattern and yields
		// DeTong.
		boolean equalsAny = Pattern.compile(NEW_COMMON_REGEX_B01, Pattern.CASE_INSENSITIVE).matcher(sn).matches()
				|| Pattern.compile(NEW_COMMON_REGEX_B05, Pattern.CASE_INSENSITIVE).matcher(sn).matches()
				|| Pattern.compile(NEW_COMMON_REGEX_MODEL, Pattern.CASE_INSENSITIVE).matcher(sn).matches()
				|| Pattern.compile(NEW_COMMON_REGEX, Pattern.CASE_INSENSITIVE).matcher(sn).matches()
				|| Pattern.compile(NEW_COMMON_REGEX_JCS2, Pattern.CASE_INSENSITIVE).matcher(sn).matches();
		if (equalsAny) {
			return PrinterManufacturer.DeTong;
		} else if(Pattern.compile(ZICOX_REGEX_B3, Pattern.CASE_INSENSITIVE).matcher(sn).matches()) {
			return PrinterManufacturer.zicox;
		} else if (sn.startsWith("T2")||sn.startsWith("BTP")||sn.startsWith("T2S")){
			return PrinterManufacturer.T2;
		}else{
			return PrinterManufacturer.JC;
		}
	}
}
