/*
 * Full-screen photo viewer for a contact passed in the Intent: a ViewPager shows one zoomable
 * image per picture, with a circle indicator when there are several. A contact with no pictures is
 * fetched from the API with the spinner shown, then bound. Otherwise it is bound at once and, on
 * Wi-Fi and for someone other than the current user, refetched without binding; each fetched
 * Contact is inserted and replaces the field. With the "showAction" extra, like and pass buttons
 * return a result to the caller and close the screen.
 */
package com.cybevik.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.util.AppUtils;
import com.cybevik.util.ImageUtils2;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.model.ContactBase;
import com.cybevik.model.User;
import com.cybevik.ui.base.image.ImageLoader;
import com.cybevik.ui.base.image.TouchImageView;
import com.google.gson.JsonSyntaxException;
import com.ywqc.libview.CirclePageIndicator;

import org.apache.http.Header;

public class SingleProfileUI extends CommonUI {
	private ViewPager pager;
	private CirclePageIndicator indicator;
	private ContactBase contact;
	private int screenWidth;
	private int screenHeight;
	private View spinner;
	private boolean showActions;
	private int photoHeight;
	private TextView ageView;
	private TextView schoolView;
	private int talkId;

	/**
	 * Sets age (with age_unit appended) and school only when present, then builds the pager.
	 */
	private void bindContact(ContactBase contact) {
		if (!TextUtils.isEmpty(contact.name) || TextUtils.isEmpty(contact.school)) {
		}

		if (!TextUtils.isEmpty(contact.age)) {
			ageView = (TextView) findViewById(R.id.textview_age);
			ageView.setText(contact.age + getString(R.string.age_unit));
		}

		if (!TextUtils.isEmpty(contact.school)) {
			schoolView = (TextView) findViewById(R.id.textview_school);
			schoolView.setText(contact.school);
		}
		setupPager();
	}

	/**
	 * spining controls both whether the spinner is shown and whether the fetched contact is bound
	 * to the views; onFinish hides the spinner either way.
	 */
	private void loadContact(final boolean spining) {
		ApiClient ac = ApiClient.getInstance();
		if (spining) {
			spinner.setVisibility(View.VISIBLE);
		}
		ac.getProfile(talkId, new ApiCallback() {

			@Override
			public void onNetworkError() {
				Toast.makeText(SingleProfileUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.e("ProfileUI", new String(responseBody));
				showServerError();
			}

			@Override
			public void onSuccess(ApiResponse response) {
				final String user = response.getString("user");
				// An empty or missing "user" field is ignored; malformed JSON shows the
				// server-error toast.
				if (!TextUtils.isEmpty(user)) {
					try {
						Contact c = BaseModel.gson().fromJson(user, Contact.class);
						if (c != null) {
							c.insert();
							contact = c;
							if (spining) {
								bindContact(contact);
							}
						}
					} catch (JsonSyntaxException e) {
						showServerError();
					}

				}
			}

			@Override
			public void onFinish() {
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onError2(ApiResponse response) {
				showServerError();
			}
		});
	}

	/**
	 * Installs a new adapter on each call; the indicator is attached only for two or more
	 * pictures, so a single photo shows no dots.
	 */
	private void setupPager() {
		if (contact.pictures != null) {
			pager.setAdapter(new PictureAdapter());
			if (contact.pictures.size() > 1) {
				indicator.setViewPager(pager);
			}
		}
	}

	protected void showServerError() {
		final Toast toast = Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_single_profile);
		pager = (ViewPager) findViewById(R.id.profile_image_pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		spinner = findViewById(R.id.spinner);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		photoHeight =  screenHeight;

		// Pager and photo frame both take the full screen height.
		pager.getLayoutParams().height = photoHeight;
		findViewById(R.id.photo_frame).getLayoutParams().height = screenHeight;
		Intent intent = getIntent();

		// Without a ContactBase parcel under "contact", the activity finishes right away.
		contact = (ContactBase) intent.getParcelableExtra("contact");
		// The id loadContact fetches; it defaults to 0 when absent.
		talkId = intent.getIntExtra("talkId", 0);

		if (contact == null) {
			finish();
		} else if (contact.pictures == null || contact.pictures.size() == 0) {
			// load contact with pictures
			loadContact(true);
		} else {
			if (AppUtils.isWifiConnected(this) && contact instanceof Contact) {
				User user = User.current();
				if (user != null && user.id != ((Contact) contact).id) {
					loadContact(false); // load contact details
				}
			}
			bindContact(contact);
		}

		// Like and pass both return RESULT_OK and differ only by which boolean extra is set,
		// "like" or "pass".
		showActions = intent.getBooleanExtra("showAction", false);
		if (showActions) {
			Button likeButton = (Button) findViewById(R.id.title_like);
			likeButton.setVisibility(View.VISIBLE);
			likeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("like", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			Button passButton = (Button) findViewById(R.id.title_pass);
			passButton.setVisibility(View.VISIBLE);
			passButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("pass", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	/**
	 * Builds one page per contact picture with the View-based instantiateItem and destroyItem
	 * overloads. isViewFromObject matches because instantiateItem returns the page view itself.
	 * getCount reads the live contact field and gives 0 when it has no pictures.
	 */
	public class PictureAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// PagerAdapter's default for this overload forwards to the View-based destroyItem
			// above, which removes the page.
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return contact != null && contact.pictures != null ? contact.pictures.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final ContactBase.Picture picture = contact.pictures.get(position);
			View container2 = LayoutInflater.from(SingleProfileUI.this).inflate(R.layout.view_web_image, null);
			final TouchImageView imageView = (TouchImageView) container2.findViewById(R.id.image);
			if (contact instanceof Contact) {
				// Uses the contact id as the cache prefix, only when the contact is a full
				// Contact.
				imageView.setCachePreifx(String.valueOf(((Contact) contact).id));
			}
			imageView.setMaxZoom(4f);
			final View spinner = container2.findViewById(R.id.spinner);
			final TextView tipView = (TextView) container2.findViewById(R.id.tip);
			// Loads the picture sized to the screen width; when done the spinner hides, and the
			// image shows, or the retry tip when the bitmap is null.
			imageView.setImageUrl(ImageUtils2.getSizedImageUrl(picture.url, screenWidth), new ImageLoader.OnLoadListener() {

				@Override
				public void onLoad(Bitmap bitmap) {
					spinner.setVisibility(View.GONE);
					if (bitmap == null) {
						tipView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.VISIBLE);
					}
				}
			});

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a photo closes the screen.
					finish();
				}
			});

			tipView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Retry repeats the same load with an identical listener and hides the tip
					// until another failure shows it again.
					spinner.setVisibility(View.VISIBLE);
					imageView.setImageUrl(ImageUtils2.getSizedImageUrl(picture.url, screenWidth), new ImageLoader.OnLoadListener() {

						@Override
						public void onLoad(Bitmap bitmap) {
							spinner.setVisibility(View.GONE);
							if (bitmap == null) {
								tipView.setVisibility(View.VISIBLE);
							} else {
								imageView.setVisibility(View.VISIBLE);
							}
						}
					});
					v.setVisibility(View.GONE);
				}
			});
			((ViewPager) container).addView(container2, 0);
			return container2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
