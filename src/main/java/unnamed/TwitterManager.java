package unnamed;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Placeholder for the shared Twitter client, which the issue "Rate, review and share" writes.
 */
public class TwitterManager {

	public static TwitterManager getInstance() {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public Twitter getTwitter() {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public TwitterFactory getTwitterFactory() {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public RequestToken getRequestToken() {
		throw new UnsupportedOperationException("Rate, review and share");
	}

	public void setAccessToken(AccessToken accessToken) {
		throw new UnsupportedOperationException("Rate, review and share");
	}
}
