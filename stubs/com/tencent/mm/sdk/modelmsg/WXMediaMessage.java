// Stand-in for the WeChat SDK's media message: title, description, thumbnail (JPEG bytes) and the shared object.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;
}
