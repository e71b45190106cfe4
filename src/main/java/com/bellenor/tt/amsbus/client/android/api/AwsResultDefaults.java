/*
 * Static helpers that return an AWS result's parameter, typed either as a generic task parameter
 * or as a web-service parameter.
 */
package com.bellenor.tt.amsbus.client.android.api;

import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.ws.WsBase;

public final class AwsResultDefaults {
	private AwsResultDefaults() {}


	public static TaskInterfaces.ITaskParam getParamDefault(AwsBase.IAwsResult result) {
		return result.getParam();
	}

	public static WsBase.IWsParam getWsParamDefault(AwsBase.IAwsResult result) {
		return result.getParam();
	}
}
