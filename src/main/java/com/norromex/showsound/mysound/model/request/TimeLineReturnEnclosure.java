/*
 * Carries the callback arguments from the background parsing step to the UI thread, where doCall
 * passes them to the owning request's block.
 */
package com.norromex.showsound.mysound.model.request;

import com.norromex.showsound.mysound.model.AccountInfo;

import java.util.List;

class TimeLineReturnEnclosure {
	   TimeLineRequest requst;
	   boolean succeed;
	   AccountInfo accountInfo;
	   List feeds;
	   String strErrorMsg;
	   TimeLineRequest.TimeLineRequestResult result;
	   final TimeLineRequest owner;
	   
	public TimeLineReturnEnclosure(TimeLineRequest owner, TimeLineRequest request, boolean succeed, AccountInfo accountInfo, List feeds, String errorMsg, TimeLineRequest.TimeLineRequestResult result)
	{
		this.owner = owner;
		requst = request;
		this.succeed = succeed;
		this.accountInfo = accountInfo;
		this.feeds = feeds;
		strErrorMsg = errorMsg;
		this.result = result;
	}
	   
	public void doCall()
	{
		// The block is read from the owner at call time, not when the holder was built.
		owner._block.OnFinished(requst, succeed, accountInfo, feeds, strErrorMsg, result);
	}
}
