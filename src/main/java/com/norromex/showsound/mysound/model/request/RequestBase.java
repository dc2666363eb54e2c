/*
 * Common response-handler base that lets request classes pass themselves to the HTTP client.
 */
package com.norromex.showsound.mysound.model.request;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class RequestBase extends AsyncHttpResponseHandler {
}
