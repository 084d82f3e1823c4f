/*
 * Adapter for a list of earlier like or pass decisions. Each row shows a person's age, school and
 * first picture, plus an icon offering the opposite decision. Tapping a row opens that person's
 * profile. Tapping the icon asks for confirmation and then calls toggleItem, which sends the
 * reversed decision to the server; reversing a like also goes through deleteContact, which clears
 * local contact data, chat history and the unread badge. The host screen is captured into
 * historyUI on the icon click, and its progressDialog is shown there and later dismissed by the
 * API callbacks.
 */
package com.cybevik.ui.pair;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.cybevik.model.Pair;
import com.cybevik.model.PairHolder;
import com.cybevik.model.Talk;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.chat.ChatUI;
import com.cybevik.ui.chat.ContactListUI;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.cybevik.util.ImageUtils2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PairHistoryAdapter extends BaseAdapter {

	/**
	 * Set only in the decision-icon click handler, from the clicked view's context. toggleItem,
	 * deleteContact and their callbacks dereference it, so they depend on that click having
	 * happened first.
	 */
	private PairHistoryUI historyUI;
	private LayoutInflater inflater;
	/**
	 * Rows in display order; getView and toggleItem index into it by position.
	 */
	private List<PairHolder> items;

	/**
	 * The context is used only to obtain the inflater and is not kept; the list stays empty until
	 * addItems is called.
	 */
	public PairHistoryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<PairHolder>();

	}

	/**
	 * Reverses the decision at pos: a liked item calls dislikeUserFromHistory and then deletes the
	 * contact, anything else calls likeUserFromHistory. The row is removed from the list at once,
	 * before the server answers.
	 */
	private void toggleItem(final int pos) {
		// pos is the position captured when the row was bound, so it must still point at the same
		// row when the dialog is confirmed.
		final PairHolder item = items.get(pos);
		ApiClient api = ApiClient.getInstance();
		if ("like".equals(item.type)) {
			api.dislikeUserFromHistory(item.model.id, new ApiCallback() {
				@Override
				public void onNetworkError() {
					Toast.makeText(historyUI, R.string.network_error, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(historyUI, R.string.server_error, Toast.LENGTH_SHORT)
						.show();
				}

				@Override
				public void onSuccess(ApiResponse response) {
					// This updates the held item even though its row has already left the list.
					// The contact removal uses model.contactId, not the model.id sent to the
					// server.
					item.type = "ignore";

					deleteContact(item.model.contactId, null);
					historyUI.progressDialog.dismiss();
				}

				@Override
				public void onFinish() {
					// This is a second dismiss, run 1000 ms after onFinish. The network, failure
					// and error handlers only show toasts and never dismiss the dialog themselves.
					if (historyUI.progressDialog != null) {
						Handler h = new Handler();
						h.postDelayed(new Runnable() {

							@Override
							public void run() {
								historyUI.progressDialog.dismiss();

							}
						}, 1000);
					}
				}

				@Override
				public void onError2(ApiResponse response) {
					Toast.makeText(historyUI,
						response.getErrorDescription(),
						Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			api.likeUserFromHistory(item.model.id, new ApiCallback() {

				@Override
				public void onNetworkError() {
					Toast.makeText(historyUI, R.string.network_error,
						Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(historyUI, R.string.server_error,
						Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onSuccess(ApiResponse response) {
					item.type = "like";
					historyUI.progressDialog.dismiss();

				}

				@Override
				public void onFinish() {
					if (historyUI.progressDialog != null) {
						Handler h = new Handler();
						h.postDelayed(new Runnable() {

							@Override
							public void run() {
								historyUI.progressDialog.dismiss();

							}
						}, 1000);
					}
				}

				@Override
				public void onError2(ApiResponse response) {
					Toast.makeText(historyUI,
						response.getErrorDescription(),
						Toast.LENGTH_SHORT).show();

				}
			});
		}
		// Because removal does not wait for the callback, later rows shift down one position at
		// once, and the item is not put back if the call fails.
		items.remove(pos);
		this.notifyDataSetChanged();
	}

	/**
	 * Removes a contact on the server and, on success, its local rows, conversation history and
	 * unread badge. Failures are shown as toasts.
	 */
	private void deleteContact(final int id, String name) {
		// This dialog is separate from historyUI.progressDialog. A failure in show() is printed
		// and ignored, so the delete request is still sent.
		final CustomProgressDialog dialog = new CustomProgressDialog(historyUI);
		dialog.setMessage(historyUI.getString(R.string.progress_loading));
		try {
			dialog.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The contact is fetched before the request so that the callback can read contact.emName;
		// the lookup uses the same id as the server call.
		final Contact contact = Contact.fetch(id);

		ApiClient.getInstance().deleteContact(id, new ApiCallback() {

			@Override
			public void onNetworkError() {
				Toast.makeText(historyUI,
						historyUI.getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(historyUI,
						historyUI.getString(R.string.server_error),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ApiResponse response) {
				// Local contact and talk rows are removed first. Then the chat conversation for
				// emName is deleted and cleared, and all conversations are reloaded before the
				// unread count is read again.
				Contact.storage();
				ContactDao.delete(id);
				Talk.storage().delete(id);
				dialog.dismiss();
				ContactListUI.contactsDirty = true;
				// remove message from local storage
				EMChatManager.getInstance().deleteConversation(
					contact.emName, false, true);
				EMChatManager.getInstance().clearConversation(
					contact.emName);
				// load all conversations
				EMChatManager.getInstance().loadAllConversations();
				// refresh unread badges
				historyUI.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Posted to the UI thread because it updates the main-tab badge and the
						// chat conversation list.
						refreshUnreadBadge();
						// refresh chat conversations
						ChatUI.newInstance().refreshConversations();

					}
				});

			}

			@Override
			public void onFinish() {
				// Dismissed here as well as in onSuccess, so the dialog also closes after the
				// toast-only outcomes, provided onFinish follows them.
				dialog.dismiss();

			}

			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(historyUI,
						response.getErrorDescription(),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * get unread message count
	 */
	public int getUnreadCount() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * Appends in array order without removing duplicates. A null array throws; an empty one only
	 * triggers a refresh.
	 */
	public void addItems(PairHolder[] hs) {
		for (PairHolder h : hs)
			items.add(h);
		this.notifyDataSetChanged();
	}

	/**
	 * For example, 3 unread messages set the chat tab badge to 3, while 0 hides the badge.
	 */
	public void refreshUnreadBadge() {
		int count = getUnreadCount();
		if (count > 0) {
			MainTabUI.setBadgeText(R.id.main_tab_chat_unread_tv, count);
		} else {
			MainTabUI.hideView(R.id.main_tab_chat_unread_tv);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever toggleItem removes a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final PairHolder item = items.get(position);
		final Pair model = item.model;
		// Row views are recycled: a holder is built once per inflated view and fetched again
		// through the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pair_history_list_item,
				parent, false);
			holder = new ViewHolder();
			holder.itemLayout = (RelativeLayout) convertView
				.findViewById(R.id.pair_history_item);
			holder.likeIcon = (ImageView) convertView
				.findViewById(R.id.like_type);
			holder.nopeIcon = (ImageView) convertView
				.findViewById(R.id.nope_type);
			holder.ageText = (TextView) convertView.findViewById(R.id.pair_age);
			holder.universityText = (TextView) convertView
				.findViewById(R.id.pair_university);
			holder.avatar = (WebImageView) convertView
				.findViewById(R.id.avatar_pair);
			holder.unTypeIcon = (ImageView) convertView
				.findViewById(R.id.un_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A fixed suffix is appended to the age. The avatar is the first picture resized to 60, so
		// model.pictures must not be empty.
		holder.ageText.setText(model.age + "岁");
		holder.avatar.setImageUrl(ImageUtils2.getSizedImageUrl(model.pictures
			.get(0).url, 60));
		String sc = model.getSchool();
		if (sc != null) {
			holder.universityText.setText(sc);
		} else {
			holder.universityText.setText("");
		}
		// The decision icon offers the opposite action: a liked row shows the passed button and an
		// ignored row shows the liked button.
		if ("like".equals(item.type)) {
			holder.likeIcon.setVisibility(View.VISIBLE);
			holder.nopeIcon.setVisibility(View.GONE);
			holder.unTypeIcon.setImageResource(R.drawable.btn_passed);
		} else if ("ignore".equals(item.type)) {
			holder.nopeIcon.setVisibility(View.VISIBLE);
			holder.likeIcon.setVisibility(View.GONE);
			holder.unTypeIcon.setImageResource(R.drawable.btn_liked);
		}

		// Listeners are set again on every bind, so they capture this call's position and item
		// rather than those of a recycled view's earlier row.
		holder.unTypeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The row's context must be a PairHistoryUI, or this cast throws.
				historyUI = (PairHistoryUI) v.getContext();
				CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext());

				builder.setTitle(R.string.tip);
				if (item.type.equals("like")) {
					builder.setMessage(R.string.like_to_un);
				} else {
					builder.setMessage(R.string.pass_to_like);
				}
				builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The shared progress dialog is shown before toggleItem runs, and the
							// API callbacks dismiss it.
							historyUI.progressDialog.show();
							toggleItem(position);
							dialog.dismiss();
						}
					});
				builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.create().show();
			}
		});

		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ProfileUI.class);
				intent.putExtra("type", "pmUser");
				// The cast requires the Pair object to be Parcelable at runtime.
				intent.putExtra("contact", (Parcelable) model);
				intent.putExtra("showId", model.showId);
				v.getContext().startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Caches the seven view lookups of one inflated row.
	 */
	class ViewHolder {
		RelativeLayout itemLayout;
		ImageView likeIcon;
		ImageView nopeIcon;
		WebImageView avatar;
		TextView ageText;
		TextView universityText;
		ImageView unTypeIcon;
	}

}
