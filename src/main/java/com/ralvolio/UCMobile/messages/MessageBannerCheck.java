/*
 * Event carrying a URL, stored at construction and read through getUrl.
 */
package com.ralvolio.UCMobile.messages;

public class MessageBannerCheck extends Message {
	private String url = null;
	
	public MessageBannerCheck(String url)
	{
		this.url = url;
	}
	
	public String getUrl()
	{
		return url;
	}
}
