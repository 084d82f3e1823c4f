/*
 * Shows one contact's profile (avatar, up to three photos, name, age, constellation, school, hobby
 * and about text), built from the Contact parcelable in the intent plus its stored copy. The menu
 * opens an options sheet for reporting or deleting. A delete is confirmed first, then sent to the
 * server, and on success the local contact, its chat history and its Easemob conversation are
 * removed, ContactListUI is marked dirty, and the unread badge and chat list are refreshed. A
 * report is confirmed, a reason is picked from radio buttons whose label begins with the numeric
 * type, and the report is sent. The send button opens TalkUI if the user is still stored, and a
 * delete flag returned from ProfileUI closes this screen too.
 */
package com.cybevik.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.db.ContactDao;
import com.cybevik.model.Contact;
import com.cybevik.model.ContactBase;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.SmartImageView;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.cybevik.util.SensitiveWords;

import org.apache.http.Header;

public class ContactUI extends CommonUI implements View.OnClickListener {
	private Button sendButton;
	private SmartImageView avatarView;
	private SmartImageView photoView1;
	private SmartImageView photoView2;
	private SmartImageView photoView3;
	private TextView nameView;
	private TextView ageView;
	private TextView constellationView;
	private TextView schoolView;
	private int listPosition;
	private Contact contact;
	/**
	 * Taken from the intent's "type" extra; "user" makes a delete return a result, and a null
	 * value becomes "user" when reporting.
	 */
	private String sourceType;
	private TextView hobbyView;
	private TextView aboutView;
	private String contactId;// 联系人Id
	private String dialogMessage;// 对话框内容
	private String resultMessage;// 处理结果信息 对应对话框内容
	/**
	 * Matches the ProfileUI result in onActivityResult.
	 */
	private static int requestCodeProfile = 2131;// 联系人详情页请求码

	/**
	 * 删除联系人请求
	 */
	private void deleteContact(int id, final String message) {
		final CustomProgressDialog progressDialog = new CustomProgressDialog(
				ContactUI.this);
		progressDialog.setMessage(getString(R.string.progress_loading));
		try {
			// If show throws, the trace is printed and the delete request is still sent.
			progressDialog.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Network, API and HTTP failures are shown as toasts; onFinish only dismisses the progress
		// dialog.
		ApiClient.getInstance().deleteContact(id, new ApiCallback() {

			@Override
			public void onNetworkError() {
				Toast.makeText(ContactUI.this,
						getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(ContactUI.this,
						response.getErrorDescription(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ApiResponse response) {
				Toast.makeText(ContactUI.this, message, Toast.LENGTH_SHORT)
						.show();
				Contact.storage();

				// Local removal is keyed on the contact's id, both for the contact row and for its
				// stored talk records.
				ContactDao.delete(contact.id);
				Talk.storage().delete(contact.id);// 删除本地聊天记录
				progressDialog.dismiss();
				// 设置联系人为dirty,重新加载联系人
				ContactListUI.contactsDirty = true;
				// Callers that opened this screen with type "user" get the list position and a
				// delete flag, so they can drop the row.
				if ("user".equals(sourceType)) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("position", listPosition);
					bundle.putBoolean("delete", true);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}
				// 删除和某个user对话，如果需要保留聊天记录，传false
				EMChatManager.getInstance().deleteConversation(contact.emName,
						false, true);
				EMChatManager.getInstance().clearConversation(contact.emName);// 删除当前会话
				// Reloads the conversations so that the unread count used by refreshUnreadBadge no
				// longer includes the deleted chat.
				EMChatManager.getInstance().loadAllConversations();
				// The badge and chat list are views, so they are refreshed on the UI thread.
				ContactUI.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshUnreadBadge();
						ChatUI.newInstance().refreshConversations();
					}
				});
				finish();
			}

			@Override
			public void onFinish() {

				progressDialog.dismiss();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable e) {
				Toast.makeText(ContactUI.this,
						getString(R.string.server_error),
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * 删除确认框
	 */
	private void confirmDelete(String message, final String success) {
		CustomDialog.Builder builder = new CustomDialog.Builder(ContactUI.this);
		builder.setTitle(R.string.tip);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						// The confirmed delete uses the id of the contact shown here, and success
						// is the toast text shown once the server accepts it.
						deleteContact(contact.id, success);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	private void sendReportRequest(String type, String reportedId,
			int reportType, final String message) {
		final CustomProgressDialog progressDialog = new CustomProgressDialog(
				ContactUI.this);
		progressDialog.setMessage(getString(R.string.progress_loading));
		progressDialog.show();
		ApiClient.getInstance().reportContent(type, reportedId, reportType,
				new ApiCallback() {

					@Override
					public void onNetworkError() {
						Toast.makeText(ContactUI.this,
								getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onError2(ApiResponse response) {
						Toast.makeText(ContactUI.this,
								response.getErrorDescription(),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ApiResponse response) {
						Toast.makeText(ContactUI.this, message,
								Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onFinish() {
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable e) {
						Toast.makeText(ContactUI.this,
								getString(R.string.server_error),
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	private void showReportDialog(String dialogMessage, final String reportType,
			final String reportedId, final String resultMessage) {
		// A null message shows no dialog at all, so nothing is reported.
		if (dialogMessage != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(ContactUI.this);
			builder.setTitle(R.string.tip);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							dialogInterface.dismiss();
							// The reason picker is a bare AlertDialog whose window content is
							// replaced with the report-type layout after show.
							final AlertDialog.Builder builderSelect = new AlertDialog.Builder(
									ContactUI.this);
							final AlertDialog dialog = builderSelect.create();
							dialog.show();
							final Window window = dialog.getWindow();
							window.setContentView(R.layout.opnion_view_selete_report_type);
							final RadioGroup radioGroup = (RadioGroup) window
									.findViewById(R.id.radioGroup1);
							radioGroup
									.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

										@Override
										public void onCheckedChanged(
												RadioGroup group, int checkedId) {
											dialog.dismiss();
											RadioButton radioButton = (RadioButton) window
													.findViewById(checkedId);
											// The chosen button's label must begin with a digit,
											// which becomes the report type; a label such as "3
											// ..." sends type 3.
											String message = (String) radioButton
													.getText();
											if (SensitiveWords
													.isNotEmpty(message)) {
												int i = Integer
														.valueOf((String) message
																.subSequence(0,
																		1));
												sendReportRequest(reportType,
														reportedId, i,
														resultMessage);
											}

										}
									});
						}
					});

			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}

	}

	private void showOptionsDialog() {
		final AlertDialog.Builder builderSelect = new AlertDialog.Builder(ContactUI.this);
		final AlertDialog dialog = builderSelect.create();
		dialog.show();
		final Window window = dialog.getWindow();
		window.setContentView(R.layout.option_contact);
	
		TextView ttitleView = (TextView) window.findViewById(R.id.talk_id);
		// The options sheet is titled with the contact's name.
		ttitleView.setText(contact.name);
		TextView reportTextView = (TextView) window.findViewById(R.id.report);

		reportTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				dialog.dismiss();
				dialogMessage = "你确定要 " + getString(R.string.report) + " 吗？";
				resultMessage = getString(R.string.report)
						+ getString(R.string.success);
				// A contact opened without a type is reported as "user".
				// contactId is the contact's numeric id as a string, set in onCreate.
				showReportDialog(dialogMessage, sourceType == null ? "user" : sourceType,
						contactId, resultMessage);

			}
		});
		TextView deleteTextView = (TextView) window.findViewById(R.id.delete);

		deleteTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p1) {
				dialog.dismiss();
				dialogMessage = getString(R.string.delete_talk);
				resultMessage = getString(R.string.delete_success);
				// The delete flow reuses the shared dialogMessage and resultMessage fields as
				// confirmation text and success toast.
				confirmDelete(dialogMessage, resultMessage);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		Intent intent = getIntent();
		// The intent's parcelable supplies most fields, while about and hobby come from the
		// locally stored copy fetched by id.
		contact = intent.getParcelableExtra("contact");
		Contact storedContact = Contact.fetch(contact.id);
		sourceType = intent.getStringExtra("type");
		if (contact != null) {
			// For the contact whose emName is "admin", 0 is passed instead of the delete drawable.
			if ("admin".equals(contact.emName)) {
				setMenuIcon(0);
			} else {
				setMenuIcon(R.drawable.btn_delete);
			}
			// 头像
			avatarView = (SmartImageView) findViewById(R.id.avatar);
			// 照片墙
			photoView1 = (SmartImageView) findViewById(R.id.image1);
			photoView2 = (SmartImageView) findViewById(R.id.image2);
			photoView3 = (SmartImageView) findViewById(R.id.image3);

			// 姓名
			nameView = (TextView) findViewById(R.id.name);
			schoolView = (TextView) findViewById(R.id.school_tv);
			// 年龄
			ageView = (TextView) findViewById(R.id.age);
			aboutView = (TextView) findViewById(R.id.about_tv);
			hobbyView = (TextView) findViewById(R.id.hobby_tv);
			sendButton = (Button) findViewById(R.id.send_msg);
			sendButton.setOnClickListener(this);
			constellationView = (TextView) findViewById(R.id.constellation);
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.picture_wall);
			avatarView.setImageUrl(contact.avatar);
			nameView.setText(contact.name);
			aboutView.setText(storedContact.about);
			hobbyView.setText(storedContact.hobby);
			// Age is shown as the number followed by the localized unit string.
			ageView.setText(contact.age + getString(R.string.age_unit));
			// Without a birthday the constellation view keeps its layout text.
			if (contact.birthday != null) {
				String constellation = contact.constellation(contact.birthday,
						this);
				constellationView.setText(constellation);
			}
			contactId = String.valueOf(contact.id);
			schoolView.setText(contact.school);
			// Each slot is filled only when that many pictures exist; with 2 pictures, image1 and
			// image2 get URLs and image3 is left alone.
			if (contact.pictures != null) {
				if (contact.pictures.size() > 1 || contact.pictures.size() == 1) {
					ContactBase.Picture picture = contact.pictures.get(0);
					photoView1.setImageUrl(picture.url);
				}
				if (contact.pictures.size() > 2 || contact.pictures.size() == 2) {
					ContactBase.Picture picture = contact.pictures.get(1);
					photoView2.setImageUrl(picture.url);
				}
				if (contact.pictures.size() > 3 || contact.pictures.size() == 3) {
					ContactBase.Picture picture = contact.pictures.get(2);
					photoView3.setImageUrl(picture.url);
				}
			}

			// Tapping the picture wall opens ProfileUI for this contact's id, and its result comes
			// back under requestCodeProfile.
			relativeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {// 启动进入联系人详情页面
					Intent intent = new Intent(ContactUI.this, ProfileUI.class);
					intent.putExtra("uid", contact.id);
					startActivityForResult(intent, requestCodeProfile);
				}
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_more:
			// Only the action_more item is handled, and the superclass still gets every selection.
			showOptionsDialog();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/***
	 * 刷新未读消息数
	 */
	public void refreshUnreadBadge() {
		// 更新界面
		int count = getUnreadCount();
		// A positive count is shown on the chat tab badge, while zero hides it.
		if (count > 0) {
			MainTabUI.setBadgeText(R.id.main_tab_chat_unread_tv, count);
		} else {
			MainTabUI.hideView(R.id.main_tab_chat_unread_tv);
		}

	}

	/***
	 * 获取未读消息数
	 */
	public int getUnreadCount() {
		int unreadCount = 0;
		unreadCount = EMChatManager.getInstance().getUnreadMsgsCount();
		return unreadCount;
	}

	// 联系人详情页面页面中 删除联系人后，返回数据的回调函数
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK result from ProfileUI is handled; its intent is passed on unchanged as this
		// screen's result, and a delete flag closes this screen as well.
		if ((resultCode == RESULT_OK) && (requestCode == requestCodeProfile)) {
			if (intent != null) {
				Bundle extras = intent.getExtras();
				boolean isDelete = extras.getBoolean("delete");
				setResult(RESULT_OK, intent);
				if (isDelete) {
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.send_msg:
			// 如果需要聊天关系不存在 返回到聊天列表
			if ((sourceType != null) && "user".equals(sourceType)) {
				finish();
			} else if (contact != null) {
				// If the user is still in local storage, TalkUI opens with its id and this screen
				// closes; otherwise a toast says the contact was deleted and the screen closes.
				boolean exists = User.storage().exists(contact.id);
				if (exists) {
					Intent intent = new Intent(ContactUI.this, TalkUI.class);
					intent.putExtra("id", contact.id);
					ContactListUI.createInstance();
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(ContactUI.this, "联系人已删除",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
