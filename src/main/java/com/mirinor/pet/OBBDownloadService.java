/*
 * Expansion-file download service that gives the downloader library its salt, its licensing public
 * key and the class name of the receiver for its alarms.
 */
package com.mirinor.pet;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class OBBDownloadService extends DownloaderService {

	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 };
	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiver.class.getName();
	}

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

}
