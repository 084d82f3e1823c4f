/*
 * Shows the locally stored contacts in a collapsible sticky-header list, with a letter index
 * sidebar, a search box and a floating letter overlay. onCreate loads contacts from ContactDao on
 * a background thread and posts message 1 to contactHandler. The handler then builds a
 * ContactAdapter on the main thread, toggles the error button and fast scroll, and caches the
 * adapter's section index for the sidebar. The contact list is static and shared, and other
 * screens set contactsDirty so that onResume reloads. Typing in the search box swaps in an
 * adapter over filtered results, the error button fetches contacts from the server into the
 * database, and stopping a scroll at the last row appends another page.
 */
package com.cybevik.ui.chat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.db.ContactDao;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.ui.MainTabUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.http.Header;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactListUI extends BaseActivity implements OnScrollListener {
	private ExpandableStickyListHeadersListView listView;// 联系人列表
	private ContactAdapter adapter;// 数据适配器
	/**
	 * Shared by the loader threads, contactHandler and the search watcher; it is replaced
	 * wholesale rather than mutated, and starts as an empty non-null list.
	 */
	public static List<Contact> contacts = new ArrayList<Contact>();
	private static List<Contact> moreContacts = new ArrayList<Contact>();// 分页加载更多
	/**
	 * Read in onCreate and onResume to decide whether to reload; ContactUI sets it to true after
	 * deleting a contact.
	 */
	public static boolean contactsDirty = false;
	/**
	 * Cleared when a row opens a contact's detail.
	 */
	public static boolean isSelectMode = false;
	private View searchBar;// 搜索
	private ImageView searchIcon;// 放大镜
	private ImageView clearSearchButton;// 清除搜索text
	private ProgressBar searchProgress;// 搜索时的进度
	private EditText searchEditText;// 搜索text
	private LetterListView letterListView;// 索引侧边栏
	private LinearLayout loadingView;
	private ProgressBar loadingProgress;
	private TextView numberView;
	private TextView alphaHintView;// 字母提示
	private TextView overlayText;// 索引字母弹窗
	/**
	 * Letter to list position, copied from the adapter's sectionIndex; it is null until the first
	 * adapter is built.
	 */
	private HashMap<String, Integer> letterPositions;
	/**
	 * Labels indexed by the same list positions as letterPositions, so a looked-up position also
	 * picks the overlay text.
	 */
	private String[] sectionTitles;
	private WindowManager windowManager;
	private WindowManager.LayoutParams overlayParams;
	private Handler delayHandler;// 延期处理
	private HideOverlayRunnable hideOverlayTask;// 隐藏屏幕中间的提示
	private LinearLayout searchContainer;// 搜索容器
	WeakHashMap<View, Integer> viewPositions = new WeakHashMap<View, Integer>();
	private Button errorButton;//联系人加载出错
	private Thread loadThread;//获取本地数据的线程
	private List<Contact> filteredContacts;//过滤出的联系人
	private Button backButton;//返回键
	private boolean active = true;
	private boolean paused = false;
	public static ContactListUI createInstance() {
		return new ContactListUI();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_sample);
		listView = (ExpandableStickyListHeadersListView) findViewById(R.id.list);
		errorButton = (Button) findViewById(R.id.error);
		letterListView = (LetterListView) findViewById(R.id.MyLetterListView01);
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		loadingProgress = (ProgressBar) findViewById(R.id.loading);
		alphaHintView = (TextView) findViewById(R.id.alpha_tv);
		loadingView.setVisibility(View.VISIBLE);
		backButton = (Button) findViewById(R.id.button_one);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Because contacts starts non-null and is only replaced by DAO results, this database
		// branch runs whenever contacts is non-null; the list stays hidden until the handler makes
		// it visible.
		if (contactsDirty || contacts != null|| (contacts != null && contacts.size() == 0)) {
			//先不显示空的列表，避免显示为空，实际不为空的问题
			listView.setVisibility(View.GONE);
			// The database read runs off the main thread and only assigns the static list; all
			// view work waits for message 1 in contactHandler.
			loadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					contacts = ContactDao.getAllContacts();// 从本地读入联系人
					Message message = contactHandler.obtainMessage(1);
					contactHandler.sendMessage(message);
				}
			});
			loadThread.start();
		} else {
			if (errorButton != null)
				errorButton.setVisibility(View.GONE);
			// Reached only when contacts is null; the handler ignores a null list, so the loading
			// view stays up.
			Message message = contactHandler.obtainMessage(1);
			contactHandler.sendMessage(message);
		}
		
		//隐藏索引字母弹窗
		hideOverlayTask = new HideOverlayRunnable();

		numberView = (TextView) findViewById(R.id.num);
		letterListView.setOnTouchingLetterChangedListener(new LetterChangedListener());
		numberView.setPadding(20, 30, 20, 30);
		numberView.setTextSize(17);
		numberView.setGravity(Gravity.CENTER);
		// Inflated with no parent and then added to searchContainer, which supplies its layout
		// params.
		searchBar = LayoutInflater.from(ContactListUI.this).inflate(R.layout.titlebar_search, null);
		searchContainer = (LinearLayout) findViewById(R.id.search);
		searchContainer.addView(searchBar);
		searchContainer.setPadding(20, 10, 20, 10);
		delayHandler = new Handler();
		searchEditText = (EditText) searchBar.findViewById(R.id.search);
		addSearchListener();

		// Must run after overlayText's hide task exists; the window it adds is removed again in
		// onDestroy, which keeps it from leaking past the activity.
		addOverlayWindow();

		listView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
					@Override
					public void onHeaderClick(StickyListHeadersListView l,
							View header, int itemPosition,
							long headerId, boolean currentlySticky) {
						// Tapping a section header toggles that section between collapsed and
						// expanded.
						if (listView.isHeaderCollapsed(headerId))
							listView.expand(headerId);
						else
							listView.collapse(headerId);
					}

				});

	}

	//添加弹窗
	private void addOverlayWindow() {
		overlayText = (TextView) LayoutInflater.from(this).inflate(com.cybevik.R.layout.overlay, null);
		overlayText.setVisibility(View.INVISIBLE);
		// A WRAP_CONTENT application window that can take neither focus nor touches, so touches on
		// the sidebar and list beneath it still work.
		overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlayText, overlayParams);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		windowManager.removeView(overlayText);
	}

	/**
	 * 索引栏字母变化时 的回调
	 */
	private class LetterChangedListener implements LetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(String s) {
			// The section maps are rebuilt on every touch because the adapter is replaced after
			// each search or reload.
			if (adapter != null) {
				adapter.buildSectionPositions();
				letterPositions = adapter.sectionIndex;
				sectionTitles = adapter.sectionLabels;
			}
			// Does nothing before the first adapter exists or when it has no sections.
			if (letterPositions != null && sectionTitles != null && letterPositions.size() > 0) {
				//收起键盘
				hideKeyboard(searchEditText);
				//回调函数响应时，是异步的，查看列表中是否有选中的字母，如果有就直接定位到所在位置，
				//如果没有就先把底边第一个选中，显示提示后，然后再查询数据，查询到有的时候，
				//再次回调跳转到指定位置，差别就是一个是从Hashmap里面取值好，一个是做字符查询
				if (letterPositions.get(s) != null) {
					// For example, if "B" maps to 5, the list jumps to row 5 and the overlay shows
					// sectionTitles[5].
					int sectionPosition = letterPositions.get(s);
					listView.setSelection(sectionPosition);
					overlayText.setText(sectionTitles[sectionPosition]);
					overlayText.setVisibility(View.VISIBLE);
					// Cancelling the pending hide makes the overlay vanish 500 ms after the latest
					// touch rather than after the first one.
					delayHandler.removeCallbacks(hideOverlayTask);
					delayHandler.postDelayed(hideOverlayTask, 500);
				} else {
					// The letter has no section, so the list stays where it is and only the
					// touched letter is flashed.
					overlayText.setText(s);
					overlayText.setVisibility(View.VISIBLE);
					delayHandler.removeCallbacks(hideOverlayTask);
					delayHandler.postDelayed(hideOverlayTask, 500);

				}
			}

		}

	}

	/**
	 * 隐藏提示
	 */
	private class HideOverlayRunnable implements Runnable {
		@Override
		public void run() {
			overlayText.setVisibility(View.GONE);
		}
	}

	//收起键盘
	protected void hideKeyboard(final EditText editText) {
		// The hide is posted to the handler of the calling thread, which must have a Looper; here
		// that is the main thread, from touch callbacks.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (editText != null) {
					InputMethodManager imm = (InputMethodManager) ContactListUI.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				}
			}
		});
	}

	/**
	 * 重新载入联系人数据
	 */
	public  void reloadContacts() {
		// Same load path as onCreate; the new thread replaces the loadThread reference that
		// onPause interrupts.
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				contacts = ContactDao.getAllContacts();
				Message message = contactHandler.obtainMessage(1);
				contactHandler.sendMessage(message);
			}
		});
		loadThread.start();
	}
	protected void addSearchListener() {
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Looks up the search bar views again and reattaches the clear listener on every
				// text change.
				initSearchBar();
				// Non-blank text shows the clear button; blank text hides it and puts back an
				// adapter over the full contact list.
				if (searchEditText.getText().toString().trim().length() != 0) {
					clearSearchButton.setVisibility(View.VISIBLE);
				} else {
					clearSearchButton.setVisibility(View.GONE);
					if (contacts != null) {
						adapter = new ContactAdapter(ContactListUI.this, contacts, listView, MainTabUI.newInstance());
						listView.setAdapter(adapter);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Empties the current adapter before the text changes, ahead of its replacement in
				// onTextChanged.
				if (adapter != null)
					adapter.clear();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//搜索出的结果
				filteredContacts = Contact.storage().searchContacts(s.toString());
				if (filteredContacts.size() == 0) {
				}
				adapter = new ContactAdapter(ContactListUI.this, filteredContacts, listView, MainTabUI.newInstance());
				listView.setAdapter(adapter);
			}

		});

	}

	protected void initSearchBar() {
		searchIcon = (ImageView) searchBar.findViewById(R.id.icon_search);
		searchProgress = (ProgressBar) searchBar.findViewById(R.id.search_loadng);
		clearSearchButton = (ImageView) searchBar.findViewById(R.id.close);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting null text fires the watcher, which restores the full list.
				searchEditText.setText(null);
				searchEditText.setHint(com.cybevik.R.string.contact_search_hint);
			}
		});

		searchProgress = (ProgressBar) searchBar.findViewById(R.id.search_loadng);

	}

	/**
	 * 默认显示全部用户
	 */
	Handler contactHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (contacts != null) {
					// An empty local list shows the error button, and tapping it fetches contacts
					// from the server.
					if (contacts.size() == 0) {
						errorButton.setVisibility(View.VISIBLE);
						errorButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								errorButton.setVisibility(View.GONE);
								loadingView.setVisibility(View.VISIBLE);
								fetchContacts();
							}
						});
					} else {
						if (errorButton != null) {
							errorButton.setVisibility(View.GONE);
						}
					}
					//适配器数据
					adapter = new ContactAdapter(ContactListUI.this,
							contacts, listView, MainTabUI.newInstance());
					listView.setAdapter(adapter);
					//当人数大于200，取消FastScroll
					if (contacts.size() > 200) {
						listView.setFastScrollEnabled(false);
					} else {
						listView.setFastScrollEnabled(true);
					}
					listView.setVisibility(View.VISIBLE);
					if (loadingView != null)
						loadingView.setVisibility(View.GONE);

					// Cached so that LetterChangedListener can jump to sections even before a
					// touch rebuilds them.
					letterPositions = adapter.sectionIndex;
					sectionTitles = adapter.sectionLabels;

				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 从服务器获取用户列表
	 */
	private void fetchContacts() {
		// Network, API and HTTP failures all show the error button, and onFinish always hides the
		// loading view.
		ApiClient.getInstance().getContactList(new ApiCallback() {

			@Override
			public void onNetworkError() {
				Log.d("", "networkfailre");
				errorButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("", response.toString());
				errorButton.setVisibility(View.VISIBLE);
				
			}

			@Override
			public void onSuccess(ApiResponse response) {
				// The "contacts" field holds a JSON array that Gson parses into Contact objects;
				// each non-null entry is inserted locally, and then the whole list is read back
				// from the DAO and shown.
				String messages = response.getString("contacts");
				Contact[] contacts;
				contacts = BaseModel.gson().fromJson(messages, Contact[].class);
				if (contacts != null && contacts.length > 0) {
					for (int i = 0; i < contacts.length; i++) {
						Contact contact = contacts[i];
						if (contact != null) {
							contact.insert();
						}
					}

					// Qualified because the local array named contacts shadows the static field.
					ContactListUI.contacts = ContactDao.getAllContacts();
					contactHandler.sendEmptyMessage(1);
					if (loadingView != null)
						loadingView.setVisibility(View.GONE);

				}

				if (errorButton != null)
					errorButton.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {

				if (loadingView != null)
					loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				Log.d("", e.toString());
				errorButton.setVisibility(View.VISIBLE);
			}
		});

	}
	@Override
	public void onPause() {
		paused = true;
		super.onPause();
		if (loadThread != null) {
			// Interrupt only signals the loader thread; it does not undo an assignment to contacts
			// that has already happened.
			loadThread.interrupt();
		}
		// With adapter null, the scroll and letter callbacks skip their work until a new adapter
		// is built.
		adapter = null;//把数据资源释放掉
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads when another screen, such as ContactUI after a deletion, has marked the list
		// dirty.
		if (contactsDirty) {
			reloadContacts();
		}

	}
	@Override
	public void onStart() {
		super.onStart();
	}
	private int visibleItemCount;
	private int lastVisibleIndex = 0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, if the first visible item is 10 and 8 items are visible, the last visible
		// index is 17.
		this.lastVisibleIndex = firstVisibleItem + visibleItemCount -1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter != null) {
			// With 30 rows this is 29, so the load below fires only when row 29 is visible as
			// scrolling stops.
			int itemsLastIndex = adapter.getCount()-1;  
        
			switch (scrollState) {
	        case OnScrollListener.SCROLL_STATE_FLING:
	                break;
	        case OnScrollListener.SCROLL_STATE_IDLE:
	            // After a one-second delay it fetches the page returned by getContactPage(-1) and
	            // appends it; the runnable reads adapter only when it runs.
	            if(lastVisibleIndex == itemsLastIndex)
	            new Handler().postDelayed(new Runnable() {
	            	
	                @Override
	                public void run() {
	                	//分页 加载更多
	                	moreContacts = Contact.storage().getContactPage(-1);
	                    adapter.addContacts(moreContacts);
	                }
	            }, 1000);
	                break;
	        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	                break;
	        default:
	                break;
	        }
		}
	}

}
