/*
 * Screen for finding a user by short display ID. Typing shows a single suggestion row made from a
 * string resource plus the trimmed input. Pressing Enter or tapping that row asks the API for the
 * user's home data. A found user opens the profile screen, and an error response shows a dialog. A
 * requesting flag keeps one lookup in flight and is cleared when the callback finishes.
 */
package com.cybevik.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.User;
import com.cybevik.ui.base.widget.CustomDialog;

import java.util.ArrayList;

import org.apache.http.Header;

public class SearchUserUI extends CommonUI {

	/**
	 * Holds at most one entry, added when empty and otherwise replaced at index 0 by
	 * afterTextChanged.
	 */
	ArrayList<String> searchHistory;
	private  ImageView clearButton;
	private  AvatarTextAdapter historyAdapter;
	private  ListView historyList;
	private  String keyword;
	public Dialog loadingDialog;
	private  ListView resultList;
	private  FollowListAdapter resultAdapter;
	private  EditText searchInput;
	private  RelativeLayout titleLayout;
	private  boolean requesting = false;

	/**
	 * Passes the user id under "uid" and the list position as a string under "acposition".
	 */
	public void openProfile(final int talkId,int position) {
		Intent localIntent = new Intent(this,ProfileUI.class);
		localIntent.putExtra("uid", talkId);
		localIntent.putExtra("acposition", String.valueOf(position));
		startActivity(localIntent);
	}

	/**
	 * Callers set requesting before calling; onFinish clears it.
	 */
	public void searchUser(final String shortId) {
		ApiClient.getInstance().getUserHomeByShowId(shortId,
				new ApiCallback() {
					@Override
					public void onError2(ApiResponse response) {
						CustomDialog.Builder builder = new CustomDialog.Builder(SearchUserUI.this);
						builder.setMessage(
								"没有找到此ID用户");
						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						      dialog.dismiss();
						    }
						  });
						builder.create().show();
						Log.d("ffcont", "onError" + response.toString());
					}

					@Override
					public void onSuccess(ApiResponse response) {
						// Parses the "user" JSON with the shared Gson; only a non-null user opens
						// a profile, at position 0.
						String userJson = response.getString("user");
						User user = BaseModel.gson().fromJson(userJson, User.class);
						if(user != null){
							openProfile(user.id,0);
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						Log.d("ffcont", "onFailure");
					}

					@Override
					public void onFinish() {
						requesting = false;
					}

					@Override
					public void onNetworkError() {
						Log.d("SearchUserUI", "onNetworkFailre");

					}
				});

	}
	

	protected int getLayoutResId() {
		return R.layout.activity_search_user;
	}
	private static final int REQUEST_ACTION = 1;

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// Only RESULT_CANCELED from the profile screen updates the follow button.
		if(requestCode == REQUEST_ACTION && resultCode == RESULT_CANCELED){
			// The returned Intent must carry extras with ints under "acposition" and "isfollow";
			// data is used without a null check.
			Bundle bl = data.getExtras();
			final int position = bl.getInt("acposition");
			final int isFollow = bl.getInt("isfollow");
			// A zero-delay post runs the adapter update on a later pass of this thread's message
			// loop, after result handling returns.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					resultAdapter.updateFollowButton(position, isFollow);
				}
				}, 0);
		}
		 
	}
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		
		// User.current() is used without a null check, so a signed-in user is required.
		User user = User.current();
		((TextView) findViewById(R.id.mine_id)).setText("我的ID："+ user.showId);
		loadingDialog = new Dialog(this, R.style.progress_dialog);
		loadingDialog.setContentView(R.layout.dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		historyList = ((ListView) findViewById(R.id.thread_list));
		resultList = ((ListView) findViewById(R.id.result_list));
		searchInput = ((EditText) findViewById(R.id.search));
		clearButton = ((ImageView) findViewById(R.id.close));
		searchHistory = new ArrayList<String>();
		// searchHistory backs this adapter, and afterTextChanged pushes it back with setItems
		// after each edit.
		historyAdapter = new AvatarTextAdapter(searchHistory,this);
		historyList.setAdapter(historyAdapter);

		resultList = ((ListView)  findViewById(R.id.result_list));
		resultAdapter = new FollowListAdapter(resultList, this,this);
    	resultList.setAdapter(resultAdapter);

		titleLayout = ((RelativeLayout)findViewById(R.id.title_wrapper));
		titleLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				finish();
			}
		});
		clearButton.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				searchInput.setText("");
			}
		});

		searchInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View paramAnonymousView, int keyCode,
					KeyEvent paramAnonymousKeyEvent) {
				// The requesting flag allows one search at a time and is cleared in onFinish.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyword != null)
						&& (!keyword.equals(""))) {
					if (!requesting) {
						requesting = true;
						searchUser(keyword);
					}
				}
				// Returns false so the EditText still handles the key itself.
				return false;
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Refreshed on every edit; both the Enter handler and the row click read it.
				keyword = searchInput.getText().toString().trim();
				if (searchInput.getText().toString().trim().length() != 0) {
					historyList.setVisibility(View.VISIBLE);
					resultList.setVisibility(View.GONE);
					clearButton.setVisibility(View.VISIBLE);
					// The suggestion is the findby_userId string followed by the trimmed input.
					String localSearchKey = getResources().getString(
							R.string.findby_userId)
							+ searchInput.getText().toString().trim();
					if (searchHistory.isEmpty()) {
						searchHistory.add(localSearchKey);
					} else {
						searchHistory.set(0, localSearchKey);
					}
					historyAdapter.setItems(searchHistory);
				} else {
					historyList.setVisibility(View.GONE);
					clearButton.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence paramAnonymousCharSequence,
					int paramAnonymousInt1, int paramAnonymousInt2,
					int paramAnonymousInt3) {
				// Clears the adapter before each edit; afterTextChanged then sets the single entry
				// again or hides the list when the text is empty.
				if (historyAdapter != null)
					historyAdapter.clear();
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		historyList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Only the first row, the single suggestion, starts a search, with the
						// same non-empty and one-request checks as Enter.
						if (arg2 == 0) {
							if ((keyword != null)&& (!keyword.equals("")))
								if (!requesting) {
									requesting = true;
									searchUser(keyword);
								}
						}
					}
				});
    }
    
    @Override
	public void onResume() {
		super.onResume();
	}

}
