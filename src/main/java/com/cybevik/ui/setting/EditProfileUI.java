/*
 * Activity screen where the signed-in user edits the profile: avatar, name, birthday with its
 * zodiac sign, school, gender, about text and hobby. onClick opens a dialog or another screen for
 * each field. Name, about, hobby and birthday saves show the new value at once, send it through
 * the ApiClient singleton, and write it into User.current() on success. On any error they toast
 * and put the old text back. The avatar goes from camera or album to the cropper, through
 * onActivityResult, and then into a two-stage upload; refreshProfile fills the views at creation
 * and partly on each resume, and goBack warns about missing fields before leaving.
 */
package com.cybevik.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.util.ImageUtils2;
import com.cybevik.util.SensitiveWords;
import com.cybevik.crop.ImageCropper;
import com.cybevik.model.BaseModel;
import com.cybevik.model.ContactBase;
import com.cybevik.model.User;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.pair.SelectSchoolUI;
import com.upyun.exception.UpYunException;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 修改个人资料
 * 
 * 修改头像，标签：包括名字，生日，学校，性别，星座, 话题
 */
public class EditProfileUI extends CommonUI implements View.OnClickListener {
	/** 弹出选择提示框 */
	private AlertDialog avatarDialog;

	/**
	 * Text views filled from User.current() by refreshProfile; constellationView is written only
	 * by updateConstellation and restoreBirthday, never from user input.
	 */
	private TextView nameView, birthdayView, schoolView, genderView,
			constellationView;
	private TextView aboutView, hobbyView;
	/**
	 * Hint shown under the avatar while the user has no avatar url, hidden once one is present.
	 */
	private TextView avatarHint;
	/**
	 * Spinners shown only while a gender or birthday request is in flight; each request's onFinish
	 * hides them again.
	 */
	private ProgressBar genderProgress, birthdayProgress;
	private CircularImage avatarView;
	/** 修改照片 */
	private Uri cameraUri;
	/** 裁剪 照片 */
	private Uri cropUri;
	/**
	 * Target file for the camera photo, and in the album branch the file the crop is written to;
	 * it gets a new time-stamped name on each capture or pick.
	 */
	private File pictureFile;
	/**
	 * Gender picked in the gender dialog, 1 for boy and 2 for girl, the same codes User.gender and
	 * updateGender use.
	 */
	private int selectedGender;
	/** 选择日期前显示的星座 */
	private CharSequence shownConstellation;

	/** 刷新页面信息 */
	private void refreshProfile(boolean forceWithoutSet) {
		// With no signed-in user nothing is drawn and the layout keeps its default texts.
		User user = User.current();
		if (user == null)
			return;

		String avatarUrl = user.getAvatar();
		// The avatar is requested at size 80 through ImageUtils2, with default_avatar as the
		// placeholder; with no avatar the hint is shown instead.
		if (SensitiveWords.isNotEmpty(user.avatar)) {
			String imageUrl = ImageUtils2.getSizedImageUrl(avatarUrl, 80);
			avatarView.setImageUrl(imageUrl,
					Integer.valueOf(R.drawable.default_avatar));
			avatarHint.setVisibility(View.GONE);
		} else
			avatarHint.setVisibility(View.VISIBLE);

		// About falls back to one of two hints: the "next" hint when an avatar is already set,
		// marking about as the next step, otherwise the plain click-to-set hint.
		if (user.about != null && user.about.length() > 0) {
			aboutView.setText(user.about);
		} else {
			if (SensitiveWords.isNotEmpty(user.avatar)
					&& SensitiveWords.isNullOrEmpty(user.about)) {
				aboutView.setText(R.string.next_click_to_set_about);
			} else {
				aboutView.setText(R.string.click_to_set_about);
			}
		}

		// onResume passes true, so only avatar and about are redrawn on each resume; the fields
		// below are drawn once from onCreate and later kept current by their own save callbacks.
		if (forceWithoutSet)
			return;

		// An empty name leaves whatever text the layout holds.
		if (user.name != null && user.name.length() > 0) {
			nameView.setText(user.name);
		}

		// The birthday is stored as "yyyy-MM-dd", the form onDateSet builds, and also drives the
		// constellation text.
		if (user.birthday != null && user.birthday.length() > 0) {
			birthdayView.setText(user.birthday);
			updateConstellation(user.birthday);
		} else {
			birthdayView.setText(getString(R.string.click_to_set_birthday));
		}

		if (user.school != null && user.school.length() > 0) {
			schoolView.setText(user.school);
		} else {
			schoolView.setText(R.string.click_to_set_school);
		}

		// Gender codes: 0 means unset, 1 boy, 2 girl; any other value leaves the view unchanged.
		if (user.gender == 0) {
			genderView.setText(R.string.click_to_set_gender);
		} else if (user.gender == 1) {
			genderView.setText(getString(R.string.boy));
		} else if (user.gender == 2) {
			genderView.setText(getString(R.string.girl));
		}

		// Hobby is the last step of the avatar, about, hobby sequence; saveAbout also switches
		// this hint after a successful save.
		if (user.hobby != null && user.hobby.length() > 0) {
			hobbyView.setText(user.hobby);
		} else {
			// 设完头像和标签后，首次提示点击兴趣设置
			if (SensitiveWords.isNotEmpty(user.avatar)
					&& SensitiveWords.isNotEmpty(user.about)
					&& SensitiveWords.isNullOrEmpty(user.hobby))
				hobbyView.setText(R.string.next_click_to_set_hobby);
			else
				hobbyView.setText(R.string.click_to_set_hobby);
		}
	}

	/**
	 * 根据生日更新星座
	 * 
	 * @param birthday
	 */
	private void updateConstellation(String birthday) {
		// Null or empty input leaves the view alone; otherwise the string must split on "-" into
		// at least three parts, month at index 1 and day at index 2.
		if (birthday == null || birthday.length() == 0)
			return;
		// For example "1995-08-23" splits into "1995", "08", "23"; Integer.valueOf accepts the
		// leading zero, giving month 8 and day 23.
		String[] strs = birthday.split("-");
		int month = Integer.valueOf(strs[1]);
		int day = Integer.valueOf(strs[2]);
		// Each month has a cutoff day: up to and including it the sign that began last month
		// applies, after it the next sign. Trace: month 8, day 23 is past 22, so virgo;
		// "1995-01-19" gives capricorn. A month outside 1 to 12 matches no branch and keeps the
		// previous text.
		if (month == 1) {
			if (day <= 19)
				constellationView.setText(R.string.capricorn);
			else
				constellationView.setText(R.string.aquarius);
		}
		if (month == 2) {
			if (day <= 18)
				constellationView.setText(R.string.aquarius);
			else
				constellationView.setText(R.string.pisces);
		}
		if (month == 3) {
			if (day <= 20)
				constellationView.setText(R.string.pisces);
			else
				constellationView.setText(R.string.aries);
		}
		if (month == 4) {
			if (day <= 19)
				constellationView.setText(R.string.aries);
			else
				constellationView.setText(R.string.taurus);
		}
		if (month == 5) {
			if (day <= 20)
				constellationView.setText(R.string.taurus);
			else
				constellationView.setText(R.string.gemini);
		}
		if (month == 6) {
			if (day <= 21)
				constellationView.setText(R.string.gemini);
			else
				constellationView.setText(R.string.cancer);
		}
		if (month == 7) {
			if (day <= 22)
				constellationView.setText(R.string.cancer);
			else
				constellationView.setText(R.string.leo);
		}
		if (month == 8) {
			if (day <= 22)
				constellationView.setText(R.string.leo);
			else
				constellationView.setText(R.string.virgo);
		}
		if (month == 9) {
			if (day <= 22)
				constellationView.setText(R.string.virgo);
			else
				constellationView.setText(R.string.libra);
		}
		if (month == 10) {
			if (day <= 23)
				constellationView.setText(R.string.libra);
			else
				constellationView.setText(R.string.scorpio);
		}
		if (month == 11) {
			if (day <= 22)
				constellationView.setText(R.string.scorpio);
			else
				constellationView.setText(R.string.sagittarius);
		}
		if (month == 12) {
			if (day <= 21)
				constellationView.setText(R.string.sagittarius);
			else
				constellationView.setText(R.string.capricorn);
		}
	}

	/** 构造提示语 */
	private String buildIncompleteTip() {
		// Builds a prompt listing missing required fields. The avatar counts as missing only when
		// null, birthday and school when null or empty, and gender when 0 or below; about and
		// hobby are not checked.
		User user = User.current();
		boolean touched = false;
		StringBuilder tipSb = new StringBuilder();
		// Trace: avatar null, birthday set, school empty, gender 0 gives
		// "请设置照片、学校、性别，否则无法使用发现功能。"; the "、" separator is added only once an earlier item has set
		// touched.
		tipSb.append("请");
		if (user != null) {
			if (user.avatar == null) {
				tipSb.append("设置照片");
				touched = true;
			}
			if (user.birthday == null || user.birthday.length() == 0) {
				if (touched)
					tipSb.append("、");
				tipSb.append("生日");
				touched = true;
			}
			if (user.school == null || user.school.length() == 0) {
				if (touched)
					tipSb.append("、");
				tipSb.append("学校");
				touched = true;
			}
			if (user.gender <= 0) {
				if (touched)
					tipSb.append("、");
				tipSb.append("性别");
				touched = true;
			}
			// null comes back when nothing is missing or no user is signed in, which goBack reads
			// as leave to close at once.
			if (touched) {
				tipSb.append("，否则无法使用发现功能。");
				return tipSb.toString();
			}
		}
		return null;
	}

	/**
	 * The request goes out only when the gender differs from the stored one; the view changes only
	 * in onSuccess, so a failure leaves the old text and needs no rollback.
	 */
	private void updateGender(final int gender) {
		User user = User.current();
		if (user != null && gender != user.gender) {
			ApiClient apiclient = ApiClient.getInstance();
			// The spinner appears before the request; onFinish hides it on every outcome.
			genderProgress.setVisibility(View.VISIBLE);
			apiclient.setGender(gender, new ApiCallback() {
				@Override
				public void onSuccess(ApiResponse response) {
					User user = User.current();
					if (user != null) {
						// The model is updated, then stored back through User.current(user) so
						// later reads of User.current() see the new gender.
						user.gender = gender;
						String genderTxt = null;
						if (gender == 1)
							genderTxt = getString(R.string.boy);
						else if (gender == 2)
							genderTxt = getString(R.string.girl);
						genderView.setText(genderTxt);
						User.current(user);
						genderProgress.setVisibility(View.GONE);
					}
				}

				@Override
				public void onNetworkError() {
					Toast.makeText(EditProfileUI.this, R.string.network_error,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Log.e("EditProfileUI", new String(responseBody));
					Toast.makeText(EditProfileUI.this, R.string.server_error,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					genderProgress.setVisibility(View.GONE);
				}

				@Override
				public void onError2(ApiResponse response) {
					Toast.makeText(EditProfileUI.this,
							response.getErrorDescription(), Toast.LENGTH_SHORT)
							.show();
				}
			});
		} else {
			// Picking the gender already stored only toasts that it is unchanged.
			Toast.makeText(EditProfileUI.this, R.string.gender_keep,
					Toast.LENGTH_SHORT).show();
			genderProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from onDateSet after the view already shows the new date and sign; a birthday equal
	 * to the stored one sends nothing.
	 */
	private void updateBirthday(final String birthday) {
		final User user = User.current();
		if (user != null && !birthday.equals(user.birthday)) {
			// The old birthday and the sign shown before the pick are captured so every error path
			// can put both back through restoreBirthday.
			final String originalBirthday = user.birthday;
			final CharSequence originalConstellation = shownConstellation;
			birthdayProgress.setVisibility(View.VISIBLE);
			ApiClient apiclient = ApiClient.getInstance();
			apiclient.setBirthday(birthday, new ApiCallback() {
				@Override
				public void onSuccess(ApiResponse response) {
					User user = User.current();
					if (user != null) {
						// Text and sign are set again here so the view matches the value the
						// server accepted.
						user.birthday = birthday;
						birthdayView.setText(birthday);
						updateConstellation(birthday);

						User.current(user);
						birthdayProgress.setVisibility(View.GONE);
					}
				}

				@Override
				public void onNetworkError() {
					Toast.makeText(EditProfileUI.this, R.string.network_error,
							Toast.LENGTH_SHORT).show();
					restoreBirthday(originalBirthday, originalConstellation);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Log.e("EditProfileUI", new String(responseBody));
					Toast.makeText(EditProfileUI.this, R.string.server_error,
							Toast.LENGTH_SHORT).show();
					restoreBirthday(originalBirthday, originalConstellation);
				}

				@Override
				public void onFinish() {
					birthdayProgress.setVisibility(View.GONE);
				}

				@Override
				public void onError2(ApiResponse response) {
					Toast.makeText(EditProfileUI.this,
							response.getErrorDescription(), Toast.LENGTH_SHORT)
							.show();
					restoreBirthday(originalBirthday, originalConstellation);
				}
			});
		}
	}

	/**
	 * Puts back the pre-edit texts: a null or empty birthday shows the click-to-set hint, and the
	 * sign is restored exactly as captured.
	 */
	private void restoreBirthday(String birthday, CharSequence constellation) {
		if (SensitiveWords.isNullOrEmpty(birthday))
			birthdayView.setText(getString(R.string.click_to_set_birthday));
		else
			birthdayView.setText(birthday);
		constellationView.setText(constellation);
	}

	/** 修改头像，选择照片或者拍照 */
	private void showAvatarDialog() {
		// The custom layout is set on the window after show(), since an AlertDialog installs its
		// own content when first shown and would replace one set earlier; views are then looked up
		// on that window.
		avatarDialog = new AlertDialog.Builder(this).create();
		avatarDialog.show();
		// The cancel listener adds nothing to the default dismiss.
		avatarDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		Window window = avatarDialog.getWindow();
		window.setContentView(R.layout.option_select_picture);

		// 从相册中选择
		LinearLayout selectFromAlbum = (LinearLayout) window
				.findViewById(R.id.select_from_album_layout);
		// Each option dismisses the chooser first, then starts the album picker or the camera;
		// both results come back through onActivityResult.
		selectFromAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				avatarDialog.dismiss();
				pickFromAlbum();
			}
		});

		// 拍照
		LinearLayout photograph = (LinearLayout) window
				.findViewById(R.id.photograph_layout);
		photograph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				avatarDialog.dismiss();
				takePhoto();
			}
		});
	}

	/**
	 * One more confirmation before the gender change: the message is set_gender_tip formatted with
	 * the chosen gender's text, and only confirm calls updateGender.
	 */
	private void showGenderConfirm(final int gender) {
		com.cybevik.ui.base.widget.CustomDialog.Builder cbuilder = new CustomDialog.Builder(
				this);

		String genderStr = null;
		if (gender == 1)
			genderStr = getString(R.string.boy);
		else if (gender == 2)
			genderStr = getString(R.string.girl);

		cbuilder.setMessage(String.format(getString(R.string.set_gender_tip),
				genderStr));
		cbuilder.setTitle(getString(R.string.tip));
		cbuilder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateGender(gender);
					}
				});

		cbuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog d = cbuilder.create();
		d.show();
	}

	private void pickFromAlbum() {
		// The album result is handled in onActivityResult, where the 9162 branch reads the picked
		// Uri from the returned intent.
		ImageCropper.pickImage(this);
	}

	private void takePhoto() {
		try {
			// The photo is written to picture_<current millis>.jpg in the pictures directory;
			// cameraUri keeps its Uri, and the request code 2 branch crops from it rather than
			// from the returned intent.
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			pictureFile = new File(ImageUtils2.getPicturesDir(), "picture_"
					+ String.valueOf(System.currentTimeMillis()) + ".jpg");
			cameraUri = Uri.fromFile(pictureFile);
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			Toast.makeText(this, "失败", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	private void showNameDialog() {
		// User.current() must be non-null here, since its name prefills the field.
		final User user = User.current();
		com.cybevik.ui.base.widget.CustomDialog.Builder cbuilder = new CustomDialog.Builder(
				this);
		cbuilder.setTitle(R.string.input_name);
		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		input.setSingleLine(true);
		input.setText(user.name);
		int color = getResources().getColor(R.color.text_content);
		input.setTextColor(color);
		cbuilder.setContentView(input);
		cbuilder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getEditableText().toString();
						// saveName calls dismiss only when the length is accepted; a too-short or
						// too-long name gets a toast and no dismiss.
						saveName(dialog, name);
					}
				});
		cbuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		final Dialog d = cbuilder.create();
		d.show();
		// Keyboard and cursor are handled in a posted runnable, after show() has attached the
		// input to a window; the cursor goes after the prefilled text.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
				manager.showSoftInput(input, 0);

				input.setSelection(input.getEditableText().toString().length());
			}
		});
	}

	/**
	 * Same input dialog as for the name, but multi-line with a framed background.
	 */
	private void showAboutDialog() {
		final User user = User.current();
		com.cybevik.ui.base.widget.CustomDialog.Builder cbuilder = new CustomDialog.Builder(
				this);
		cbuilder.setTitle(R.string.input_about);
		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setBackgroundResource(R.drawable.edit_bg);
		input.setLayoutParams(lp);
		input.setText(user.about);
		int color = getResources().getColor(R.color.text_content);
		input.setTextColor(color);
		cbuilder.setContentView(input);
		// The button reads "finish" when about is the only one of avatar, about and hobby still
		// empty, otherwise "confirm".
		int contentResId;
		if (SensitiveWords.isNotEmpty(user.avatar)
				&& SensitiveWords.isNotEmpty(user.hobby)
				&& SensitiveWords.isNullOrEmpty(user.about))
			contentResId = R.string.finish;
		else
			contentResId = R.string.confirm;
		cbuilder.setPositiveButton(contentResId,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String about = input.getEditableText().toString();
						saveAbout(dialog, about, input);
					}
				});
		cbuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		final Dialog d = cbuilder.create();
		d.show();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
				manager.showSoftInput(input, 0);

				input.setSelection(input.getEditableText().toString().length());
			}
		});
	}

	/**
	 * Same structure for the hobby; its byte limit is checked in saveHobby.
	 */
	private void showHobbyDialog() {
		final User user = User.current();
		com.cybevik.ui.base.widget.CustomDialog.Builder cbuilder = new CustomDialog.Builder(
				this);
		cbuilder.setTitle(R.string.input_hobby);
		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		input.setBackgroundResource(R.drawable.edit_bg);
		input.setLayoutParams(lp);
		input.setText(user.hobby);
		int textColor = getResources().getColor(R.color.text_content);
		input.setTextColor(textColor);
		cbuilder.setContentView(input);
		// "finish" when hobby is the last gap after avatar and about are set.
		int contentResId;
		if (SensitiveWords.isNotEmpty(user.avatar)
				&& SensitiveWords.isNotEmpty(user.about)
				&& SensitiveWords.isNullOrEmpty(user.hobby))
			contentResId = R.string.finish;
		else
			contentResId = R.string.confirm;
		cbuilder.setPositiveButton(contentResId,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String hobby = input.getEditableText().toString();
						saveHobby(dialog, hobby);
					}
				});
		cbuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		final Dialog d = cbuilder.create();
		d.show();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
				manager.showSoftInput(input, 0);

				input.setSelection(input.getEditableText().toString().length());
			}
		});
	}

	/**
	 * Shows set_school_only_tip first; only confirm opens SelectSchoolUI with setMode true under
	 * request code 3001, whose result onActivityResult checks.
	 */
	private void showSchoolDialog() {
		com.cybevik.ui.base.widget.CustomDialog.Builder cbuilder = new CustomDialog.Builder(
				this);
		cbuilder.setMessage(getString(R.string.set_school_only_tip));
		cbuilder.setTitle(getString(R.string.tip));
		cbuilder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(EditProfileUI.this,
								SelectSchoolUI.class);
						intent.putExtra("setMode", true);
						startActivityForResult(intent, 3001);
					}
				});
		cbuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog d = cbuilder.create();
		d.show();
	}

	/** 性别只能设定一次 */
	private void showGenderDialog() {
		// Two-step choice: this notice, then a bare AlertDialog with the option_gender layout,
		// then showGenderConfirm; cancelling at any step sends nothing.
		com.cybevik.ui.base.widget.CustomDialog.Builder cbuilder = new CustomDialog.Builder(
				this);
		cbuilder.setMessage(getString(R.string.set_gender_only_tip));
		cbuilder.setTitle(getString(R.string.tip));
		cbuilder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// As with the avatar chooser, the layout goes onto the window after
						// show().
						final AlertDialog genderDialog = new AlertDialog.Builder(
								EditProfileUI.this).create();
						genderDialog.show();
						genderDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialogInterface) {
										genderDialog.dismiss();
									}
								});

						Window window = genderDialog.getWindow();
						window.setContentView(R.layout.option_gender);

						TextView boyBtn = (TextView) window
								.findViewById(R.id.select_boy);
						boyBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								genderDialog.dismiss();
								selectedGender = 1;
								showGenderConfirm(selectedGender);
							}
						});

						TextView girlBtn = (TextView) window
								.findViewById(R.id.select_girl);
						girlBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								genderDialog.dismiss();
								selectedGender = 2;
								showGenderConfirm(selectedGender);
							}
						});
					}// end of OnClick
				});
		cbuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog d = cbuilder.create();
		d.show();
	}

	/**
	 * Empty input is ignored silently; lengths 2 to 15 characters are accepted, so "A" toasts too
	 * short and a 16-character name toasts too long.
	 */
	protected void saveName(DialogInterface dialog, final String name) {
		if (name.length() == 0)
			return;
		if (name.length() < 2) {
			Toast.makeText(EditProfileUI.this, R.string.name_too_short,
					Toast.LENGTH_SHORT).show();
		} else if (name.length() > 15) {
			Toast.makeText(EditProfileUI.this, R.string.name_too_long,
					Toast.LENGTH_SHORT).show();
		} else {
			// The view shows the new name before the server answers; originalName comes back on
			// any error, and the model is written only in onSuccess.
			dialog.dismiss();

			User user = User.current();
			// With an unchanged name or no user the dialog just closes and nothing is sent.
			if (user != null && !name.equals(user.name)) {
				nameView.setText(name);
				final String originalName = user.name;

				ApiClient apiclient = ApiClient.getInstance();
				apiclient.setUsername(name, new ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						User user = User.current();
						if (user != null) {
							user.name = name;
							User.current(user);
						}
					}

					@Override
					public void onNetworkError() {
						Toast.makeText(EditProfileUI.this,
								R.string.network_error, Toast.LENGTH_SHORT)
								.show();
						nameView.setText(originalName);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.e("EditProfileUI", new String(responseBody));
						Toast.makeText(EditProfileUI.this,
								R.string.server_error, Toast.LENGTH_SHORT)
								.show();
						nameView.setText(originalName);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onError2(ApiResponse response) {
						Toast.makeText(EditProfileUI.this,
								response.getErrorDescription(),
								Toast.LENGTH_SHORT).show();
						nameView.setText(originalName);
					}
				});
			}
		}
	}

	protected void saveAbout(DialogInterface dialog, final String about,
			EditText editText) {
		// Limits count bytes in the platform default charset, not characters: with UTF-8, 48
		// Chinese characters are exactly 144 bytes and pass, 49 make 147 and are refused.
		if (about.getBytes().length == 0)
			return;
		if (about.getBytes().length > 144) {
			Toast.makeText(EditProfileUI.this, R.string.about_too_long,
					Toast.LENGTH_SHORT).show();
		} else {
			Pattern p = Pattern.compile("[\u4e00-\u9fa5]|[\ufe30-\uffa0]");
			p.matcher(about);
			dialog.dismiss();

			User user = User.current();
			// Same optimistic pattern as saveName: the view first, originalAbout restored on any
			// error.
			if (user != null && !about.equals(user.about)) {
				aboutView.setText(about);
				final String originalAbout = user.about;

				ApiClient apiclient = ApiClient.getInstance();
				apiclient.setAbout(about, new ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						User user = User.current();
						if (user != null) {
							user.about = about;
							User.current(user);
							aboutView.setText(about);
						}
						// Once about is saved, with the avatar set and hobby still empty, the
						// hobby hint becomes the "next" hint, as refreshProfile would show it.
						if (SensitiveWords.isNotEmpty(user.avatar)
								&& SensitiveWords.isNotEmpty(user.about)
								&& SensitiveWords.isNullOrEmpty(user.hobby))
							hobbyView.setText(R.string.next_click_to_set_hobby);
					}

					@Override
					public void onNetworkError() {
						Toast.makeText(EditProfileUI.this,
								R.string.network_error, Toast.LENGTH_SHORT)
								.show();
						aboutView.setText(originalAbout);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.e("EditProfileUI", new String(responseBody));
						Toast.makeText(EditProfileUI.this,
								R.string.server_error, Toast.LENGTH_SHORT)
								.show();
						aboutView.setText(originalAbout);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onError2(ApiResponse response) {
						Toast.makeText(EditProfileUI.this,
								response.getErrorDescription(),
								Toast.LENGTH_SHORT).show();
						aboutView.setText(originalAbout);
					}
				});
			}
		}
	}

	@Override
	protected void goBack() {
		// A non-null tip means required fields are missing: "continue" only closes the dialog and
		// keeps the screen, "give up" closes both; with nothing missing the screen finishes
		// directly.
		String tip = buildIncompleteTip();
		if (tip != null) {
			CustomDialog.Builder cbuilder = new CustomDialog.Builder(
					EditProfileUI.this);
			cbuilder.setTitle(R.string.tip);
			cbuilder.setMessage(tip);
			cbuilder.setPositiveButton(R.string.continue_profile,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			cbuilder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			Dialog d = cbuilder.create();
			d.show();
		} else {
			finish();
		}
	}

	protected void saveHobby(DialogInterface dialog, final String hobby) {
		// Same byte rule as saveAbout with a 150-byte cap; 50 three-byte characters fit exactly.
		if (hobby.getBytes().length == 0)
			return;
		if (hobby.getBytes().length > 150) {
			Toast.makeText(EditProfileUI.this, R.string.hobby_too_long,
					Toast.LENGTH_SHORT).show();
		} else {
			dialog.dismiss();

			User user = User.current();
			// Same optimistic pattern as saveName, restoring originalHobby on any error.
			if (user != null && !hobby.equals(user.hobby)) {
				hobbyView.setText(hobby);
				final String originalHobby = user.hobby;

				ApiClient apiclient = ApiClient.getInstance();
				apiclient.setHobby(hobby, new ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						User user = User.current();
						if (user != null) {
							user.hobby = hobby;
							User.current(user);
						}
					}

					@Override
					public void onNetworkError() {
						Toast.makeText(EditProfileUI.this,
								R.string.network_error, Toast.LENGTH_SHORT)
								.show();
						hobbyView.setText(originalHobby);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.e("EditProfileUI", new String(responseBody));
						Toast.makeText(EditProfileUI.this,
								R.string.server_error, Toast.LENGTH_SHORT)
								.show();
						hobbyView.setText(originalHobby);
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onError2(ApiResponse response) {
						Toast.makeText(EditProfileUI.this,
								response.getErrorDescription(),
								Toast.LENGTH_SHORT).show();
						hobbyView.setText(originalHobby);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch runs only on RESULT_OK, so a cancelled camera, pick, crop or school
		// selection changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Camera result: the photo at cameraUri is cropped into a new time-stamped file;
			// cameraUri comes from takePhoto or, after recreation, from the saved state.
			case 2:
				cropUri = Uri.fromFile(new File(ImageUtils2.getPicturesDir(),
						"picture_" + String.valueOf(System.currentTimeMillis())
								+ ".jpg"));
				ImageCropper imageCropper = new ImageCropper(cameraUri, "camera");
				imageCropper.output(cropUri).withDefaults().start(EditProfileUI.this);
				break;
			// Album result: the picked Uri is cropped into a new time-stamped pictureFile whose
			// Uri becomes cropUri; a null intent is skipped.
			case 9162:
				if (data != null) {
					pictureFile = new File(ImageUtils2.getPicturesDir(),
							"picture_"
									+ String.valueOf(System
											.currentTimeMillis()) + ".jpg");
					Uri uri = data.getData();
					cropUri = Uri.fromFile(pictureFile);
					imageCropper = new ImageCropper(uri, "album");
					imageCropper.output(cropUri).withDefaults().start(EditProfileUI.this);
					Log.e("uri", uri.toString());
				}
				break;
			// Crop result: the cropped square at cropUri is uploaded and made the avatar, and
			// showAvatar then shows the current user's avatar, or a "can't fetch image" toast
			// when there is none.
			case 6709:
				// The chooser created by showAvatarDialog is dismissed here too, if it exists.
				if (avatarDialog != null)
					avatarDialog.dismiss();
				uploadAvatar(cropUri.getPath());
				break;
			}

			// School result, checked after the switch. When schoolView's text differs from the
			// stored school and a school is already stored, a dialog formatted with the stored
			// name appears; confirm writes that stored name back into schoolView, cancel leaves
			// the view. With no stored school nothing happens.
			if (requestCode == 3001 && data != null) {
				final User user = User.current();
				String schoolName = schoolView.getText().toString();
				if (user != null && !schoolName.equals(user.school)) {
					final String school = user.school;
					if (!SensitiveWords.isNullOrEmpty(school)) {
						CustomDialog.Builder cbuilder = new CustomDialog.Builder(
								this);
						cbuilder.setMessage(String.format(
								getString(R.string.set_school_tip), school));
						cbuilder.setTitle(getString(R.string.tip));
						cbuilder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										schoolView.setText(school);
									}// end of OnClick
								});
						cbuilder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						Dialog d = cbuilder.create();
						d.show();
					}
				}
			} else if (requestCode == 1004) {
				User user = User.current();
				if (user != null) {
					avatarView.setImageUrl(user.avatar);
				}
			}
		}
	}

	/**
	 * Last step of each avatar path: shows the stored avatar and hides the hint, or toasts
	 * cant_fetch_image when the user still has none, such as after a failed first upload.
	 */
	private void showAvatar() {
		User user = User.current();
		if (user != null && SensitiveWords.isNotEmpty(user.avatar)) {
			avatarView.setImageUrl(user.avatar);
			avatarHint.setVisibility(View.GONE);
		} else {
			Toast.makeText(this, R.string.cant_fetch_image,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uploads the file with the server's upload secret (as AddPictureUI does), then setAvatar
	 * makes it the first picture; the answer's picture url becomes the user's avatar.
	 */
	private void uploadAvatar(final String path) {
		// Second-stage callback for setAvatar; the first stage also reuses it to report errors
		// with the same toasts.
		final ApiCallback setAvatarCallback = new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				// The answer's "picture" field holds JSON parsed by the shared Gson into
				// ContactBase.Picture; only its url is kept, as the new avatar.
				ContactBase.Picture picture = BaseModel.gson().fromJson(
						response.getString("picture"), ContactBase.Picture.class);
				User user = User.current();
				if (user != null && picture != null) {
					user.avatar = picture.url;
					User.current(user);
				}
			}

			@Override
			public void onNetworkError() {
				Toast.makeText(EditProfileUI.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(EditProfileUI.this, R.string.server_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// onFinish redraws the avatar after setAvatar succeeds or fails, so the view ends
				// on the stored avatar either way.
				showAvatar();
			}

			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(EditProfileUI.this,
						response.getErrorDescription(), Toast.LENGTH_SHORT)
						.show();
			}
		};
		// First stage: fetch upload credentials for "socialAvatar". Its onFinish stays empty
		// because after onSuccess the upload still runs in the AsyncTask; the avatar is redrawn by
		// the later stages or by the failure handlers below.
		ApiClient.getInstance().getUploadSecret("socialAvatar", new ApiCallback() {
			@Override
			public void onSuccess(final ApiResponse secret) {
				// The upload runs in doInBackground, off the main thread. com.d.a.a_2.a gets the
				// policy, signature and bucket from the answer plus the local path. Its String
				// result is used as the uploaded url, or null when it throws UpYunException.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							return com.d.a.a_2.a(secret.getString("policy"),
									secret.getString("signature"),
									secret.getString("bucket"), path);
						} catch (UpYunException e) {
							return null;
						}
					}

					@Override
					protected void onPostExecute(String url) {
						// A null url ends the flow: toast, show the current avatar, and no
						// setAvatar call.
						if (url == null) {
							Toast.makeText(EditProfileUI.this,
									R.string.upload_picture_failure,
									Toast.LENGTH_SHORT).show();
							showAvatar();
							return;
						}
						// inJustDecodeBounds reads only the image size into outWidth and outHeight
						// without decoding pixels; those dimensions go to setAvatar with an empty
						// second argument.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, options);
						ApiClient.getInstance().setAvatar(url, "",
								options.outWidth, options.outHeight,
								setAvatarCallback);
					}
				}.execute();
			}

			@Override
			public void onNetworkError() {
				// Credential errors reuse the setAvatar callback's toast, then put the avatar view
				// back.
				setAvatarCallback.onNetworkError();
				showAvatar();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				setAvatarCallback.onFailure(statusCode, headers, responseBody, error);
				showAvatar();
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError2(ApiResponse response) {
				setAvatarCallback.onError2(response);
				showAvatar();
			}
		});
	}

	@Override // 返回键
	public void onBackPressed() {
		// The back key goes through goBack, so the missing-fields prompt applies there too.
		goBack();
	}

	/**
	 * Dispatches by view id; onCreate registers this listener on each of these views.
	 */
	@Override
	public void onClick(View currentView) {
		switch (currentView.getId()) {
		case R.id.avatar:
			showAvatarDialog();
			break;
		case R.id.set_about:
			showAboutDialog();
			break;
		case R.id.set_hobby:
			showHobbyDialog();
			break;
		case R.id.set_name:
			showNameDialog();
			break;
		case R.id.set_gender:
			showGenderDialog();
			break;
		case R.id.set_birthday:
			// The birthday uses the Activity-managed dialog with id 0 built in onCreateDialog;
			// showDialog creates it once and reuses it, so reopening shows the picker's last state
			// rather than rereading the stored birthday.
			showDialog(0);
			break;
		case R.id.set_school:
			showSchoolDialog();
			break;

		}
	}

	/**
	 * Date picker callback: formats the date, shows it and its sign at once, then saves it through
	 * updateBirthday.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			// DatePicker months are 0-based, hence month + 1, and "00" pads to two digits: year
			// 1995, month 7, day 5 gives "1995-08-05", the form updateConstellation splits.
			DecimalFormat format = new DecimalFormat("00");
			format.setRoundingMode(RoundingMode.DOWN);
			String birthday = year + "-" + format.format(month + 1) + "-"
					+ format.format(dayOfMonth);
			// The sign shown before the change is kept so updateBirthday can restore it on error.
			shownConstellation = constellationView.getText();
			birthdayView.setText(birthday);
			updateConstellation(birthday);
			updateBirthday(birthday);
		}
	};

	@Override // 进入修改资料界面
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are bound before refreshProfile(false), which fills every field once; later
		// resumes refresh only avatar and about.
		setContentView(R.layout.activity_edit_profile);
		setTitle(R.string.edit_profile);
		findViewById(R.id.set_name).setOnClickListener(this);
		findViewById(R.id.set_birthday).setOnClickListener(this);
		findViewById(R.id.set_school).setOnClickListener(this);
		findViewById(R.id.set_gender).setOnClickListener(this);
		findViewById(R.id.set_about).setOnClickListener(this);
		findViewById(R.id.set_hobby).setOnClickListener(this);

		// 头像 using CircularImage
		avatarView = (CircularImage) findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);
		nameView = (TextView) findViewById(R.id.name);
		avatarHint = (TextView) findViewById(R.id.click_to_set_avatar);
		constellationView = (TextView) findViewById(R.id.constellation_tv);
		birthdayView = (TextView) findViewById(R.id.birthday_tv);
		schoolView = (TextView) findViewById(R.id.school_tv);
		genderView = (TextView) findViewById(R.id.gender);
		aboutView = (TextView) findViewById(R.id.about_tv);
		hobbyView = (TextView) findViewById(R.id.hobby_tv);

		genderProgress = (ProgressBar) findViewById(R.id.gender_progress_bar);
		birthdayProgress = (ProgressBar) findViewById(R.id.birthday_progress_bar);

		refreshProfile(false);
		// The screen may have been recreated while the camera was open.
		if (savedInstanceState != null) {
			// cameraUri is restored so a camera result arriving after recreation can still find
			// the photo.
			cameraUri = savedInstanceState.getParcelable("cameraUri");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only cameraUri is kept across recreation.
		outState.putParcelable("cameraUri", cameraUri);
	}

	// 选择日期框，默认值1991年2月1日
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			// DatePicker months are 0-based, so the default month 1 is February. A stored birthday
			// with exactly three parts replaces the default; "1995-08-23" gives year 1995, month
			// 7, day 23. User.current() must be non-null here.
			User user = User.current();
			int year = 1991;
			int month = 1;
			int day = 1;
			// A null birthday keeps the default; an empty one splits into a single part and keeps
			// it too.
			if (user.birthday != null) {
				String[] birthdayArray = user.birthday.split("-");
				if (birthdayArray.length == 3) {
					year = Integer.valueOf(birthdayArray[0]);
					month = Integer.valueOf(birthdayArray[1]) - 1;
					day = Integer.valueOf(birthdayArray[2]);
				}
			}
			return new DatePickerDialog(this, dateSetListener, year, month, day);
		}
		// Any other id has no dialog.
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 只刷新显示部分，不设置，如，姓名等
		refreshProfile(true);
	}
}
