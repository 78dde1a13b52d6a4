/*
 * Flattens several sections into one list for a ListView: each section gives one title row
 * followed by its own adapter's rows. Every position-based method maps a list position back
 * through locate, which walks the sections in order, so each lookup takes time linear in the
 * number of sections. One shared observer is registered on every section adapter, so a change in
 * any of them refreshes the whole list. removeCategory and clearCategory unregister that observer
 * again.
 */
package com.talbetec.takeaway.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 功能描述：分组列表的适配器<br>
 * Each section is a title row, drawn by the subclass's getTitleView, followed by the rows of the
 * section's own adapter. Sections keep the order they were added in; index passed to
 * getTitleView is the section's position among them.
 *
 */
public abstract class CateAdapter extends BaseAdapter {
	/**
	 * Title rows take view type 0, so getItemViewType shifts section rows to 1 and up.
	 */
	private static final int TYPE_TITLE = 0;

	private List<Category> categories = new ArrayList<Category>();

	/**
	 * Passes a section adapter's data-set changes on to the list.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * Adds a section at the end. The list learns of it with the next notifyDataSetChanged.
	 */
	public void addCategory(String caption, Adapter adapter) {
		categories.add(new Category(caption, adapter));
		// Without this, later changes in the section adapter would never reach the ListView.
		adapter.registerDataSetObserver(mObserver);
	}

	/**
	 * Removes the first section with this caption.
	 */
	public void removeCategory(String caption) {
		Iterator<Category> it = categories.iterator();
		while (it.hasNext()) {
			Category c = it.next();
			// Only the first match is removed; a later section with the same caption stays.
			if (c.caption.equals(caption)) {
				c.adapter.unregisterDataSetObserver(mObserver);
				it.remove();
				return;
			}
		}
	}

	public void clearCategory() {
		for (Category c : categories) {
			c.adapter.unregisterDataSetObserver(mObserver);
		}
		categories.clear();
	}

	/**
	 * The title row of section index.
	 */
	protected abstract View getTitleView(String caption, int index, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (Category c : categories) {
			// The +1 counts the section's title row, so an empty section still shows its title.
			// Example: sections of 3 and 0 rows give 4 + 1 = 5.
			count += c.adapter.getCount() + 1;
		}
		return count;
	}

	/**
	 * Where a list position falls: {section index, row in the section's adapter}, the row being -1
	 * for the section's title row; null past the last row.
	 */
	private int[] locate(int position) {
		// Example: sections with 2 and 3 rows take 3 and 4 list rows with their titles. For
		// position 4, the first section is skipped because 4 ≥ 3, leaving 1. Since 1 < 4 the
		// result is {1, 0}, the first row of section 1. Position 3 gives {1, -1}, that section's
		// title.
		for (int i = 0; i < categories.size(); i++) {
			int size = categories.get(i).adapter.getCount() + 1;
			if (position < size) {
				return new int[] { i, position - 1 };
			}
			position -= size;
		}
		return null;
	}

	/**
	 * A title row gives its Category, any other row the section adapter's item.
	 */
	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		if (at == null) {
			return null;
		}
		Category c = categories.get(at[0]);
		return at[1] < 0 ? c : c.adapter.getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		int[] at = locate(position);
		// Title rows and out-of-range positions use the list position itself as their id.
		if (at == null || at[1] < 0) {
			return position;
		}
		return categories.get(at[0]).adapter.getItemId(at[1]);
	}

	/**
	 * Title rows have a type of their own; section rows keep their adapter's types shifted by one,
	 * so the sections of one list share their recycled rows (they are all of one kind of adapter).
	 */
	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Category c : categories) {
			count = Math.max(count, c.adapter.getViewTypeCount());
		}
		return count + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at == null) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		if (at[1] < 0) {
			return TYPE_TITLE;
		}
		int type = categories.get(at[0]).adapter.getItemViewType(at[1]);
		// IGNORE_ITEM_VIEW_TYPE is passed through unshifted, so the list still keeps those rows
		// out of recycling.
		return type == IGNORE_ITEM_VIEW_TYPE ? type : type + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at == null) {
			return null;
		}
		Category c = categories.get(at[0]);
		if (at[1] < 0) {
			// at[0] is the section's index among all sections, passed on to the subclass.
			return getTitleView(c.caption, at[0], convertView, parent);
		}
		// The convertView was recycled under the same shifted type, so it comes from a row of the
		// same section-adapter type.
		return c.adapter.getView(at[1], convertView, parent);
	}

	/**
	 * A section: its caption and the adapter of its rows.
	 */
	public static class Category {
		private String caption;
		private Adapter adapter;

		Category(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}
}
