package unnamed;

import java.io.InputStream;

/**
 * A resource read out of the EPUB zip: its bytes and its MIME type, as handed to the WebView.
 */
public class EpubResource {
	/**
	 * The fields are public and mutable; the getters return them as they stand.
	 */
	public InputStream data;
	public String mimeType;

	public EpubResource(InputStream data, String mimeType) {
		this.data = data;
		this.mimeType = mimeType;
	}

	public InputStream getData() {
		return data;
	}

	public String getMimeType() {
		return mimeType;
	}
}
