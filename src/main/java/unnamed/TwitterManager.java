package unnamed;

import android.content.Context;

import com.selrefen.ereader.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The shared Twitter client (twitter4j), set up with the app's consumer key against the Twitter
 * server named by the twitter_server_url setting. The sign-in ends in the twitterapp:// callback
 * that RateShareActivity handles.
 */
public class TwitterManager {

	private static final String CONSUMER_KEY = "selrefen-ereader";
	private static final String CONSUMER_SECRET = "selrefen-ereader-secret";
	private static final String CALLBACK_URL = "twitterapp://com.selrefen.ereader";

	/**
	 * Built on the first getInstance and kept for the rest of the process.
	 */
	private static TwitterManager instance;

	private final TwitterFactory twitterFactory;
	private final Twitter twitter;
	private RequestToken requestToken;

	private TwitterManager(String serverUrl) {
		// serverUrl must end in "/", because the paths are appended directly: a base ending in "/"
		// gives "<base>oauth/request_token".
		ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthConsumerKey(CONSUMER_KEY)
				.setOAuthConsumerSecret(CONSUMER_SECRET)
				.setOAuthRequestTokenURL(serverUrl + "oauth/request_token")
				.setOAuthAccessTokenURL(serverUrl + "oauth/access_token")
				.setRestBaseURL(serverUrl + "1.1/");
		twitterFactory = new TwitterFactory(builder.build());
		twitter = twitterFactory.getInstance();
	}

	/**
	 * Synchronized so that two first callers cannot build two clients.
	 */
	public static synchronized TwitterManager getInstance() {
		if (instance == null) {
			// The server setting is read only once; later changes take effect only in a new
			// process.
			instance = new TwitterManager(appContext().getString(R.string.twitter_server_url));
		}
		return instance;
	}

	/** The callers give no Context, so the application's own is taken. */
	private static Context appContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public Twitter getTwitter() {
		return twitter;
	}

	public TwitterFactory getTwitterFactory() {
		return twitterFactory;
	}

	/**
	 * The request token of the sign-in; the first call asks the server for one with the app's
	 * callback. Null when the server cannot be reached.
	 */
	public synchronized RequestToken getRequestToken() {
		// The token is kept, so a repeated sign-in reuses it. A failed request leaves it null, and
		// the next call asks again.
		if (requestToken == null) {
			try {
				requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException e) {
				// The error is only printed; the caller sees null.
				e.printStackTrace();
			}
		}
		return requestToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		// Set on the shared client, so every user of getTwitter acts as this account.
		twitter.setOAuthAccessToken(accessToken);
	}
}
