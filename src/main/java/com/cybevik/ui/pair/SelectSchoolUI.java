/*
 * Screen for picking a school. The choice is either handed back to the calling activity or, in set
 * mode, saved on the server as the current user's school. onCreate reads the excluded ids and the
 * setMode flag from the intent, loads recommended schools when not in set mode, and adds a text
 * watcher that empties the list before each edit and searches after it. searchSchools cancels an
 * earlier request when a different query starts and ignores results that no longer match the
 * input. A tapped row goes to saveSchool or returnSchool depending on setMode.
 */
package com.cybevik.ui.pair;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.School;
import com.cybevik.model.User;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

public class SelectSchoolUI extends CommonUI implements
		AdapterView.OnItemClickListener {

	private EditText searchInput;
	private ListView schoolList;
	private SchoolListAdapter adapter;
	private School[] schools;
	/**
	 * Query of the request still running. onFinish resets it to null, so the same text can be
	 * searched again later.
	 */
	private String lastQuery;
	/**
	 * Handle of the running search, cancelled when a search with a different query starts.
	 */
	private RequestHandle searchRequest;
	protected View loadingView;
	private boolean setMode = false;
	public ArrayList<Integer> selectedIds;
	/**
	 * returnSchool reports its result with this code rather than RESULT_OK.
	 */
	private static int selectResultCode = 3001;

	/**
	 * On success the school's name and id are copied into the stored current user through
	 * User.current(user). If there is no current user, the screen stays open. Only onFinish
	 * dismisses the progress dialog.
	 */
	private void saveSchool(final School school) {

		final CustomProgressDialog dialog = new CustomProgressDialog(this);
		dialog.setMessage(getString(R.string.progress_loading));
		dialog.show();
		ApiClient.getInstance().setSchoolId(school.id, new ApiCallback() {

			@Override
			public void onNetworkError() {
				Toast.makeText(SelectSchoolUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				Toast.makeText(SelectSchoolUI.this, R.string.server_error, Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onSuccess(ApiResponse response) {
			  	User user = User.current();
				if (user != null) {
					user.school = school.name;
					user.schoolId = school.id;
					User.current(user);
					// A user with an avatar just returns to the caller; one without is sent on to
					// the pictures in the settings tab (action 14) first.
					if (user.avatar != null && user.avatar.length() > 0) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
					} else {
						Intent intent = new Intent(SelectSchoolUI.this,
								MainTabUI.class);
						intent.putExtra("action", 14);
						startActivity(intent);
					}
					finish();
				}

			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}

			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(SelectSchoolUI.this, response.getErrorDescription(), Toast.LENGTH_SHORT).show();

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_school);
		setTitle(R.string.select_school);
		searchInput = (EditText) findViewById(R.id.search);

		schoolList = (ListView) findViewById(R.id.school_list);
		loadingView = findViewById(R.id.loading_view);
		schoolList.setAdapter(adapter);
		showKeyboard(searchInput);

		Intent intent = getIntent();
		if (intent != null) {
			// getIntegerArrayListExtra returns null when the extra is absent, and the adapter then
			// shows every school.
			selectedIds = intent.getIntegerArrayListExtra("ids");
            setMode = intent.getBooleanExtra("setMode", false);
		}
        if (setMode) {
            setTitle(R.string.set_school);
        } else {
            loadSchools();
        }

		// Built after the intent is read, so the adapter gets the selectedIds filter. loadSchools'
		// callback reads this field when it runs, so it relies on the response arriving after this
		// assignment.
		adapter = new SchoolListAdapter(this, selectedIds);
		schoolList.setAdapter(adapter);

		searchInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				// Emptying the list before every edit keeps results of the previous query from
				// mixing with new ones.
				if (adapter != null) {
					adapter.clearSchools();
					adapter.notifyDataSetChanged();
				}
			}

			public void afterTextChanged(Editable s) {
				// Only non-blank text starts a search. Clearing the box leaves the list empty; the
				// recommended schools are not loaded again.
				if (searchInput.getText().toString().trim().length() != 0) {
					searchSchools();
				}
			}
		});
		schoolList.setOnItemClickListener(this);
	}

    /**
     * Reads the "universitys" field of the response as JSON, parses it with Gson into School[] and
     * appends it only when non-empty.
     */
    private void loadSchools() {
		ApiClient.getInstance().getRecommendedUniversities(
			new ApiCallback() {

				@Override
				public void onNetworkError() {
					Toast.makeText(
						SelectSchoolUI.this,
						getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					Toast.makeText(
						SelectSchoolUI.this,
						getString(R.string.server_error),
						Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onSuccess(ApiResponse response) {
					String schoolJson = response.getString("universitys");
					schools = BaseModel.gson().fromJson(schoolJson,
						School[].class);

					if (schools != null && schools.length > 0) {
						adapter.addSchools(schools);
					}
				}

				@Override
				public void onFinish() {
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onError2(ApiResponse response) {
					Toast.makeText(SelectSchoolUI.this, response.getErrorDescription(), Toast.LENGTH_SHORT).show();

				}
			});


    }

	private void searchSchools() {

		loadingView.setVisibility(View.VISIBLE);

		ApiClient api = ApiClient.getInstance();
		final String query = searchInput.getText().toString().trim();

		// The same text is skipped only while its own request is pending. For example, with "ab"
		// in flight, adding a trailing space trims back to "ab", so no new request is made and the
		// pending one fills the list.
		if (query.equals(lastQuery))
			return;
		else {
			if (searchRequest != null)
				searchRequest.cancel(true);

		}
		lastQuery = query;
		searchRequest = api.searchUniversity(query,
			new ApiCallback() {

				@Override
				public void onNetworkError() {
					Toast.makeText(
						SelectSchoolUI.this,
						getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
					Toast.makeText(
						SelectSchoolUI.this,
						getString(R.string.server_error),
						Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onSuccess(ApiResponse response) {
					// results for an outdated query are ignored
					if (searchInput.getText().toString().trim()
						.equals(query)) {
						String schoolsJson = response.getString("universitys");
						School[] results = BaseModel.gson().fromJson(schoolsJson,
							School[].class);
						// When results are empty, a long toast reports it. The loading view is
						// still hidden by onFinish.
						if (results != null && results.length > 0) {
							adapter.addSchools(results);
							loadingView.setVisibility(View.GONE);
						} else if (results == null || results.length == 0) {
							Toast.makeText(
								SelectSchoolUI.this,
								R.string.search_renren_empty_schools,
								Toast.LENGTH_LONG).show();

						}
					}
				}

				// Resets lastQuery and searchRequest so the next search starts fresh, and hides
				// the loading view whatever the outcome.
				@Override
				public void onFinish() {
					adapter.notifyDataSetChanged();
					lastQuery = null;
					searchRequest = null;
					loadingView.setVisibility(View.GONE);
				}

				@Override
				public void onError2(ApiResponse response) {
					Toast.makeText(SelectSchoolUI.this, response.getErrorDescription(), Toast.LENGTH_SHORT).show();

				}
			});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the filtered list held by the list's own adapter.
		School school = (School) schoolList.getAdapter().getItem(position);
        if (setMode) {
            saveSchool(school);
        } else {
            returnSchool(school);
        }
	}

    /**
     * Returns the school id and name as extras under result code 3001, then closes the screen.
     */
    private void returnSchool(School school) {
		final Intent intent = new Intent();
        final Bundle b = new Bundle();
        b.putInt("id", school.id);
        b.putString("name", school.name);
        intent.putExtras(b);
		setResult(selectResultCode, intent);
    	finish();
    }

	@Override
	public void onPause() {
		super.onPause();
		// The onPause and onResume calls to the Umeng analytics agent are paired so it can time
		// this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
