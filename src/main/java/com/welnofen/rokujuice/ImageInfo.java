/*
 * Holds the details of one image as public fields, filled once by the package-private constructor
 * and read directly by callers such as ImageInfoList.
 */
package com.welnofen.rokujuice;

import android.net.Uri;

import java.util.Date;

public class ImageInfo
{
	public int image_id;
	public int orientation;
	public int width;
	public int height;
	public Date taken_date;
	public Uri uri;
	public String uri_path;
	public String bucket_name;
	public String display_name;
	
	ImageInfo(int iImageId, Date dTakenDate, Uri uUri, String sURIPath, String sBucketName, String sDisplayName,
		int iWidth, int iHeight, int iOrientation) {
		image_id = iImageId;
		taken_date = dTakenDate;
		uri_path = sURIPath;
		bucket_name = sBucketName;
		uri = uUri;
		display_name = sDisplayName;
		width = iWidth;
		height = iHeight;
		orientation = iOrientation;
	}
}
