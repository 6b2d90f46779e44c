/*
 * Static path helpers: getName keeps the text after the last '/' without its last extension
 * ("img/bg01.png" gives "bg01"), and getNameExt keeps the extension ("bg01.png").
 */
package net.torrario.avg.aqua_gp;

class FilePath {
	
	public static String getName(String filepath) {
		int index1 = filepath.lastIndexOf('/');
		int index2 = filepath.lastIndexOf('.');
		if(index1 == -1) {
			index1 = 0;
		} else {
			index1++;
		}
		if(index2 == -1) {
			index2 = filepath.length();
		}
		return filepath.substring(index1, index2);
	}
	
	public static String getNameExt(String filepath) {
		int index = filepath.lastIndexOf('/');
		if(index == -1) {
			index = 0;
		} else {
			index++;
		}
		return filepath.substring(index);
	}
	
}
