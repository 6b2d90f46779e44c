/*
 * Loads an album catalogue from listcg.txt through the Avg activity's tstorage, one
 * comma-separated row per album item. Field 0 of a row is a thumbnail name and each later field is
 * an image file name, and blank lines are skipped. Images are addressed either per item or by a
 * global index that runs through every item's images in file order.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class AlbumData extends TData {
	private Context context;
	private List<String[]> albumList;
	
	AlbumData(Context cxt) {
		context = cxt;
		albumList = new ArrayList<String[]>();
		
		List<String> listcg = ((Avg)context).tstorage.loadText("listcg.txt");
		for(int i = 0; i < listcg.size(); i++) {
			String line = listcg.get(i);
			if(line.length() > 0) {
				String[] data = line.split(",");
				albumList.add(data);
			}
		}
	}
	
	/**
	 * Adds up the image counts of all earlier items. With rows "t0,a,b" and "t1,c,d,e", item 1
	 * index 2 gives 2 + 2 = 4.
	 */
	public int getAlbumGlobalIndex(int item, int index) {
		int cIndex = 0;
		for(int i = 0; i < item; i++) {
			cIndex += albumList.get(i).length - 1;
		}
		return cIndex + index;
	}
	
	public int getAlbumGlobalIndex(String name) {
		int index = 0;
		for(int i = 0; i < albumList.size(); i++) {
			for(int j = 1; j < albumList.get(i).length; j++) {
				if(albumList.get(i)[j].equals(name)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}
	
	public int getAlbumItemCount() {
		return albumList.size();
	}
	
	public int getAlbumImageCount(int item) {
		return albumList.get(item).length - 1;
	}
	
	public String getAlbumFileName(int item, int index) {
		if(item < albumList.size() && index + 1 < albumList.get(item).length) {
			return albumList.get(item)[index + 1];
		} else {
			return null;
		}
	}
	
	public String getThumFileName(int item) {
		if(item < albumList.size()) {
			return albumList.get(item)[0];
		} else {
			return null;
		}
	}
	
}
