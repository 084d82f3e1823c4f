/*
 * The chat tab keeps a static reference to its live fragment so other screens can refresh it, and
 * clears it again in onDestroy. The list holds the chat service's conversations with at least one
 * message, sorted by last message time with the newest first. It is rebuilt in place on each
 * resume, refresh and deletion, and then redrawn through the adapter. The error bar views are
 * public so outside code can show and fill them.
 */
package com.cybevik.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.cybevik.R;
import com.cybevik.model.Talk;
import com.cybevik.ui.CommonFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The chat tab: the chat service's conversations that hold messages, latest first, through
 * ConversationAdapter; the connection error bar that MainTabUI fills; a button to the contacts.
 */
public class ChatUI extends CommonFragment {
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this fragment, so an
	 * older fragment's teardown never clears a newer one.
	 */
	private static ChatUI instance;

	/**
	 * Set by TalkUI when a chat opens.
	 */
	public static boolean isForeground = false;

	public View errorItem;
	public TextView errorText;
	private ConversationAdapter adapter;
	private final List<EMConversation> conversations = new ArrayList<EMConversation>();

	/**
	 * The tab that is showing; before it exists (or after it is gone) a detached one whose
	 * refreshes do nothing.
	 */
	public static ChatUI getInstance() {
		// While none is live, each call returns a new, unstored fragment, so two calls give
		// different objects.
		return instance != null ? instance : new ChatUI();
	}

	public static ChatUI newInstance() {
		return getInstance();
	}

	/**
	 * Opens the chat with a just-paired contact.
	 */
	public static void startTalk(FragmentActivity activity, Talk talk) {
		Intent intent = new Intent(activity, TalkUI.class);
		intent.putExtra("id", talk.getToId());
		intent.putExtra("emName", talk.getEmName());
		intent.putExtra("isNewFriend", 1);
		activity.startActivityForResult(intent, 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		errorItem = view.findViewById(R.id.error_item);
		errorText = (TextView) view.findViewById(R.id.error_text);
		// The adapter wraps the same list that refreshConversations refills in place, so
		// notifyDataSetChanged is enough to redraw.
		adapter = new ConversationAdapter(getActivity(), R.layout.chat_dialog_item, conversations);
		((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
		view.findViewById(R.id.contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ContactListUI.class));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshConversations();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	public void refresh() {
		refreshConversations();
	}

	public void refreshConversations() {
		// Before onCreateView there is no adapter, so nothing is loaded; onResume fills the list
		// once the view exists.
		if (adapter == null) {
			return;
		}
		conversations.clear();
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			// Conversations without messages are left out, so the sort below only calls
			// getLastMessage on conversations that have one.
			if (conversation.getMsgCount() > 0) {
				conversations.add(conversation);
			}
		}
		Collections.sort(conversations, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				// The arguments are swapped for descending order, so a conversation last active at
				// 2000 ms sorts before one at 1000 ms.
				return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * The long-press menu of a conversation row: delete the conversation with its messages.
	 */
	public void showConversationMenu(Context context, int position, final EMConversation conversation) {
		new AlertDialog.Builder(context)
				.setItems(new String[]{context.getString(R.string.delete_conversation)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After deleting, the list is rebuilt from the service and the unread
						// badge is recounted through the adapter.
						EMChatManager.getInstance().deleteConversation(conversation.getUserName(), conversation.isGroup(), true);
						refreshConversations();
						if (adapter != null) {
							adapter.refreshUnreadBadge();
						}
					}
				}).show();
	}
}
