/*
 * Shows contacts in a list grouped under sticky letter headers and answers fast-scroll section
 * queries. Each contact's namePY is reduced to a header letter by sectionLetter.
 * buildSectionPositions walks the list in order and records every position where that letter
 * changes, filling the section arrays and map that the SectionIndexer methods read. Those
 * structures are rebuilt at construction, in addContacts and in clear, so they always match the
 * current list. Grouping is only correct when equal letters are adjacent in the list. Each row
 * shows the contact's name and avatar, and tapping it opens that contact's detail screen.
 */
package com.cybevik.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.Contact;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.base.image.SmartImageView;
import com.cybevik.util.ImageUtils2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

	private final Context context;
	private LayoutInflater inflater;
	private List<Contact> contacts;
	/**
	 * Maps each section letter to the position where its run starts; if the same letter starts two
	 * separate runs, the later position overwrites the earlier one.
	 */
	public HashMap<String, Integer> sectionIndex;
	/**
	 * Has one slot per contact, but only section-start positions hold a label; every other slot is
	 * null.
	 */
	public String[] sectionLabels;
	private Character[] sectionChars;
	/**
	 * Ascending start positions of each section; for header letters A, A, B, # this is {0, 2, 3}.
	 */
	private int[] sectionPositions;
	private DisplayImageOptions imageOptions;

	private MainTabUI mainTab;
	private ExpandableStickyListHeadersListView listView;

	class LetterHolder {
		TextView letterView;
	}

	@Override
	public long getHeaderId(int position) {
		// The header id is the letter's char code, so every row with the same letter shares one
		// header; "B" gives 66 and "#" gives 35.
		String letter = sectionLetter(contacts.get(position).namePY);
		return letter.charAt(0);
	}

	/**
	 * Returns "#" for a null or blank name or for a first non-space character that is not an ASCII
	 * letter, and otherwise the upper-cased letter; "  zhang" gives "Z" and "3d" gives "#".
	 */
	private String sectionLetter(String string) {
		String letter;
		if (string == null) {
			letter = "#";
		} else if (string.trim().length() == 0) {
			letter = "#";
		} else {
			char initial = string.trim().substring(0, 1).charAt(0);
			// The pattern accepts only A-Z and a-z, so accented letters and other scripts also
			// fall into the "#" group.
			Pattern pattern = Pattern.compile("^[A-Za-z]+");
			Matcher matcher = pattern.matcher(initial + "");
			if (matcher.matches()) {
				letter = (initial + "").toUpperCase();
			} else {
				letter = "#";
			}
		}
		return letter;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		LetterHolder holder;

		// On the first use the header layout is inflated and its TextView is cached in a
		// LetterHolder; recycled headers reuse that holder.
		if (convertView == null) {
			holder = new LetterHolder();
			convertView = inflater.inflate(R.layout.list_group_item, parent, false);
			holder.letterView = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (LetterHolder) convertView.getTag();
		}

		String letter = sectionLetter(contacts.get(position).namePY);
		holder.letterView.setText(letter);

		return convertView;
	}

	public ContactAdapter(
			Context context,
			List<Contact> contacts,
			ExpandableStickyListHeadersListView listView,
			MainTabUI mainTab
			) {
		super();
		this.context = context;
		// The inflater stays null without a context, and both getView and getHeaderView need it.
		if (context != null) {
			this.inflater = LayoutInflater.from(context);
		}
		this.contacts = contacts;
		this.mainTab = mainTab;
		this.listView = listView;

		// Section data is built only when a list is supplied.
		if (contacts != null) {
			sectionPositions = buildSectionPositions();
		}

	}

	public void addContacts(List<Contact> contacts) {
		// The constructor stored the caller's list by reference, so this appends to that same list
		// before the sections are rebuilt.
		this.contacts.addAll(contacts);
		sectionPositions = buildSectionPositions();
		notifyDataSetChanged();
	}

	public int[] buildSectionPositions() {

		List<Integer> sections = new ArrayList<Integer>();

		sectionLabels = new String[contacts.size()];

		sectionIndex = new HashMap<String, Integer>();
		sectionChars = new Character[contacts.size()];

		for (int i = 0; i < contacts.size(); i++) {

			String lastLetter;
			// Row 0 is compared against " ", which sectionLetter never returns, so the first row
			// always starts a section.
			if (i - 1 >= 0) {
				lastLetter = sectionLetter(contacts.get(i - 1).namePY);
			} else {
				lastLetter = " ";
			}

			String currentLetter = sectionLetter(contacts.get(i).namePY);

			// A new section starts wherever the letter differs from the row before; for A, A, B
			// this records positions 0 and 2.
			if (!lastLetter.equals(currentLetter)) {
				String section = "" + sectionLetter(contacts.get(i).namePY);
				sectionIndex.put(section, i);
				sectionChars[i] = section.charAt(0);
				sections.add(Integer.valueOf(i));
				sectionLabels[i] = section;
			}
		}         

		int[] result = new int[sections.size()];
		for (int i = 0; i < sections.size(); i++)
			result[i] = sections.get(i);
		return result;

	}

	public void clear() {
		// A fresh empty list replaces the old one, leaving the caller's list untouched, and every
		// section structure is rebuilt empty.
		this.contacts = new ArrayList<Contact>();
		sectionPositions = buildSectionPositions();
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// With no sections, every section maps to row 0.
		if (sectionPositions.length == 0) {
			return 0;
		}
		// Out-of-range indexes are clamped to the first or last section instead of failing.
		if (sectionIndex >= sectionPositions.length) {
			sectionIndex = sectionPositions.length - 1;
		} else if (sectionIndex < 0) {
			sectionIndex = 0;
		}
		return sectionPositions[sectionIndex];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Finds the first section starting after position and returns the one before it; with
		// starts {0, 2, 3}, position 1 gives 0 and position 5 falls through to 2.
		for (int i = 0; i < sectionPositions.length; i++) {
			if (position < sectionPositions[i]) {
				return i - 1;
			}
		}
		return sectionPositions.length - 1;
	}

	/**
	 * One label per section, in the order getSectionForPosition counts them.
	 */
	@Override
	public Object[] getSections() {
		// Each label is read from sectionChars at the section's start position, because
		// buildSectionPositions fills sectionChars only at those positions.
		Character[] sections = new Character[sectionPositions.length];
		for (int i = 0; i < sectionPositions.length; i++)
			sections[i] = sectionChars[sectionPositions[i]];
		return sections;
	}

	class ContactViewHolder {
		SmartImageView avatar;

		TextView alphaView;
		TextView nameView;
		LinearLayout root;

		/**
		 * The raw avatar URL last loaded into this recycled row, compared on each bind to skip
		 * reloading.
		 */
		String avatarUrl;
	}


	public DisplayImageOptions getImageOptions() {
		if (imageOptions == null) {
			// Built on first use and then shared by every row.
			imageOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(200))
					.build();
		}
		return imageOptions;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder;

		if (convertView == null) {

			holder = new ContactViewHolder();

			convertView = inflater.inflate(R.layout.contact_listview_item, parent, false);

			holder.alphaView =  (TextView) convertView.findViewById(R.id.alpha);
			holder.nameView = (TextView)convertView.findViewById(R.id.name);
			holder.avatar = (SmartImageView) convertView.findViewById(R.id.avatar);
			holder.root = (LinearLayout) convertView.findViewById(R.id.root);
			convertView.setTag(holder);

		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}


		// The item is final so the click listener captures this row's contact.
		final Contact item = contacts.get(position);

		holder.nameView.setText(item.name);
		// The listener is set again on every bind, so a recycled row opens its current contact
		// rather than the previous one.
		holder.root.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Contact contact;
				// Rows with id -1 ignore taps; otherwise the contact is re-read from storage, and
				// nothing happens if it is not found; select mode is cleared before the detail
				// screen opens.
				if (item.id != -1) {
					contact = Contact.storage().findById(item.id);
					if (contact != null) {
						ContactListUI.isSelectMode = false;

						Intent intent = new Intent(context, ContactUI.class);
						intent.putExtra("contact", (Parcelable) contact);
						context.startActivity(intent);
					}
				}
			}
		});

		// only reload the avatar when the bound url changed
		if (holder.avatarUrl == null || !holder.avatarUrl.equals(item.avatar)) {
			ImageLoader imageLoader = ImageUtils2.initImageLoader(context);
			// Requests a 50-sized variant of the avatar URL.
			String imageUrl = ImageUtils2.getSizedImageUrl(item.avatar, 50);

			imageLoader.displayImage(imageUrl, holder.avatar, getImageOptions());
			// The unsized URL is stored so it matches item.avatar on the next comparison.
			holder.avatarUrl = item.avatar;

		}


		return convertView;

	}
}
