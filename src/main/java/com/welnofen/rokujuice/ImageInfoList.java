/*
 * Collects ImageInfo records in an ArrayList in insertion order. AddRecord builds each record from
 * its field values, duplicates included, and callers read imageList directly.
 */
package com.welnofen.rokujuice;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;

public class ImageInfoList {

	public ArrayList<ImageInfo> imageList;
	
	public ImageInfoList() {
		imageList = new ArrayList<ImageInfo>();
	}
	
	public void AddRecord(int iImageId, Date dTakenDate, Uri uUri, String sURIPath, String sBucketName, String sDisplayName, 
		int iWidth, int iHeight, int iOrientation)	{
		ImageInfo r = new ImageInfo(iImageId, dTakenDate, uUri, sURIPath, sBucketName, sDisplayName, iWidth, iHeight, iOrientation);
		imageList.add(r);
	}
	
}
