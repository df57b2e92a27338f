/*
 * Lets a signed-in customer rate a book and optionally write a review, or view a review already
 * posted. The product code, title and existing rating count come from the intent, and the customer
 * code comes from the stored login. When a rating exists, onCreate requests it, and the result
 * codes on messageHandler then fill the rating bar, show an existing review read-only, or finish
 * after a successful submit. Submit stays grey and unclickable until the rating bar is touched
 * with a non-zero rating or review text of acceptable length is typed. On leaving, the rating is
 * written to the "rating" preferences.
 */
package com.selrefen.ereader.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.RatingReviewEntity;
import com.selrefen.ereader.bean.ReviewEntity;

import java.util.Date;

import unnamed.BookstoreClient;
import unnamed.CustomerManager;
import unnamed.ProgressHelper;

public class RateReviewActivity extends Activity implements View.OnClickListener, TextWatcher {

  public SelrefenApplication app;
  public EditText reviewTitleInput;
  public EditText reviewContentInput;
  public EditText reviewNameInput;
  public RatingBar ratingBar;
  public LinearLayout backButton;
  public LinearLayout submitButton;
  public TextView bookTitleView;
  public TextView wordCountView;
  public TextView submitLabel;
  public String bookTitle;
  public String productCode;
  public String customerCode;
  /**
   * Rating read from the bar at submit time and truncated to int; it is written to preferences
   * only after a successful submit (code 258).
   */
  public int savedRating;
  /**
   * Length of the review text in characters, set in onTextChanged before afterTextChanged reads
   * it.
   */
  public int textLength;
  /**
   * Rating passed in the intent, or 0 if absent; showReview replaces it with the posted review's
   * rating, and a back press writes it to preferences.
   */
  public int ratingCount;
  /**
   * Limits retries after a failed review fetch to one.
   */
  public boolean reviewAskedAgain;

  public Handler messageHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 250:
          // When getting the rating review succeeds,
          // show the review
          RatingReviewEntity entity = (RatingReviewEntity) msg.obj;
          showReview(entity);
          ProgressHelper.dismiss();
          break;
        // review added
        case 258:
          ProgressHelper.dismiss();
          Toast.makeText(RateReviewActivity.this, "success", Toast.LENGTH_SHORT).show();

          // Persist the submitted rating under rating_nums before closing.
          getSharedPreferences("rating", MODE_PRIVATE).edit().putInt("rating_nums", getSavedRating())
              .commit();
          finish();
          break;
        // adding the review failed
        case 259:
          ProgressHelper.dismiss();
          Toast.makeText(RateReviewActivity.this, getString(R.string.add_review_failed), Toast.LENGTH_SHORT)
              .show();
          break;
        // getting the rating review failed, try again once
        case 260:
          Toast.makeText(RateReviewActivity.this, getString(R.string.get_review_failed), Toast.LENGTH_LONG).show();
          // The first failure sets the flag and requests the review again with the progress dialog
          // shown, and a second failure only dismisses the dialog. For example, fail, retry, fail
          // gives two toasts and one retry.
          if (reviewAskedAgain) {
            ProgressHelper.dismiss();
            break;
          }
          reviewAskedAgain = true;
          BookstoreClient.getRatingReview(RateReviewActivity.this, messageHandler, productCode,
                  customerCode);
          ProgressHelper.show(RateReviewActivity.this);
          break;
        // load the review if one was already written
        case 254:
          RatingReviewEntity reviewState = (RatingReviewEntity) msg.obj;
          // When a review already exists, fetch the full review (shown by code 250) and lock
          // submit; otherwise there is nothing more to load.
          if (reviewState.isReviewed()) {
            BookstoreClient.getRatingReview(RateReviewActivity.this, messageHandler, productCode,
                    customerCode);
            getSubmitLabel().setTextColor(Color.parseColor("#ababab"));
            getSubmitButton().setClickable(false);
          } else {
            ProgressHelper.dismiss();
          }
          break;
        case 252:
          // When getting rating success,get the data
          // and set the rating
          RatingReviewEntity ratingEntity = (RatingReviewEntity) msg.obj;
          getRatingBar().setRating(ratingEntity.getRating());
          ProgressHelper.dismiss();
          break;
        // getting the rating failed
        case 255:
          ProgressHelper.dismiss();
          Toast.makeText(RateReviewActivity.this, "Get data failed", Toast.LENGTH_SHORT).show();
          break;
        // request timed out
        case 10001:
          ProgressHelper.dismiss();
          Toast.makeText(RateReviewActivity.this, getString(R.string.connection_timeout), Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rate_review);
    app = (SelrefenApplication) getApplication();
    Intent intent = getIntent();
    productCode = intent.getStringExtra("productCode");
    bookTitle = intent.getStringExtra("bookTitle");
    // Requires a stored auth result; without one, the call on its result fails.
    customerCode = CustomerManager.loadAuthResult(this).getCustomerCode();
    ratingCount = intent.getIntExtra("ratingCount", 0);

    initViews();
    // A non-zero count is shown at once while the server rating is fetched; code 252 then replaces
    // it.
    if (ratingCount != 0) {
      BookstoreClient.getRating(RateReviewActivity.this, messageHandler, productCode,
              customerCode);
      getRatingBar().setRating(ratingCount);
      ProgressHelper.show(this);
    }
    // Submit always starts disabled; updateSubmitState enables it later.
    getSubmitLabel().setTextColor(Color.parseColor("#ababab"));
    getSubmitButton().setClickable(false);

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back:
        // Leaving by the back view stores the rating as it was loaded or shown, not any unsent
        // change on the bar.
        getSharedPreferences("rating", MODE_PRIVATE).edit().putInt("rating_nums", ratingCount).commit();
        finish();
        break;
      case R.id.submit_review:
        if (app.isConnected()) {
          String ratingReviewContent = reviewContentInput.getText().toString().trim();
          bookTitle = reviewTitleInput.getText().toString().trim();
          savedRating = (int) ratingBar.getRating();
          // With review text, addReview sends the title, text, name, rating, current date and two
          // fixed values; with no text, only the rating goes to addRating.
          if (ratingReviewContent != null && !ratingReviewContent.equals("")) {
            // \A and \z anchor the match to the whole string, so a single non-ASCII character
            // rejects the review before anything is sent.
            if (!ratingReviewContent.matches("\\A\\p{ASCII}*\\z")) {
              Toast.makeText(this, "Your review content include illegal character", Toast.LENGTH_SHORT).show();
              return;
            }
            String name = reviewNameInput.getText().toString().trim();
            ReviewEntity review =
                    new ReviewEntity(bookTitle, ratingReviewContent, name, savedRating,
                            new Date(), "VIDEO", "");
            BookstoreClient.addReview(RateReviewActivity.this, messageHandler, productCode,
                    customerCode, review);
          } else
            BookstoreClient.addRating(RateReviewActivity.this, messageHandler, productCode,
                    customerCode, ratingBar.getRating());
          // Shown for both requests; the ASCII rejection returns before this point, so no dialog
          // is left open.
          ProgressHelper.show(RateReviewActivity.this, R.string.submitting_review);
        } else {
          Toast.makeText(RateReviewActivity.this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Writes the rating as in the back view, then lets default handling process the key.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        getSharedPreferences("rating", MODE_PRIVATE).edit().putInt("rating_nums", ratingCount).commit();
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  public final void initViews() {
    backButton = (LinearLayout) findViewById(R.id.back);
    submitButton = (LinearLayout) findViewById(R.id.submit_review);

    reviewTitleInput = (EditText) findViewById(R.id.book_review_title_et);
    bookTitleView = (TextView) findViewById(R.id.book_title);
    reviewContentInput = (EditText) findViewById(R.id.book_review_et);
    reviewNameInput = (EditText) findViewById(R.id.name_input);

    ratingBar = (RatingBar) findViewById(R.id.rating_bar);
    submitLabel = (TextView) findViewById(R.id.submit_label);
    wordCountView = (TextView) findViewById(R.id.word_count);
    bookTitleView.setText(bookTitle);

    reviewContentInput.addTextChangedListener(this);

    backButton.setOnClickListener(this);
    submitButton.setOnClickListener(this);
    // Touching the bar re-checks submit with source 1; returning false lets the bar still handle
    // the touch itself.
    ratingBar.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        updateSubmitState(1);
        return false;
      }
    });

  }

  public final void showReview(RatingReviewEntity entity) {

    // Shows the posted review and locks every field and the submit view; ratingCount takes the
    // review's rating, so a later back press saves it.
    ratingBar.setRating(ratingCount = entity.getReview().getRating());
    reviewNameInput.setText(entity.getReview().getName());
    reviewContentInput.setText(entity.getReview().getText());
    reviewTitleInput.setText(entity.getReview().getTitle());

    ratingBar.setEnabled(false);
    reviewNameInput.setEnabled(false);
    reviewNameInput.setFocusable(false);
    reviewContentInput.setFocusable(false);
    reviewContentInput.setEnabled(false);
    reviewTitleInput.setFocusable(false);
    reviewTitleInput.setEnabled(false);
    getSubmitLabel().setTextColor(Color.parseColor("#ababab"));
    getSubmitButton().setClickable(false);
  }

  /**
   * Source 1 (a rating bar touch) needs only a non-zero rating. Any other source also needs
   * non-blank review text and a word count not shown in red; for example, rating 4 with 30
   * characters leaves the count red, so submit stays disabled.
   */
  public final void updateSubmitState(int source) {

    if (source == 1) {
      if (ratingBar.getRating() != 0) {
        getSubmitLabel().setTextColor(Color.parseColor("#0079FF"));
        getSubmitButton().setClickable(true);
      } else {

        getSubmitLabel().setTextColor(Color.parseColor("#ababab"));
        getSubmitButton().setClickable(false);
      }
    } else {
      if (reviewContentInput.getText().toString().trim().equals("")
              || ratingBar.getRating() == 0) {

        getSubmitLabel().setTextColor(Color.parseColor("#ababab"));
        getSubmitButton().setClickable(false);
      } else {
        if (wordCountView.getCurrentTextColor() != Color.RED) {
          getSubmitLabel().setTextColor(Color.parseColor("#0079FF"));
          getSubmitButton().setClickable(true);
        } else {
          getSubmitLabel().setTextColor(Color.parseColor("#ababab"));
          getSubmitButton().setClickable(false);
        }
      }
    }

  }

  @Override
  public void afterTextChanged(Editable s) {
    // The count is hidden for empty text and turns red outside 50 to 1500 characters, which
    // updateSubmitState treats as invalid. For example, 49 is red, 50 and 1500 are normal, and
    // 1501 is red.
    if (textLength == 0) {
      wordCountView.setVisibility(View.INVISIBLE);
    } else {
      wordCountView.setVisibility(View.VISIBLE);
      if (textLength > 1500 || textLength < 50) {
        wordCountView.setTextColor(Color.RED);
      } else {
        wordCountView.setTextColor(getResources().getColor(R.color.word_count_normal));
      }
      wordCountView.setText(textLength + "");
    }
    updateSubmitState(2);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Counts characters, spaces included, not words.
    textLength = s.length();
  }

  /* getters for messageHandler */
  public Handler getMessageHandler() {
    return messageHandler;
  }

  /*
   * Getter for submitButton
   */
  public LinearLayout getSubmitButton() {
    return submitButton;
  }

  /*
   * Getter for submitLabel
   */
  public TextView getSubmitLabel() {
    return submitLabel;
  }

  /*
   * Getter for savedRating
   */
  public int getSavedRating() {
    return savedRating;
  }

  /*
   * Getter for productCode
   */
  public String getProductCode() {
    return productCode;
  }

  /*
   * Getter for customerCode
   */
  public String getCustomerCode() {
    return this.customerCode;
  }

  /*
   * Getter for RatingBar
   */
  public RatingBar getRatingBar() {
    return ratingBar;
  }
}
