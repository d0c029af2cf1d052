/*
 * Receives SDT signal detection results and forwards their JSON to native code.
 */
package com.mirinor.pet;

import com.tencent.mars.sdt.SdtLogic;

public class PetSDTCallback implements SdtLogic.ICallBack
{
	@Override
	public void reportSignalDetectResults(String jsonData)
	{
		MirinorHelper.handleSDTCheckResult(jsonData);
	}
}
