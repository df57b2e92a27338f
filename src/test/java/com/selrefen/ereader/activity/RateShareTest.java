/*
 * Drives the end-of-book rate-and-share screen and the review screen it launches under
 * Robolectric. The bookstore server comes from the FreshApp rule, and one test also uses a local
 * Twitter server on port 8766. Each test saves a login through CustomerManager and builds the
 * screen from an intent that carries the book's extras. It then pumps the main looper until the
 * server replies arrive, and checks the toasts, started intents and result codes that follow taps
 * on the screen's views. Review tests chain the two screens: rate() clicks the rate button and
 * builds the review activity from the intent it started, and a submission is checked by reopening
 * the first screen and reading the server's answer.
 */
package com.selrefen.ereader.activity;

import unnamed.FreshApp;
import org.junit.Rule;
import unnamed.ProgressHelper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.Profile;
import com.facebook.share.ShareApi;
import com.selrefen.ereader.R;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.RecommandBookEntity;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import bookstore.BookstoreServer;
import twitterstub.TwitterServer;
import unnamed.CustomerManager;

/** The end-of-book screen (rate, review, share) against the bookstore and Twitter stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RateShareTest {

    /**
     * Application context shared by every helper: it saves the login, builds intents and resolves
     * the string resources that toasts are compared against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can stop the server or reach its stored reviews by reflection.
     */
    private BookstoreServer bookstore;

    /**
     * Supplies the bookstore server read in startBookstore.
     */
    @Rule
    public final FreshApp fresh = new FreshApp();

    @Before
    public void startBookstore() throws Exception {
        // Taken from the rule before each test, so every test starts with the server the rule
        // provides.
        bookstore = fresh.bookstore();
    }

    /** The screen as the reader opens it at a book's end, for a saved login. */
    private RateShareActivity open(String customerCode, String productCode, Uri data) {
        // Only the customer code is set; "C1001" is the signed-in customer used by openLoaded, and
        // "sample" is the login the guest tests use to be refused.
        AuthResult auth = new AuthResult();
        auth.customerCode = customerCode;
        CustomerManager.saveAuthResult(app, auth);
        // The data Uri is null except in the Twitter callback test, where it carries the
        // oauth_token and oauth_verifier the screen reads on creation.
        Intent intent = new Intent(app, RateShareActivity.class).putExtra("productCode", productCode)
                .putExtra("bookTitle", "Book #2").putExtra("coverImagePath", "")
                .putExtra("author_name", "Ada Marlow").putExtra("isFromSeekBar", true)
                .putExtra("animationType", "slide").setData(data);
        // setup() runs create, start and resume, so any requests the screen sends on creation are
        // already under way when this returns.
        return Robolectric.buildActivity(RateShareActivity.class, intent).setup().get();
    }

    /** The screen with its server replies in. */
    private RateShareActivity openLoaded(String productCode) throws Exception {
        RateShareActivity share = open("C1001", productCode, null);
        // A non-null finalPage is the sign that the screen's server replies have been handled;
        // idleUntil pumps the looper until then.
        idleUntil(() -> share.finalPage != null);
        return share;
    }

    /** The review screen that the rate button opens. */
    private RateReviewActivity rate(RateShareActivity share) throws Exception {
        // The rate layout must start RateReviewActivity; the started intent is taken from the
        // shadow and replayed to build that screen.
        share.rateLayout.performClick();
        Intent intent = shadowOf(share).getNextStartedActivity();
        assertEquals(RateReviewActivity.class.getName(), intent.getComponent().getClassName());
        RateReviewActivity review = Robolectric.buildActivity(RateReviewActivity.class, intent).setup().get();
        // The review screen shows a progress dialog while it loads; waiting for it to close means
        // any saved review is in the views before the test touches them.
        idleUntil(() -> !ProgressHelper.isShowing());
        return review;
    }

    /**
     * Polls for up to 10 seconds of wall time. Each round runs the queued main-looper tasks, then
     * sleeps 20 ms so work on other threads, such as HTTP calls, can post its results. The final
     * assert fails the test on timeout instead of returning quietly.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String repeat(String s, int n) {
        // A char array of n NUL characters becomes a string of n NULs, and each NUL is replaced by
        // s; repeat("ab", 3) gives "ababab", and n = 0 gives "".
        return new String(new char[n]).replace("\0", s);
    }

    @Test
    public void screenShowsServerRatingAndBothGridsAndATapOpensTheBook() throws Exception {
        // For product ...11 the server returns no rating, one recommended book and two by the same
        // author, so both grids and their labels show.
        RateShareActivity share = openLoaded("9780000000011");
        assertEquals(0, share.ratingBar.getRating(), 0);
        assertEquals(1, share.recommendedGrid.getAdapter().getCount());
        assertEquals(2, share.authorGrid.getAdapter().getCount());
        assertEquals(View.VISIBLE, share.recommendedLabel.getVisibility());
        assertEquals(View.VISIBLE, share.authorLabel.getVisibility());
        RecommandBookEntity book = (RecommandBookEntity) share.recommendedGrid.getAdapter().getItem(0);
        assertEquals("Garden Notes", book.getTitle());

        // Tapping a recommended book opens its product page through ACTION_VIEW instead of another
        // screen.
        share.recommendedGrid.performItemClick(null, 0, 0);
        Intent view = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://riverleaf.example/p/9780000000014", view.getDataString());

        // Back finishes the screen with result code 5.
        share.onBackPressed();
        assertTrue(share.isFinishing());
        assertEquals(5, shadowOf(share).getResultCode());
        // With the "sample" login the screen is used without waiting for server data; a horizontal
        // drag from x 20 to x 200 over 100 ms finishes it.
        share = open("sample", "9780000000011", null);
        long t = SystemClock.uptimeMillis();
        share.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 310, 0));
        assertTrue(share.isFinishing());
    }

    @Test
    public void aRatingAloneIsSubmittedAndShownWhenOpenedAgain() throws Exception {
        RateReviewActivity review = rate(openLoaded("9780000000012"));
        // With no rating the submit button is not clickable.
        assertFalse(review.getSubmitButton().isClickable());
        review.ratingBar.setRating(3);
        long t = SystemClock.uptimeMillis();
        // A cancel touch event is dispatched to the bar after setRating, and only then is submit
        // checked to be clickable.
        review.ratingBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertTrue(review.getSubmitButton().isClickable());
        review.submitButton.performClick();
        idleUntil(review::isFinishing);

        // Reopening reads the rating back from the server, which shows the rating-only submission
        // was stored.
        RateShareActivity again = openLoaded("9780000000012");
        assertEquals(3, again.ratingBar.getRating(), 0);
    }

    @Test
    public void reviewNeeds50To1500AsciiCharactersAndIsLoadedAgain() throws Exception {
        RateReviewActivity review = rate(openLoaded("9780000000011"));
        review.ratingBar.setRating(4);
        // 49 characters is one below the minimum, so the counter turns red and submit stays
        // disabled; the 1501 below is one over the maximum.
        review.reviewContentInput.setText(repeat("a", 49));
        assertEquals(Color.RED, review.wordCountView.getCurrentTextColor());
        assertFalse(review.getSubmitButton().isClickable());
        review.reviewContentInput.setText(repeat("a", 1501));
        assertFalse(review.getSubmitButton().isClickable());
        // "café " twelve times is 60 characters, which is long enough to enable submit, but é is
        // outside ASCII, so the click only toasts and the screen stays open.
        review.reviewContentInput.setText(repeat("caf\u00e9 ", 12));
        assertTrue(review.getSubmitButton().isClickable());
        review.submitButton.performClick();
        assertEquals("Your review content include illegal character", ShadowToast.getTextOfLatestToast());
        assertFalse(review.isFinishing());

        // Five copies of "A good read. " make 65 characters; the trailing space does not come back
        // from the server, hence the comparison with text.trim().
        String text = repeat("A good read. ", 5);
        review.reviewTitleInput.setText("Loved it");
        review.reviewNameInput.setText("Ann");
        review.reviewContentInput.setText(text);
        review.submitButton.performClick();
        idleUntil(review::isFinishing);

        RateShareActivity again = openLoaded("9780000000011");
        assertEquals(4, again.ratingBar.getRating(), 0);
        RateReviewActivity shown = rate(again);
        // Showing an existing review disables the content input, so waiting for that means the
        // fields have been filled.
        idleUntil(() -> !shown.reviewContentInput.isEnabled());
        assertEquals(text.trim(), shown.reviewContentInput.getText().toString());
        assertEquals("Loved it", shown.reviewTitleInput.getText().toString());
        assertEquals(4, shown.ratingBar.getRating(), 0);
        // A book that already has a review cannot be submitted again.
        assertFalse(shown.getSubmitButton().isClickable());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReviewTheServerNoLongerGivesIsAskedForOnceMore() throws Exception {
        RateReviewActivity review = rate(openLoaded("9780000000011"));
        review.ratingBar.setRating(4);
        review.reviewContentInput.setText(repeat("A fine read. ", 6));
        review.submitButton.performClick();
        idleUntil(review::isFinishing);

        // the server still says reviewed but no longer gives the review
        ((Map<String, Object>) ReflectionHelpers.getField(bookstore, "reviews")).replaceAll((key, value) -> null);
        RateShareActivity share = openLoaded("9780000000011");
        share.rateLayout.performClick();
        // Loading the review now comes back empty, so the screen toasts get_review_failed, and its
        // progress dialog must still close afterwards.
        Robolectric.buildActivity(RateReviewActivity.class, shadowOf(share).getNextStartedActivity()).setup();
        idleUntil(() -> app.getString(R.string.get_review_failed).equals(ShadowToast.getTextOfLatestToast()));
        idleUntil(() -> !ProgressHelper.isShowing());
    }

    @Test
    public void aReviewSentWithTheBookstoreDownClosesItsDialogAndSaysSo() throws Exception {
        RateReviewActivity review = rate(openLoaded("9780000000011"));
        // Stopped after the review screen has loaded, so only the submission meets a dead server.
        bookstore.stop();
        review.ratingBar.setRating(4);
        // Six copies of "A fine read. " (78 characters) plus "Recommended." give 90 ASCII
        // characters, inside 50 to 1500, so the click goes on to the network.
        review.reviewContentInput.setText(repeat("A fine read. ", 6) + "Recommended.");
        review.submitButton.performClick();
        // The progress dialog is showing as soon as the click returns, and it must close on
        // failure while the screen stays open for another try.
        assertTrue(ProgressHelper.isShowing());
        idleUntil(() -> !ProgressHelper.isShowing());
        assertEquals(app.getString(R.string.add_review_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(review.isFinishing());
    }

    @Test
    public void guestAndOfflineUsersAreRefusedButCanLeave() throws Exception {
        // Guest "sample" login: rating toasts not_support_share_sample and sharing starts nothing,
        // while the library and close buttons still work without any toast.
        RateShareActivity share = open("sample", "9780000000011", null);
        share.rateLayout.performClick();
        assertEquals(app.getString(R.string.not_support_share_sample), ShadowToast.getTextOfLatestToast());
        share.shareLayout.performClick();
        assertNull(shadowOf(share).getNextStartedActivity());
        ShadowToast.reset();
        share.libraryLayout.performClick();
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        share.closeLayout.performClick();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(share.isFinishing());

        share = openLoaded("9780000000011");
        RateReviewActivity review = rate(share);
        // Clearing the active network info makes the app see no connection; sharing then toasts
        // share_failed_network_fail, and submitting a rating toasts no_network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        share.shareLayout.performClick();
        assertEquals(app.getString(R.string.share_failed_network_fail), ShadowToast.getTextOfLatestToast());
        review.ratingBar.setRating(2);
        review.submitButton.performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        share.closeLayout.performClick();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(share.isFinishing());
        // Close gives the same result code 5 as back.
        assertEquals(5, shadowOf(share).getResultCode());
    }

    @Test
    public void shareByEmailFacebookAndTwitter() throws Exception {
        RateShareActivity share = openLoaded("9780000000011");
        share.shareLayout.performClick();
        // By index the share dialog's items are 0 email, 1 Facebook and 2 Twitter, as the three
        // checks below show.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent sits inside the chooser under EXTRA_INTENT; its subject reads "Book-2"
        // for the title extra "Book #2", and its text holds the product link.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share this ebook - \"Book-2\"", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("https://riverleaf.example/p/9780000000011"));

        // Signed out: the stand-in signs in, then the post goes out.
        Profile.setCurrentProfile(null);
        // POSTED is a static list, so the count is taken first and the new post is read at that
        // index.
        int posted = ShareApi.POSTED.size();
        shadowOf(dialog).clickOnItem(1);
        assertEquals(posted + 1, ShareApi.POSTED.size());
        assertEquals("https://riverleaf.example/p/9780000000011",
                ShareApi.POSTED.get(posted).getContentUrl().toString());
        assertEquals(app.getString(R.string.facebook_share_successful), ShadowToast.getTextOfLatestToast());

        shadowOf(dialog).clickOnItem(2);
        Intent tweet = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // Twitter sharing opens the web tweet intent and puts the message in the text query
        // parameter.
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?"));
        assertEquals("I am reading Book #2 with Selrefen eReader for Android https://riverleaf.example/p/9780000000011",
                tweet.getData().getQueryParameter("text"));

        // A Facebook post waiting for the sign-in outlives a recreation of the screen.
        ActivityController<RateShareActivity> controller = Robolectric.buildActivity(RateShareActivity.class,
                share.getIntent()).setup();
        // A pending Facebook action set by name must survive recreate(); destroy() then releases
        // the controller.
        controller.get().facebookUtil.setPendingActionByName("POST_STATUS_UPDATE");
        controller.recreate();
        assertEquals("POST_STATUS_UPDATE", controller.get().facebookUtil.getPendingActionName());
        controller.destroy();
    }

    @Test
    public void twitterCallbackSignsInAndPostsTheStatus() throws Exception {
        // A local server on port 8766 answers the OAuth and status calls; stop() in finally frees
        // the port even when an assert fails.
        TwitterServer twitter = new TwitterServer(8766);
        try {
            // Opening with the twitterapp callback Uri signs in and posts during creation, even
            // for the "sample" login.
            open("sample", "9780000000011",
                    Uri.parse("twitterapp://com.selrefen.ereader?oauth_token=request-1&oauth_verifier=verified"));
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.twitter_share_successful), ShadowToast.getTextOfLatestToast());
            assertEquals(1, twitter.statuses.size());
            // The posted status has no spaces around the title, unlike the text of the tweet
            // intent.
            assertTrue(twitter.statuses.get(0).startsWith("I am readingBook #2with Selrefen"));
            // The access token is saved to the default shared preferences under
            // TWITTER_OAUTH_TOKEN.
            assertEquals("42-access", PreferenceManager.getDefaultSharedPreferences(app)
                    .getString("TWITTER_OAUTH_TOKEN", ""));
        } finally {
            twitter.stop();
        }
    }
}
